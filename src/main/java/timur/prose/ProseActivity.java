/*
 * Runs the reader as one full-screen WebView whose page and scripts come from bundled assets
 * served for a fixed https base URL, and links that page to Android through ProseJSInterface,
 * which is exposed to JS as "Android". Lifecycle events, back presses and broadcast commands are
 * passed into page JS functions with evaluateJavascript. Incoming intents become either a
 * text-action dialog or a readLocalFile() call. To open a file, the code first records its source
 * in getChunkDataUri and getChunkDataViaDocumentFile, and the page then pulls the bytes in base64
 * slices through getChunkData(). Static fields such as myWebView, activity, dbg and
 * documentTreeUri are shared with the bridge and IntentReceiver, and they are only usable between
 * onCreate and onDestroy.
 */
package timur.prose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.lazygeniouz.dfc.file.DocumentFileCompat;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

// ProseReader Android Application Main Activity

public class ProseActivity extends Activity  {

    /**
     * Requests to this host whose path starts with /prose are answered from assets in
     * shouldInterceptRequest and kept inside the WebView by handleUri. The trailing slash matters
     * because an empty path after /prose/ is mapped to index.html.
     */
    private static final String baseUrlString = "https://prose-reader.example/prose/";


    /**
     * Persisted as the "documentTreeString" preference and restored in onStart on Q and later. It
     * is replaced in onActivityResult(DIR_REQ_CODE) and cleared by resetDocumentTree. getChunkData
     * searches below this tree root when getChunkDataViaDocumentFile is set.
     */
    private static volatile android.net.Uri documentTreeUri;

    private static final String TAG = "ProseActivity";
    /**
     * Gates most logging. It is switched by setDbg from JS, by the dbg=true/dbg=false broadcasts,
     * and by pressing volume-down at startup.
     */
    private static volatile boolean dbg = false;
    /**
     * IntentReceiver drops every broadcast until the page calls setAcceptRemoteIntents(true).
     */
    private static volatile boolean acceptRemoteIntents = false;
    private static final String apkVersion = BuildConfig.VERSION_NAME;
    /**
     * When true, onStart does not read the system brightness, setScreenBrightness returns without
     * change, and the window uses the system brightness.
     */
    private static volatile boolean disableBrightnessControl = false;
    private static volatile WebView myWebView; // used by inner class ProseJSInterface
    /**
     * Static so that the static dialog helpers and IntentReceiver can reach a Context. It is set
     * in onCreate and nulled in onDestroy, which is why the receiver checks it for null first.
     */
    private static volatile Activity activity;
    private static volatile String cachePath;  // used to delete the cached wasm file
    /**
     * Set when rendering starts, when caches are cleared and on a full reload. onConsoleMessage
     * subtracts it from the current time to log how long the page took to report "wasmLoaded
     * done".
     */
    private static volatile long renderstartMS;
    /**
     * List index (0 to 3) of the last action picked in useSelectedText. It is static so the next
     * dialog preselects the same action.
     */
    private static volatile int textActionID = 0;
    /**
     * Source that the next first call of getChunkData opens. Both this and
     * getChunkDataViaDocumentFile are reset to null and false once the stream ends or a read
     * fails.
     */
    private volatile Uri getChunkDataUri = null;
    /**
     * True means getChunkData resolves the URI path as a file below documentTreeUri. False means
     * it opens the URI directly through the content resolver.
     */
    private volatile boolean getChunkDataViaDocumentFile = false;
    /**
     * Most recent URI that was opened or finished reading; getLastUri returns it to the page.
     */
    private volatile Uri lastLoadedUri = null;
    /**
     * Reported by the page through setTextLen. A value above 0 means a document is loaded, which
     * adds a confirm dialog both on exit by back press and before a new file replaces it.
     */
    private volatile int textLen = 0;
    /**
     * Set only by subviewVisible from JS. A value above 0 makes the back key close the top subview
     * instead of leaving the app.
     */
    private volatile int subviewOpenId = 0;
    /**
     * Pending WebView file-input callback, held from onShowFileChooser until
     * onActivityResult(FILE_REQ_CODE) answers it once and nulls it.
     */
    private ValueCallback<Uri[]> myFilePathCallback = null;
    private static final int FILE_REQ_CODE = 1341;
    private static final int DIR_REQ_CODE = 1342;
    private static final int MY_PERMISSIONS_READ_EXTERNAL_STORAGE = 1;
    /**
     * Launch intent, processed in onStart once the WebView exists. While it is still set,
     * onNewIntent ignores ACTION_MAIN. onStartUrl clears it, after which onStart no longer reloads
     * the page.
     */
    private Intent onCreateIntent = null;
    /**
     * One bridge instance per activity, registered with the WebView in render.
     */
    private volatile ProseJSInterface proseJSInterface = new ProseJSInterface();
    private volatile boolean fullscreenFlag = false;
    private volatile View decorView = null; // for showing and hiding navigation and status bars
    private volatile long onStartMS = 0;
    /**
     * Last key code and its time. The delayed runnable in onStart uses these to tell whether a key
     * was pressed in the 300 ms before it ran.
     */
    private volatile int onKeyDownKeyCode = -1;
    private volatile long onKeyDownMS = 0;
    /**
     * Window brightness as a fraction from 0 to 1. onStart derives it from the 0 to 255 system
     * setting, for example 128 / 255.0 ≈ 0.502.
     */
    private volatile double brightness = 1.0;
    /**
     * Static, so it is loaded once per process and reused when the activity is recreated.
     */
    private static SharedPreferences prefs;
    private static String userAgentString;
    /**
     * URI string of the last single file picked. It is reset on every file-picker result and stays
     * empty for multi-selections.
     */
    private volatile String filePickerPath = "";
    /**
     * Orientation that getOrientation reports. It is set from the display size in onCreate and
     * from the configuration in onConfigurationChanged.
     */
    private volatile boolean inPortrait = false;
    private volatile boolean inPortraitLast = false;
    /**
     * Stream kept open across getChunkData calls. Null means the next call opens a new stream from
     * getChunkDataUri.
     */
    private volatile InputStream chunkInput = null;
    private static volatile String docLang = ""; // set by JS:setLang() to language of current docs to translate via DpL

    private static volatile String contentSecurityPolicy = "";

    /**
     * Sets up the static activity and cache path, loads the preferences, inflates the layout and
     * prepares fullscreen tracking. It ends the activity early if the preferences, the layout or
     * the WebView can't be obtained. Page loading is left to onStart so that a key press at launch
     * can still be detected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate "+apkVersion);
        activity = this;
        cachePath = activity.getCacheDir().getAbsolutePath();
        // onStart reads prefs without a null check, so a failure here must end the activity
        // instead of continuing.
        if ( prefs == null ) {
            Log.d(TAG, "onCreate getDefaultSharedPreferences()");
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if ( prefs == null ) {
                Log.d(TAG, "# onCreate getDefaultSharedPreferences() fail");
                finish();
                return;
            }
        }

        // log the WebView package in use
        PackageInfo wvpInfo = getCurrentWebViewPackageInfo();
        if (wvpInfo != null) {
            if ( dbg)
                Log.d(TAG, "onCreate webview packageInfo "+wvpInfo.packageName+" "+wvpInfo.versionName);
        } else {
            Log.d(TAG, "onCreate webviewPackageInfo not set");
            // A second lookup is tried once; its result is used only for logging.
            wvpInfo = getCurrentWebViewPackageInfo();
            if (wvpInfo != null) {
                Log.d(TAG, "onCreate webview packageInfo "+wvpInfo.packageName+" "+wvpInfo.versionName);
            }
        }


        try {
            if ( dbg)
                Log.d(TAG, "onCreate setContentView(R.layout.activity_main)");
            // The layout holds the WebView, so inflating it can fail when no WebView
            // implementation loads. The user then sees a toast and the activity finishes.
            setContentView(R.layout.activity_main);
        } catch (Exception ex) {
            Log.d(TAG, "# onCreate setContentView ex=" + ex);
            Toast.makeText(activity, "WebView problem. ProseReader failed to start.", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        myWebView = findViewById(R.id.webview);
        if ( myWebView==null ) {
            Log.d(TAG, "# onCreate myWebView==null");
            this.finish();
            return;
        }
        // A black background shows until the page has painted.
        myWebView.setBackgroundColor(Color.BLACK);

        // getScreenOrientation returns 1 only when width is less than height, so a square screen
        // counts as landscape here.
        inPortrait=true;
        if ( getScreenOrientation() <= 0 )
            inPortrait = false;
        inPortraitLast=inPortrait;

        decorView = getWindow().getDecorView();
        // fullscreenFlag has to mirror what the system actually shows, because fullscreen(mode)
        // decides from it. On Android 12 and later it is derived from window insets; earlier
        // releases use the legacy system-UI visibility flags.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            Log.d(TAG, "onCreate setOnApplyWindowInsetsListener");
            ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
                    boolean sysBars = insets.isVisible(WindowInsetsCompat.Type.systemBars());
                    boolean navBars = insets.isVisible(WindowInsetsCompat.Type.navigationBars());
                    boolean statBars = insets.isVisible(WindowInsetsCompat.Type.statusBars());
                    // Only navigation-bar visibility decides the flag; the system-bar and
                    // status-bar states are just logged.
                    fullscreenFlag = !navBars;
                    Log.d(TAG,"windowInsetsListener sysBars="+sysBars
                            +" navBars="+navBars+" statBars="+statBars
                            +" fullscreen="+fullscreenFlag+" OS="+Build.VERSION.SDK_INT);
                    return insets;
            });
        } else {
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // The flag follows the SYSTEM_UI_FLAG_FULLSCREEN bit. When the user swipes the
                    // bars back in, this bit clears, and so does fullscreenFlag.
                    if ( (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ) {
                        fullscreenFlag = false;
                    } else {
                        fullscreenFlag = true;
                    }

                    Log.d(TAG, "onSystemUiVisibilityChange FULLSCREEN="+fullscreenFlag+" OS="+Build.VERSION.SDK_INT);
                }
            });
        }

        // Kept for onStart, which needs myWebView and the preferences to be ready.
        onCreateIntent = getIntent();
    }

    @Override
    public void onTrimMemory(int level) {
        if ( dbg )
            Log.d(TAG, "onTrimMemory level=" + level );
        super.onTrimMemory(level);
    }

    @Override
    public void onStart() {
        super.onStart();
        if ( dbg )
            Log.d(TAG, "onStart" );

        onStartMS = (new Date()).getTime();

        // The system setting ranges from 0 to 255 and is scaled to a fraction, for example 51
        // gives 0.2. If reading it throws, brightness keeps its previous value, initially 1.0.
        if (!disableBrightnessControl) {
            int brightnessInt=0;
            try {
                brightnessInt = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                brightness = brightnessInt / 255.0;
            } catch (Exception e) {
                Log.e("# onStart Exception", e.toString());
            }
            if ( dbg )
                Log.d(TAG, "onStart brightness="+brightness+" int="+brightnessInt);
        }

        // The stored default is empty, so a fresh install always counts as a changed version.
        boolean isChangedApkVersion = false;
        String lastVersion = prefs.getString("lastversion", "");
        if (!apkVersion.equals(lastVersion)) {
            if (dbg)
                Log.d(TAG, "onStart apk vers="+apkVersion+" differs from lastVersion="+lastVersion);
            isChangedApkVersion = true;
        }

        // onStart runs every time the activity comes to the foreground, but the page loads only
        // while onCreateIntent is still set. Once the page has called onStartUrl, later restarts
        // leave the page as it is.
        if ( onCreateIntent != null ) {
            if ( dbg )
                Log.d(TAG, "onStart with onCreateIntent "+onCreateIntent );

            // The tree is restored only on Q and later, matching getDocumentTreeSupported.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                String documentTreeString = prefs.getString("documentTreeString", "");
                if ( !documentTreeString.equals("") ) {
                    if (dbg)
                        Log.d(TAG, "onStart documentTreeString=" + documentTreeString);
                    documentTreeUri = Uri.parse(documentTreeString);
                }
            }

            String uriString;
            // The query passes the apk version as "av" and, when debugging, a "dbg" flag to the
            // page.
            if ( dbg )
                uriString = baseUrlString+"?av="+apkVersion+"&dbg";
            else
                uriString = baseUrlString+"?av="+apkVersion;

            // The new version is stored after the comparison so the next launch treats it as
            // unchanged.
            if ( isChangedApkVersion ) { // launching for first time with this apk version
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lastversion", apkVersion);
                editor.apply();
            }

            // The 300 ms delay gives onKeyDown time to record a key held at startup; the runnable
            // then runs on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String currentUriString = uriString;
                    long currentMS = (new Date()).getTime();
                    // Example: volume-down pressed at t=1000 ms and the runnable at t=1200 ms
                    // gives a gap of 200, which is under 300, so the key counts as a startup key.
                    if ( onKeyDownMS>0 && (currentMS-onKeyDownMS)<300 ) { // key pressed at ProseReader startup
                        if ( dbg )
                            Log.d(TAG, "onStart (delayed) with recent KeyCode");

                        // Volume-down at startup turns on dbg, clears the WebView cache and the
                        // cached wasm file, and adds "&rl" to the start URL.
                        if ( onKeyDownKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) { // ProseReader startup with reload
                            dbg = true;
                            if ( dbg )
                                Log.d(TAG, "onStart (delayed) with recent KEYCODE_VOLUME_DOWN");
                            Toast.makeText(activity, "Clearing Webview cache", Toast.LENGTH_SHORT).show();
                            currentUriString += "&rl";
                            clearWebviewCache(myWebView);
                        }
                    }

                    if (dbg)
                        Log.d(TAG, "onStart (delayed) with onCreateIntent render uriString="+currentUriString);

                    // A normal launch only loads the page. Any other intent loads it with
                    // "&norecents" and then passes the intent to onNewIntent, so the shared text
                    // or file is handled.
                    if ( Intent.ACTION_MAIN.equals(onCreateIntent.getAction()) ) { // standard app launch
                        render(Uri.parse(currentUriString));
                    } else { // intent from other activity
                        render(Uri.parse(currentUriString+"&norecents"));
                        onNewIntent(onCreateIntent);
                    }
                }
            }, 300);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown "+keyCode);
        // The key and its time are only recorded; returning super keeps normal key handling, such
        // as volume changes.
        onKeyDownKeyCode=keyCode;
        onKeyDownMS = (new Date()).getTime();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            Log.d(TAG, "# onNewIntent intent==null");
            return;
        }
        // A launch intent while onCreateIntent is still pending is left to onStart, so the page
        // isn't loaded twice.
        if (onCreateIntent != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            Log.d(TAG, "! onNewIntent abort on intent ACTION MAIN");
            return;
        }
        if (dbg)
            Log.d(TAG, "onNewIntent intent=" + intent);

        String action = intent.getAction();
        String type = intent.getType();

        // Only plain-text ACTION_SEND leads to the text-action dialog, and other SEND types are
        // dropped. Any other intent that carries a data URI is opened as a file.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (dbg)
                Log.d(TAG, "onNewIntent ACTION_SEND");
            if ("text/plain".equals(type)) {
                if (dbg)
                    Log.d(TAG, "onNewIntent ACTION_SEND text/plain");

                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null && !sharedText.equals("")) {
                    if (dbg)
                        Log.d(TAG, "onNewIntent sharedText=" + sharedText);
                    useSelectedText(sharedText);
                }
            }
        } else {
            android.net.Uri uri = intent.getData();
            if (dbg)
                Log.d(TAG, "onNewIntent intent.getData() uri=" + uri);

            if (uri != null) {
                // With directLoad false, the file is read straight through the content resolver,
                // and the user is asked first if a document is already loaded.
                openUriString(uri, false);
            }
        }
    }

    @Override
    public void onRestart() {
        if ( dbg )
            Log.d(TAG, "onRestart" );
        super.onRestart();
    }

    @Override
    public void onResume() {
        if ( dbg )
            Log.d(TAG, "onResume" );
        // The page's onResume() runs before super.onResume. A failing script is only logged, so
        // the activity still resumes.
        if ( myWebView!=null ) {
            if (dbg)
                Log.d(TAG, "onResume -> JS:onResume()");
            try {
                myWebView.evaluateJavascript("onResume()", null);
            } catch (Exception ex) {
                Log.d(TAG, "# onResume evalJS onResume() ex=" + ex);
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if ( dbg )
            Log.d(TAG, "onPause" );
        // transitionStop() in the page is called before the activity pauses.
        if ( myWebView!=null ) {
            if ( dbg )
                Log.d(TAG, "onPause -> JS:transitionStop()" );
            try {
                myWebView.evaluateJavascript("transitionStop()", null);
            } catch (Exception ex) {
                Log.d(TAG, "# onPause evalJS transitionStop() ex=" + ex);
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if ( dbg )
            Log.d(TAG, "onStop" );
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The teardown order is stop loading, pause, detach from the parent, remove children, then
        // destroy. Afterwards the static is nulled so that posted bridge runnables and
        // IntentReceiver see no view.
        if ( myWebView != null ) {
            if ( dbg )
                Log.d(TAG, "onDestroy myWebView.destroy()" );
            try {
                myWebView.stopLoading();
                myWebView.onPause();
                ViewGroup parent = ((ViewGroup) myWebView.getParent());
                if (parent != null) {
                    parent.removeView(myWebView);
                }
                myWebView.removeAllViews();
                myWebView.destroy();

            } catch (Exception ex) {
                Log.d(TAG, "# onDestroy myWebView.destroy ex=" + ex );
            }
            myWebView = null;
        }
        // With activity null, IntentReceiver returns early and the static dialog helpers can no
        // longer be used.
        activity = null;
        super.onDestroy();
    }


    @Override
    public void onWindowAttributesChanged (WindowManager.LayoutParams param)
    {
      super.onWindowAttributesChanged(param);
    }


    @Override
    public void onBackPressed() { // back button
        if ( dbg )
            Log.d(TAG, "onBackPressed subviewOpenId="+subviewOpenId );
        // While the page reports an open subview, back asks it to close the top one (argument -1).
        // subviewOpenId changes only when the page calls subviewVisible again.
        if ( subviewOpenId>0 && myWebView!=null ) { // close subview
            try {
              myWebView.evaluateJavascript("closeTopSubview(-1)", null);
            } catch (Exception ex) {
              Log.d(TAG, "# onBackPressed evalJS closeTopSubview ex=" + ex);
            }
        } else {
            if ( dbg )
                Log.d(TAG, "onBackPressed textLen="+textLen );
            // When a document is loaded, exit needs confirming. Cancelling with the back key and
            // "Abort" both call onResume() in the page, while "Exit" finishes the activity. With
            // no document loaded, the default back behaviour ends the activity.
            if ( textLen > 0 ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Exit ProseReader?");
                // Cancel is reached by back key or by tapping outside the dialog; it resumes the
                // page like Abort.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() { // back key
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            if ( myWebView!=null ) {
                                if ( dbg )
                                    Log.d(TAG, "onBackPressed -> JS:onResume()" );
                                try {
                                    myWebView.evaluateJavascript("onResume()", null);
                                } catch (Exception ex) {
                                    Log.d(TAG, "# onBackPressed evalJS onResume() ex=" + ex);
                                }
                            }
                        }
                    });
                builder.setNegativeButton("Abort", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if ( myWebView!=null ) {
                                if ( dbg )
                                    Log.d(TAG, "onBackPressed -> JS:onResume()" );
                                try {
                                    myWebView.evaluateJavascript("onResume()", null);
                                } catch (Exception ex) {
                                    Log.d(TAG, "# onBackPressed evalJS onResume() ex=" + ex);
                                }
                            }
                        }
                    });
                builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                builder.show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm  = android.content.res.Resources.getSystem().getDisplayMetrics();
        if ( dbg )
            Log.d(TAG, "onConfigurationChanged "+dm.widthPixels+"x"+dm.heightPixels+" "+newConfig);
        // Only ORIENTATION_LANDSCAPE counts as not portrait here. getScreenOrientation, by
        // contrast, compares width and height.
        inPortrait=true;
        if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            inPortrait=false;
        }
        // inPortraitLast only follows inPortrait; nothing else reacts to a change here.
        if ( inPortrait != inPortraitLast ) {
            inPortraitLast = inPortrait;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the chooser started by onShowFileChooser. results stays null on cancel, and
        // the callback below still receives that null.
        if ( requestCode == FILE_REQ_CODE ) {
            if ( dbg )
                Log.d(TAG, "onActivityResult FILE_REQ_CODE resultCode=" + resultCode );
            Uri[] results = null;
            // Cleared first so that a cancel or a multi-selection never leaves an older path
            // behind.
            filePickerPath="";
            if ( resultCode == Activity.RESULT_OK ) {
                ClipData clipData = null;
                String stringData = null;
                // A null data intent throws here. The catch leaves both values null, so results
                // stays null.
                try {
                    clipData = data.getClipData();
                    stringData = data.getDataString();
                    if (dbg)
                        Log.d(TAG, "onActivityResult clipData=" + clipData + " stringData=" + stringData);
                } catch (Exception ex) {
                    Log.d(TAG, "# onActivityResult ex=" + ex );
                    clipData = null;
                    stringData = null;
                }

                // A ClipData multi-selection takes precedence; in that case filePickerPath stays
                // empty.
                if ( clipData != null ) { // multiple files
                    if ( dbg )
                        Log.d(TAG, "onActivityResult multiple files clipData+" + clipData );
                    results = new Uri[clipData.getItemCount()];
                    for(int i=0; i<clipData.getItemCount(); i++)
                        results[i] = clipData.getItemAt(i).getUri();

                } else if ( stringData != null ) { // single file
                    Log.d(TAG, "onActivityResult single file stringData=" + stringData );
                    filePickerPath=stringData;
                    results = new Uri[]{ Uri.parse(stringData) };
                }
            } else {
                Log.d(TAG, "! onActivityResult no file selected" );
            }
            // The WebView's file input stays blocked until the callback is answered, so it is
            // always called once, with null on cancel, and then dropped.
            if ( myFilePathCallback != null ) {
                if ( results != null ) {
                    if ( dbg )
                        Log.d(TAG, "onActivityResult send selected file data to JS:openFile() " + results.length);
                    // The first selected URI becomes the one getLastUri reports.
                    lastLoadedUri = results[0];
                }
                myFilePathCallback.onReceiveValue(results);
                myFilePathCallback = null;
            }

        } else if ( requestCode == DIR_REQ_CODE ) {
            // Stays false on cancel, on a rejected folder, or when the page can't be notified; any
            // of these shows the failure dialog below.
            boolean docTreeUriSet = false;
            if (resultCode == Activity.RESULT_OK) {
                android.net.Uri uri = data.getData();

                if ( dbg )
                    Log.d(TAG, "onActivityResult documentTreeUri=" + uri );

                // Only a tree URI whose string ends with "Documents" is accepted. For example, a
                // tree ending in ".../Pictures" is set to null, so the failure dialog follows.
                if ( uri != null && !uri.toString().endsWith("Documents") ) {
                    uri = null; // only a Documents folder is accepted
                }
                if ( uri != null ) {
                    // The previous persisted grant is released before the new one is taken, so
                    // grants don't pile up across folder changes.
                    if ( documentTreeUri != null )
                        getContentResolver().releasePersistableUriPermission(documentTreeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

                    // The read grant is persisted and the URI stored, so onStart can restore the
                    // tree after a restart without asking again.
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("documentTreeString", uri.toString());
                    editor.apply();

                    documentTreeUri = uri;

                    if ( dbg )
                        Log.d(TAG, "onActivityResult documentTreeUri stored" );
                    // Without a WebView the grant still counts as a success; the page just isn't
                    // told.
                    if ( myWebView == null ) {
                        docTreeUriSet = true;
                    } else {
                        try {
                            myWebView.evaluateJavascript("disableRecentsButton()", null);
                            Toast.makeText(activity, "Access to Documents granted", Toast.LENGTH_SHORT).show();
                            docTreeUriSet = true;
                        } catch (Exception ex) {
                            Log.d(TAG, "# onActivityResult evalJS disableRecentsButton() ex=" + ex);
                            // If disableRecentsButton() throws, the stored preference is emptied
                            // so the next launch won't restore the tree, and the failure dialog
                            // follows. The in-memory documentTreeUri keeps the new value.
                            SharedPreferences.Editor editor2 = prefs.edit();
                            editor2.putString("documentTreeString", "");
                            editor2.apply();
                        }
                    }
                }
            }
          // The result code appears in the message; a cancelled picker gives RESULT_CANCELED,
          // which is 0.
          if ( ! docTreeUriSet ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Access to Documents folder has failed (code="+resultCode+")");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
            builder.show();
          }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Deletes depth-first, so a directory's children are removed before the directory itself. The
     * return value is the constant 0, whatever the individual deletes report.
     */
    private static int deleteRecursive(File dir) {
        if ( dir.isDirectory() )
            for (File child : dir.listFiles())
                if ( child != null )
                    deleteRecursive(child);
        dir.delete();
        return 0;
    }

    /**
     * Shows a single-choice dialog for the given text. Tapping an entry only stores its index in
     * textActionID; "OK" then runs the chosen action. It builds the dialog on the static activity,
     * so it needs a live activity and must run on the UI thread.
     */
    private static void useSelectedText(String sharedText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Newlines are turned into spaces so the title and the search query stay on one line.
        final String mySharedText = sharedText.replace("\n"," ");
        builder.setTitle("Text: '" + mySharedText + "'");

        if ( dbg )
            Log.d(TAG, "useSelectedText setSingleChoiceItems "+textActionID);

        // The first system locale, for example "de_DE". Its first two characters serve as the
        // fallback document language and as the UI language of the translator link.
        Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        final String myLocal = locale.toString();
        Log.d(TAG, "useSelectedText locale="+myLocal);

        builder.setSingleChoiceItems(new String[]{
                "Search Wikipedia",
                  "Search DDG",
                  "Translate DpL",
                  "Store Bookmark",
                  }, textActionID, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) { // item is 0-based list index
                    textActionID = item;
                    if ( dbg )
                        Log.d(TAG, "useSelectedText setSingleChoiceItems textActionID="+textActionID);
                }
            });
        builder.setNegativeButton("Abort", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Option 0 searches Wikipedia in the document's language. For example, with
                    // docLang "" and locale "fr_FR", docLang becomes "fr" and the search goes to
                    // fr.wikipedia.org. The fallback is written into docLang, so later actions
                    // reuse it until setLang changes it.
                    if ( textActionID == 0 ) {
                        if ( activity != null ) {
                            if ( docLang.equals("") )
                                docLang = myLocal.substring(0,2);
                            if ( docLang.equals("") )
                                docLang = "en";
                            String url = "https://" + docLang + ".wikipedia.org/wiki/Special:Search?search=" + Uri.encode(mySharedText);
                            if ( dbg )
                                Log.d(TAG, "useSelectedText wiki url=" + url);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(i);
                        } else {
                            Log.d(TAG, "# useSelectedText wikipedia activity=null");
                        }
                    } else if ( textActionID == 1 ) {
                        if ( activity != null ) {
                            // Option 1 is a plain DuckDuckGo HTML query; the text is URI-encoded.
                            String url = "https://duckduckgo.com/html/?q=" + Uri.encode(mySharedText);
                            if ( dbg )
                                Log.d(TAG, "useSelectedText ddg url=" + url);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(i);
                        } else {
                            Log.d(TAG, "# useSelectedText DDG activity=null");
                        }
                    } else if ( textActionID == 2 ) {
                        if ( activity != null ) {
                            if ( docLang.equals("") )
                                docLang = myLocal.substring(0,2);
                            if ( docLang.equals("") )
                                docLang = "en";
                            // DeepL URL from docLang to the system language. For example, docLang
                            // "en" with locale "de_DE" gives ".../de/translator#en/de/<text>".
                            String url = "https://www.deepl.com/" + myLocal.substring(0,2)
                                    + "/translator#" + docLang + "/" + myLocal.substring(0,2) + "/" + Uri.encode(mySharedText);
                            if ( dbg )
                                Log.d(TAG, "useSelectedText deepl url=" + url);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(i);
                        } else {
                            Log.d(TAG, "# useSelectedText deepl activity=null");
                        }
                    } else if ( textActionID == 3 ) {
                        if ( myWebView != null ) {
                            if ( dbg )
                                Log.d(TAG, "useSelectedText store bookmark (" + mySharedText+")");
                            // Option 3 hands the text to the page's bookmarkThis(); nothing
                            // happens if the WebView is already gone.
                            try {
                                // pass the text as an escaped JS string literal
                                myWebView.evaluateJavascript("bookmarkThis(" + JSONObject.quote(mySharedText) + ")", null);
                            } catch (Exception ex) {
                                Log.d(TAG, "# useSelectedText store bookmark ex=" + ex );
                            }
                        }
                    }
                }
            });
        builder.show();
    }

    /**
     * Clears the given view's cache and history, then does the same on a new throwaway WebView,
     * then deletes the cached prose.wasm from the app cache directory. It creates a WebView, so it
     * must run on the UI thread; clearCache in the bridge posts it for that reason.
     */
    private static void clearWebviewCache(WebView webView) {
        if ( webView == null ) {
            if ( dbg )
                Log.d(TAG, "# clearWebviewCache abort webView==null" );
            return;
        }
        if ( dbg )
            Log.d(TAG, "clearWebviewCache" );
        // Restarting the timer makes the next "wasmLoaded done" log measure the time from this
        // clear.
        renderstartMS = (new Date()).getTime();
        webView.clearCache(true);
        webView.clearHistory();
        WebView dummyWebView = new WebView(activity);
        dummyWebView.clearCache(true);
        dummyWebView.clearHistory();

        if ( cachePath == null || cachePath == "" ) {
            if ( dbg )
                Log.d(TAG, "# clearWebviewCache cachePath not set" );
        } else {
            // The wasm file is looked for under one fixed name directly in the app cache
            // directory.
            String pathWasm = cachePath+"/prose.wasm";
            File fileWasm = new File(pathWasm);
            if ( fileWasm.exists() ){
                fileWasm.delete();
                if ( dbg )
                    Log.d(TAG, "clearWebviewCache delete path=" + pathWasm);
            } else {
                if ( dbg )
                    Log.d(TAG, "! clearWebviewCache delete path=" + pathWasm + " does not exist" );
            }

        }
        if ( dbg )
            Log.d(TAG, "clearWebviewCache done" );
    }

    /**
     * Turns a content URI into a display filename and a byte source, then either asks the user or,
     * right away, records the source in getChunkDataUri and calls the page's readLocalFile() on
     * the UI thread. With directLoad true the page later reads the file through the document tree
     * in getChunkData; with false it reads the URI through the content resolver.
     */
    private void openUriString(android.net.Uri uri, boolean directLoad) {
        String uriPath = uri.getPath();
        String filenameFinal;
        // Prefixes are cut by their lengths: "/document/home:" is 15 characters and "/tree/home:"
        // is 11. For example, "/document/home:books/a.epub" becomes "books/a.epub".
        if ( uriPath.startsWith("/document/home:") ) {
            uriPath = uriPath.substring(15);
        }
        if ( uriPath.startsWith("/tree/home:") ) {
            uriPath = uriPath.substring(11);
        }
        if ( uriPath.startsWith("/") )
            uriPath = uriPath.substring(1); // skip leading /

        if ( dbg )
          Log.d(TAG, "openUriString scheme=" +uri.getScheme() + " authority="+uri.getAuthority()+" uriPath="+uriPath);
        Uri uriForChunkData = uri;
        // Anything after ".epub" is cut off for the byte source, which is rebuilt with the same
        // scheme and authority. For example, "b/x.epub/ch1" becomes "b/x.epub".
        int idx = uriPath.indexOf(".epub");
        if ( idx >= 0 ) {
            boolean subBookAttached = true;
            // idx + 5 is the position right after ".epub". If the path ends there, nothing is
            // attached and the original URI stays the source.
            if ( uriPath.length() <= (idx + 5) )
                subBookAttached = false;
            if ( dbg )
                Log.d(TAG, "openUriString subBookAttached=" + subBookAttached + " " + uriPath.length() + " " + (idx + 5));

            if ( subBookAttached ) { // cut off everything behind ".epub"
                int idx2 = idx + 5;
                uriPath = uriPath.substring(0, idx2);
                if ( dbg )
                    Log.d(TAG, "openUriString filenameFor:UriForChunkData=" + uriPath);
                Uri.Builder builder2 = new Uri.Builder();
                builder2.scheme(uri.getScheme()).authority(uri.getAuthority()).path(uriPath);
                uriForChunkData = builder2.build();
            }
            if ( dbg )
                Log.d(TAG, "openUriString uriForChunkData=" + uriForChunkData);
        }
        // ":Documents/" is 11 characters, so "primary:Documents/sub/a.epub" becomes "sub/a.epub".
        // This filename is only shown and passed to the page.
        idx = uriPath.indexOf(":Documents/");
        String filenameRaw;
        if ( idx >= 0 ) { // keep only the path below Documents/
          filenameRaw = uriPath.substring(idx+11);
        } else
          filenameRaw = uriPath;
        filenameFinal = filenameRaw.replace("'", "&apos;"); // usable inside a '...' JS string
        if ( dbg )
            Log.d(TAG, "openUriString filename (" + filenameFinal+")");

        // With a document loaded and no direct load, the user confirms first. The byte source is
        // recorded only on "Yes", so "No" leaves the current state untouched.
        if ( textLen > 0 && !directLoad ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("ProseReader");
            builder.setMessage("Load file?\n" + filenameFinal);
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
            final Uri uriForChunkDataFinal = uriForChunkData;
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getChunkDataUri = uriForChunkDataFinal;
                        // This branch requires directLoad to be false, so getChunkData will open
                        // the URI through the content resolver.
                        getChunkDataViaDocumentFile = directLoad;
                        lastLoadedUri = uri;
                        // post returns false when the runnable couldn't be queued; that is only
                        // logged.
                        boolean success = myWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if ( myWebView == null ) {
                                        Log.d(TAG, "# openUriString evalJS but no myWebView" );
                                    } else {
                                        // Removes any other queued copies of this runnable before
                                        // the page is called.
                                        myWebView.removeCallbacks(this);
                                        try {
                                            // Both arguments are JSON-quoted string literals. Here
                                            // the whole URI string has its single quotes replaced
                                            // by &apos;, whereas the direct branch escapes only
                                            // the path.
                                            myWebView.evaluateJavascript("readLocalFile(" + JSONObject.quote(filenameFinal) + "," + JSONObject.quote(String.valueOf(uri).replace("'", "&apos;")) + ")", null);
                                        } catch (Exception ex) {
                                            Log.d(TAG, "# openUriString evalJS readLocalFile() ex=" + ex);
                                        }
                                    }
                                }
                            });
                        if ( ! success )
                            Log.d(TAG, "# openUriString post runnable failed");
                    }
                });
            builder.show();
        } else { // directLoad or textLen==0
            // In the direct branch the byte source is set at once, before the page is told to
            // read.
            getChunkDataUri = uriForChunkData;
            getChunkDataViaDocumentFile = directLoad;
            if ( dbg )
                Log.d(TAG, "openUriString getChunkDataUri.getPath(2)="+getChunkDataUri.getPath());
            lastLoadedUri = uri;
            boolean success = myWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if ( myWebView == null ) {
                            Log.d(TAG, "# openUriString evalJS but no myWebView");
                        } else {
                            myWebView.removeCallbacks(this);
                            try {
                                // escape ' single quote in the uri path
                                String escapedUriPath = uri.getPath().replace("'", "&apos;");
                                // Only the path is escaped. The URI is rebuilt from scheme,
                                // authority and the escaped path, so any query or fragment is left
                                // out of what the page receives.
                                Uri.Builder builder = new Uri.Builder();
                                builder.scheme(uri.getScheme()).authority(uri.getAuthority()).path(escapedUriPath);
                                Uri uriEscaped = builder.build();
                                Log.d(TAG, "openUriString evalJS "
                                  +"filenameFinal=("+filenameFinal+")"
                                  +" uriEsc=("+uriEscaped+")");
                                chunkInput = null; // for first call of getChunkData() in JS via JSInterface
                                myWebView.evaluateJavascript("readLocalFile(" + JSONObject.quote(filenameFinal) + "," + JSONObject.quote(String.valueOf(uriEscaped)) + ")", null);
                            } catch (Exception ex) {
                                Log.d(TAG, "# openUriString evalJS readLocalFile() ex=" + ex);
                            }
                        }
                    }
                });
            if ( ! success )
                Log.d(TAG, "# openUriString post runnable failed");
        } // request user confirmation
    }


    /**
     * Uses the display's width and height: 1 when width < height (portrait), else 0. For example,
     * 1080x2400 gives 1.
     */
    private int getScreenOrientation()
    {
        Display display = getWindowManager().getDefaultDisplay();
        int orientation;
        if ( display.getWidth() < display.getHeight() ) {
            orientation = 1; // portrait
        } else {
            orientation = 0; // landscape or square
        }
        if ( dbg )
            Log.d(TAG, "getScreenOrientation "+orientation);
        return orientation;
    }

    /**
     * Configures the WebView, installs the chrome and view clients and the JS bridge, then loads
     * the URI after 200 ms and makes the view focusable 700 ms after that. The whole setup sits in
     * one try, so an exception is only logged and the page doesn't load.
     */
    private void render(Uri uri) {
        if ( dbg )
            Log.d(TAG, "render("+uri+")");
        renderstartMS = (new Date()).getTime();

        try {
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true); // required
            webSettings.setLightTouchEnabled(true);
            // LOAD_NO_CACHE skips the HTTP cache for every request; intercepted asset requests are
            // answered locally anyway.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setDomStorageEnabled(true); // required for local storage
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            // A fixed 100 % text zoom stops the system font-size setting from scaling the page
            // text.
            webSettings.setTextZoom(100); // in %
            myWebView.setVerticalScrollBarEnabled(true);
            myWebView.setHorizontalScrollBarEnabled(false);

            myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            myWebView.setScrollbarFadingEnabled(true);

            // Stored only; nothing here sends it anywhere.
            userAgentString = webSettings.getUserAgentString();

            // The chrome client handles the page's file input, console output and load progress.
            myWebView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                        if ( dbg )
                            Log.d(TAG, "onShowFileChooser");
                        // Returning true means the app answers the callback later in
                        // onActivityResult. A second chooser request before that replaces the
                        // pending callback.
                        myFilePathCallback = filePathCallback;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        // Only EPUB files are offered, inside the system chooser with its own
                        // title.
                        i.setType("application/epub+zip");
                        Intent intent = new Intent(Intent.ACTION_CHOOSER);
                        intent.putExtra(Intent.EXTRA_INTENT, i);
                        intent.putExtra(Intent.EXTRA_TITLE, "EPUB File chooser");
                        startActivityForResult(intent, FILE_REQ_CODE);
                        return true;
                    }

                    @Override
                    public boolean onConsoleMessage(ConsoleMessage cm) {
                        String msg = cm.message();
                        if ( dbg )
                            Log.d(TAG, "WV "+msg+" L" + cm.lineNumber() );
                        // The page's console line "wasmLoaded done" is used to log the time since
                        // rendering started.
                        if ( msg.indexOf("wasmLoaded done") >= 0 ) {
                            long currentMS = (new Date()).getTime();
                            long sinceStartRenderMS = currentMS - renderstartMS;
                            if ( dbg )
                                Log.d(TAG, "wasmLoaded sinceStartRenderMS=" + sinceStartRenderMS);
                        }
                        // Returning true marks the message as handled, so the WebView doesn't log
                        // it itself.
                        return true;
                    }


                    @Override
                    public void onProgressChanged (WebView view, int progress) {
                        if ( dbg )
                            Log.d(TAG, "onProgressChanged progress="+progress);
                    }

            });

        // Both URL-loading overloads, the old string one and the request one, go through
        // handleUri.
        myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUri(Uri.parse(url));
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUri(request.getUrl());
                }



                // returns true if the uri is handed to another app, false if it loads in the WebView
                private boolean handleUri(final Uri uri) {
                    // By default a link goes to another app. It stays in the WebView only for the
                    // base host, or a 192.168. LAN host, with a path under /prose. Paths
                    // containing "/doc" are always handed out, and /favicon.ico always stays. For
                    // example, ".../prose/" stays and restarts the load timer.
                    String path = uri.getPath();
                    boolean apkHandleUri = true;
                    String host = uri.getHost(); // null for mailto: and tel: links
                    if ( host != null && ( host.equals("prose-reader.example")
                         || host.startsWith("192.168.") ) ) {
                        if ( path.startsWith("/prose") ) {
                            // A path ending in "/" means the whole page reloads, so the load timer
                            // restarts.
                            if ( path.endsWith("/") ) { // complete reload of ProseReader
                                renderstartMS = (new Date()).getTime();
                            }
                            apkHandleUri = false;
                        }
                    }
                    // indexOf > 0 matches "/doc" anywhere except at the very start. For example,
                    // "/prose/doc/x" is sent to another app even on the base host.
                    if ( path != null && path.indexOf("/doc") > 0 ) {
                        apkHandleUri = true;
                    }
                    if ( "/favicon.ico".equals(path) ) {
                        apkHandleUri = false;
                    }
                    if ( dbg )
                      Log.d(TAG, "handleUri path="+path+" apkHandleUri="+apkHandleUri);

                    if ( apkHandleUri )
                    {
                        // ACTION_VIEW hands the URL to another app, such as a browser or mail app.
                        // A failure to start it is shown as a toast, and true is still returned so
                        // the WebView doesn't load the link.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(activity, "Error: browserIntent " + ex, Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                        return true;
                    }
                    return false; // URL loads in WebView, including initial loading
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Every load error is shown as a long toast: host lookup and unknown errors
                    // get their own text, and all others show the numeric code.
                    if ( errorCode == ERROR_HOST_LOOKUP ) { // network or DNS error
                        Log.d(TAG, "# onReceivedError HOST_LOOKUP " + description + " " + failingUrl);
                        Toast.makeText(activity, "HOST LOOKUP err " + failingUrl + " " + description, Toast.LENGTH_LONG).show();
                    } else if ( errorCode == ERROR_UNKNOWN ) {
                        Log.d(TAG, "# onReceivedError ERROR_UNKNOWN " + description + " " + failingUrl);
                        Toast.makeText(activity, "Unknown error " + failingUrl + " " + description, Toast.LENGTH_LONG).show();
                    } else {
                        Log.d(TAG, "# onReceivedError " + errorCode + " " + description + " " + failingUrl);
                        Toast.makeText(activity, "Network error code=" + errorCode + " url=" + failingUrl, Toast.LENGTH_LONG).show();
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // The request-based overload forwards to the older one, so all errors share
                    // one place of handling.
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    Log.d(TAG, "# onReceivedSslError " + error);
                    // The default implementation cancels the request, so an SSL error ends that
                    // load and is only logged.
                    super.onReceivedSslError(view, handler, error);
                }

                // Answers requests from local files whatever the host. "/favicon.ico" maps to the
                // asset "favicon.ico", "/prose/<name>" to the asset <name>, and
                // "/system/fonts/..." to the device file. Returning null lets the WebView fetch
                // the URL normally.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    Uri rurl = request.getUrl();
                    String path = rurl.getPath();
                    String host = rurl.getHost();
                    if ( dbg )
                        Log.d(TAG, "shouldInterceptRequest host="+"'"+host+"'"+" path='"+path+"'");
                    InputStream is = null;
                    String mime = "";
                    String encoding = null;
                    long fileLen = 0;
                    AssetFileDescriptor fileDescriptor;
                    if ( path.equals("/favicon.ico") ) {
                        path = "favicon.ico";
                    } else {
                        // For example, "/prose/index.js": the "/" in "prose/index.js" is at 5, and
                        // +2 gives 7, so path.substring(7) is "index.js". For "/prose/" it gives
                        // "" and then index.html. "/prose" has no second slash and falls through
                        // to null.
                        if ( path.startsWith("/prose") ) { // strip the first path segment, e.g. /prose/
                            int idxStartFileName = path.substring(1).indexOf("/");
                            if ( idxStartFileName < 0 ) {
                                Log.d(TAG, "# shouldInterceptRequest path='"+path+"' has no 2nd /");
                                return null;
                            }
                            if ( dbg )
                                Log.d(TAG, "shouldInterceptRequest path='"+path+"' idx2ndSlash=" + idxStartFileName);
                            idxStartFileName += 2;
                            path = path.substring(idxStartFileName);
                            if (path.equals(""))
                                path = "index.html";
                        }
                    }
                    if ( dbg )
                        Log.d(TAG, "shouldInterceptRequest work path='"+path+"'");
                    // Reached only by request paths that start with /system/fonts/. Stripped
                    // /prose paths no longer begin with "/", so they go to the asset branch. If
                    // the font can't be opened, is stays null and null is returned.
                    if ( path.startsWith("/system/fonts/") ) {
                        try {
                            is = new FileInputStream(new File(path));
                        } catch (Exception ex) {
                            Log.d(TAG, "# shouldInterceptRequest path='" + path + "' FileInputStream() ex=" + ex);
                        }
                    } else {  // load from assets
                        try {
                            // The asset is opened by name. openFd throws for assets stored
                            // compressed in the package, and such requests fall back to a normal
                            // load.
                            fileDescriptor = getAssets().openFd(path);
                        } catch (Exception ex) {
                            Log.d(TAG, "# shouldInterceptRequest path='" + path + "' getAssets().openFd() ex=" + ex);
                            return null;
                        }
                        if (fileDescriptor == null) {
                            Log.d(TAG, "# shouldInterceptRequest path='" + path + "' fileDescriptor==null");
                            return null;
                        }
                        // The length is only logged; the response has no content length set.
                        fileLen = fileDescriptor.getLength();
                        if (dbg)
                            Log.d(TAG, "shouldInterceptRequest path='" + path + "' fileLen=" + fileLen);
                        try {
                            is = fileDescriptor.createInputStream();
                        } catch (Exception ex) {
                            Log.d(TAG, "# shouldInterceptRequest path='" + path + "' createInputStream() ex=" + ex);
                            return null;
                        }
                    }
                    if (is == null ) {
                        Log.d(TAG, "# shouldInterceptRequest path='" + path + "' is==null");
                        return null;
                    }
                    // MIME type comes from the file extension. Text types get utf-8. Unlisted
                    // extensions are sent with an empty type and a null encoding.
                    if (path.endsWith(".svg")) {
                        mime = "image/svg+xml";
                        encoding = "utf-8";
                    }
                    else if (path.endsWith(".html")) {
                        mime = "text/html";
                        encoding = "utf-8";
                    }
                    else if (path.endsWith(".ico")) {
                        mime = "image/x-icon";
                    }
                    else if (path.endsWith(".js")) {
                        mime = "application/javascript";
                        encoding = "utf-8";
                    }
                    else if (path.endsWith(".ttf"))
                        mime = "font/ttf";
                    else if (path.endsWith(".woff"))
                        mime = "font/woff";
                    else if (path.endsWith(".properties")) {
                        mime = "text/plain";
                        encoding = "utf-8";
                    }
                    else if (path.endsWith(".wasm"))
                        mime = "application/wasm";
                    if ( dbg )
                        Log.d(TAG, "shouldInterceptRequest path='"+path+"'"
                            + " mime="+mime+" encoding="+encoding);
                    // The three-argument constructor yields a normal 200 response whose body is
                    // the opened stream.
                    WebResourceResponse response = new WebResourceResponse(mime, encoding, is);
                    Log.d(TAG, "shouldInterceptRequest path='" + path + "' status=200 statusMsg=OK");
                    return response;
                }

            });

            // The bridge appears in the page as "Android". Its @JavascriptInterface methods run on
            // a WebView background thread, which is why UI work is posted to myWebView.
            myWebView.addJavascriptInterface(proseJSInterface, "Android");

            String urlString = uri.toString();
            // The query is cut only for the log line; the load below uses the full URI.
            int idxStartParameters = urlString.indexOf("?");
            if ( idxStartParameters >= 0 )
              urlString = urlString.substring(0,idxStartParameters); // strip parameters for logging

            if ( dbg )
                Log.d(TAG, "render loadUrl(urlString="+urlString+")");

            // The load is delayed 200 ms and checked against null, because the activity may have
            // been destroyed in the meantime. The later setFocusable lets key input reach the page
            // once it is loading.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ( myWebView == null ) {
                        if ( dbg )
                            Log.e(TAG, "# render load myWebView==null " + uri.toString());
                    } else {
                        if ( dbg )
                            Log.d(TAG, "render load " + uri.toString());
                        myWebView.loadUrl(uri.toString());
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if ( myWebView != null ) {
                                    myWebView.setFocusable(true);
                                }
                            }
                        }, 700);
                    }
                }
            }, 200);

        } catch (Exception ex) {
            Log.d(TAG, "# render myWebView ex=" + ex);
        }
    }


    /**
     * On O (API 26) and later this is the public WebView call. Earlier releases try, through
     * reflection, a static getLoadedPackageInfo() on three possible factory class names in turn.
     * Each failure is ignored silently, and null comes back if none answers.
     */
    private PackageInfo getCurrentWebViewPackageInfo() {
        PackageInfo pInfoLoaded = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
            if (dbg)
                Log.d(TAG, "getCurrentWebViewPackageInfo for O+");
            pInfoLoaded = android.webkit.WebView.getCurrentWebViewPackage();
        } else {
            // older releases: ask the (hidden) WebViewFactory via reflection
            try {
                if (dbg)
                    Log.d(TAG, "getCurrentWebViewPackageInfo for M+");
                Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                Method getLoadedPackageInfoMethod =
                    webViewFactoryClass.getMethod("getLoadedPackageInfo");
                pInfoLoaded = (PackageInfo) getLoadedPackageInfoMethod.invoke(null);
            } catch (Exception ex) {
            }
            // A fallback class name is tried only if the previous lookup gave nothing.
            if ( pInfoLoaded == null ) {
                try {
                    if (dbg)
                        Log.d(TAG, "getCurrentWebViewPackageInfo for M+ (2)");
                    Class<?> webViewFactoryClass = Class.forName("com.google.android.webview.WebViewFactory");
                    Method getLoadedPackageInfoMethod =
                        webViewFactoryClass.getMethod("getLoadedPackageInfo");
                    pInfoLoaded = (PackageInfo) getLoadedPackageInfoMethod.invoke(null);
                } catch (Exception ex) {
                }
            }
            if ( pInfoLoaded == null ) {
                try {
                    if (dbg)
                        Log.d(TAG, "getCurrentWebViewPackageInfo for M+ (3)");
                    Class<?> webViewFactoryClass = Class.forName("com.android.webview.WebViewFactory");
                    Method getLoadedPackageInfoMethod =
                        webViewFactoryClass.getMethod("getLoadedPackageInfo");
                    pInfoLoaded = (PackageInfo) getLoadedPackageInfoMethod.invoke(null);
                } catch (Exception ex) {
                }
            }
        }
        if (pInfoLoaded != null && dbg)
            Log.d(TAG, "getCurrentWebViewPackageInfo pInfo set");
        return pInfoLoaded;
    }

    /**
     * Returns the WebView's versionName, or "" when the package info can't be found.
     */
    private String getWebviewVersion() {
        PackageInfo wvpInfo = getCurrentWebViewPackageInfo();
        String wvpVersion = "";
        if (wvpInfo != null)
            wvpVersion = wvpInfo.versionName;
        return wvpVersion;
    }


    /**
     * Bridge object called from page JS on the WebView's background thread. Window and view
     * changes are therefore posted to myWebView. It shares the outer activity's fields: chunk
     * source and stream, textLen, subviewOpenId, brightness and the tree URI. The cache methods
     * keep deflate-compressed ".mz" files in a folder under the app's files directory.
     */
    public class ProseJSInterface {
        final static String TAG = "ProseJSInterface";
        /**
         * Folder under getFilesDir(), not the cache directory; clearWebviewCache never touches it.
         */
        final static String cacheFolderName = "pr-cache";

        ProseJSInterface() {
            if ( dbg )
                Log.d(TAG, "instantiate");
            chunkInput = null; // forces getChunkData() to open a new input stream
        }

        @JavascriptInterface
        public int deleteAllCachedFiles() {
            String cacheFolderPath = getFilesDir().getPath()+"/"+cacheFolderName;
            File cacheFolderFile = new File(cacheFolderPath);
            // Removes the whole folder; the result is always 0 because deleteRecursive returns a
            // constant.
            return deleteRecursive(cacheFolderFile); // 0==ok
        }
        @JavascriptInterface
        public int deleteCachedFile(String filename) {
            // The return value depends only on "<name>.mz": 0 if it existed and was deleted, else
            // -1. For example, "book" also removes book-0.mz to book-39.mz, and their results are
            // ignored.
            String filePath = getFilesDir().getPath()+"/"+cacheFolderName+"/"+filename+".mz";
            File file = new File(filePath);
            int deleteResult = -1;
            if ( !file.exists() ) {
                Log.d(TAG, "# deleteCachedFile does not exist filename="+filePath);
            } else {
                Log.d(TAG, "deleteCachedFile filename="+filePath);
                try {
                    if ( file.delete() )
                        deleteResult = 0;
                } catch (Exception ex) {
                    Log.d(TAG, "# deleteCachedFile filename="+filePath+" ex="+ex);
                }
            }
            // Exactly 40 chunk indices are tried; chunks numbered 40 or higher stay on disk.
            for(int i=0; i<40; i++) { // chunk files of the same book
                String filePath2 = getFilesDir().getPath()+"/"+cacheFolderName+"/"+filename+"-"+i+".mz";
                File file2 = new File(filePath2);
                if ( !file2.exists() ) {
                    Log.d(TAG, "# deleteCachedFile does not exist filename="+filePath2);
                } else {
                    Log.d(TAG, "deleteCachedFile filename="+filePath2);
                    try {
                        file2.delete();
                    } catch (Exception ex) {
                        Log.d(TAG, "# deleteCachedFile filename="+filePath2+" ex="+ex);
                    }
                }
            }
            return deleteResult; // 0==ok
        }
        /**
         * Result codes: 0 ok, -1 when the files directory itself fails (the outer catch), -2 when
         * the folder can't be created, -3 when writing fails.
         */
        final static int storeCachedFileResultNoCacheFolder = -2;
        final static int storeCachedFileResultWriteError = -3;
        final static int storeCachedFileResultNoFileDirs = -1;
        @JavascriptInterface
        public int storeCachedFile(String filename, final String dataString) {
            try {
                String cacheFolderPath = getFilesDir().getPath()+"/"+cacheFolderName;

                File cacheFolderFile = new File(cacheFolderPath);
                if ( !cacheFolderFile.exists() ) {
                    Log.d(TAG, "storeCachedFile create cacheFolderName: " + cacheFolderPath);
                    // mkdir creates only one level. The existence check below catches a failed
                    // create.
                    cacheFolderFile.mkdir();
                }
                if ( !cacheFolderFile.exists() ) {
                    Log.d(TAG, "# storeCachedFile cacheFolderName does not exist: "+cacheFolderPath);
                    return storeCachedFileResultNoCacheFolder;
                }
                // The file holds a deflate stream of dataString's bytes in the default charset,
                // which is UTF-8 on Android. An existing file of the same name is overwritten.
                filename += ".mz";
                try (FileOutputStream fileout = new FileOutputStream(new File(cacheFolderFile,filename)); // overwrite truncates existing file
                     DeflaterOutputStream dos = new DeflaterOutputStream(fileout)) {
                    dos.write(dataString.getBytes());
                    dos.flush();
                    dos.close();
                    fileout.close();
                    Log.d(TAG, "storeCachedFile done filename="+filename+" in folder="+cacheFolderPath
                        +" len="+dataString.length());
                } catch (Exception ex) {
                    Log.d(TAG, "# storeCachedFile filename="+filename+" folder="+cacheFolderPath
                        +" len="+dataString.length()+" ex="+ex);
                    return storeCachedFileResultWriteError;
                }
                return 0;
            } catch (Exception ex) {
                Log.d(TAG, "# storeCachedFile cacheFolderName="+cacheFolderName+" ex="+ex);
            }
            return storeCachedFileResultNoFileDirs;
        }
        /**
         * Inflates "<name>.mz" in reads of up to 4096 bytes into one 6 MiB buffer, then decodes
         * the bytes in the default charset. A missing folder returns "" right away. A missing
         * file, a corrupt stream or content over the limit throws, and the outer catch returns "".
         */
        @JavascriptInterface
        public String loadCachedFile(String filename) {
            try {
                filename += ".mz";
                String cacheFolderPath = getFilesDir().getPath()+"/"+cacheFolderName;
                File cacheFolderFile = new File(cacheFolderPath);
                if ( !cacheFolderFile.exists() ) {
                    Log.d(TAG, "# loadCachedFile cacheFolderName does not exist: " + cacheFolderPath);
                    return "";
                }
                // 6*1024*1024 = 6291456 bytes. For example, 7 MiB of inflated text overruns the
                // copy loop, throws an index exception and ends as "".
                final int maxlen=6*1024*1024;
                byte[] decompressBufferBig = new byte[maxlen];
                String readString;
                int bufferOffset = 0; // decompressed length
                int nBlocks=0;

                try (FileInputStream filein = new FileInputStream(new File(cacheFolderFile,filename));
                     InputStream  iis = new InflaterInputStream(filein)) {
                    while (true) {
                        byte[] decompressBufferSmall = new byte[4096];
                        int nRead = iis.read(decompressBufferSmall);
                        // read returns -1 at the end of the stream; 0 is treated as the end too.
                        if ( nRead <= 0 )
                            break;
                        for(int i=0; i<nRead; i++)
                            decompressBufferBig[bufferOffset+i] = decompressBufferSmall[i];
                        bufferOffset += nRead;
                        nBlocks++;
                    }
                    iis.close();
                    filein.close();
                }
                // Cut to the inflated length so the string has no trailing zero bytes.
                byte[] decompressBufferAll = Arrays.copyOfRange(decompressBufferBig, 0, bufferOffset);
                readString = new String(decompressBufferAll);
                Log.d(TAG, "loadCachedFile done filename="+filename
                    +" offset="+bufferOffset+" len="+readString.length()
                    +" chunks="+nBlocks);
                return readString;
            } catch (Exception ex) {
                Log.d(TAG, "loadCachedFile filename="+filename+" ex="+ex);
            }
            return "";
        }
        @JavascriptInterface
        public void setDbg(boolean flag) { // called by JS:setDbg()
            // dbg is static, so this also switches the activity's logging and what IntentReceiver
            // does.
            dbg = flag;
            Log.d(TAG, "webView.setDbg(" + flag + ")");
        }

        @JavascriptInterface
        public void setLang(String lang) { // called by JS:setLang()
            // useSelectedText uses this as the search language and the translation source until
            // the next call.
            docLang = lang;
            Log.d(TAG, "webView.setLang(" + docLang + ")");
        }

        @JavascriptInterface
        public String getVersionName() {
            if ( dbg )
                Log.d(TAG, "webView.getVersionName()");
            return apkVersion;
        }


        @JavascriptInterface
        public void useSelectedString(String sharedText) {
            useSelectedText(sharedText);
        }


        /**
         * Decides from fullscreenFlag, which the inset and visibility listeners keep in step with
         * the real screen. For example, flag true with mode 1 returns true and changes nothing.
         * Flag true with mode 0 shows the bars and returns false. Mode 2 always hides them and
         * returns true. Flag false with mode 0 returns false.
         */
        @JavascriptInterface
        public boolean fullscreen(int mode) {
            // mode 0 leaves fullscreen, 1 enters fullscreen, 2 (re)applies fullscreen
            if ( myWebView == null ) {
                Log.d(TAG, "! webView.fullscreen() no myWebView state="+fullscreenFlag+" mode="+mode);
                return false;
            }
            if ( dbg )
                Log.d(TAG, "webView.fullscreen() state="+fullscreenFlag+" mode="+mode+" OS="+Build.VERSION.SDK_INT);
            // Mode 2 skips this branch, so the bars are hidden again even if the flag already says
            // fullscreen.
            if ( fullscreenFlag && mode != 2 ) { // currently in fullscreen mode
                if ( mode == 1 ) // asking for fullscreen, nothing to do
                    return true;
                if ( dbg )
                    Log.d(TAG, "webView.fullscreen() leave fullscreen: show navigation bar + status bar");
                if ( decorView != null ) {
                    // Window changes must run on the UI thread, so they are posted instead of run
                    // on the bridge thread.
                    myWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // Fitting system windows again gives the layout back the space
                                // under the bars that are now shown.
                                WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
                                WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), decorView);
                                controller.show(WindowInsetsCompat.Type.systemBars());
                                controller.show(WindowInsetsCompat.Type.statusBars());
                                controller.show(WindowInsetsCompat.Type.navigationBars());
                            } else {
                                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                            }
                        }
                    });
                }
                return false;
            }
            // non fullscreen mode
            if ( mode == 0 ) // asking for non-fullscreen, nothing to do
                return false;
            if ( dbg )
                Log.d(TAG, "webView.fullscreen() go fullscreen: hide navigation + status bars");
            myWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (decorView != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // Not fitting system windows lets the page draw into the space the
                                // hidden bars left.
                                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                                WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), decorView);
                                controller.hide(WindowInsetsCompat.Type.systemBars());
                                controller.hide(WindowInsetsCompat.Type.statusBars());
                                controller.hide(WindowInsetsCompat.Type.navigationBars());
                            } else {
                                // With IMMERSIVE, the bars stay hidden until the user swipes from
                                // an edge; the visibility listener from onCreate then clears
                                // fullscreenFlag.
                                decorView.setSystemUiVisibility(
                                       View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                     | View.SYSTEM_UI_FLAG_FULLSCREEN
                                     | View.SYSTEM_UI_FLAG_IMMERSIVE
                                     );
                            }
                        }
                    }
                });
            return true;
        }

        @JavascriptInterface
        public void clearCache() { // from JS function Android.clearCache()
            if ( myWebView == null ) {
                if ( dbg )
                    Log.d(TAG, "# webView.clearCache abort myWebView==null" );
                return;
            }
            if ( dbg )
              Log.d(TAG, "webView.clearCache");
            // clearWebviewCache creates a WebView and touches the view, so it runs on the UI
            // thread.
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    clearWebviewCache(myWebView);
                }
            });
        }

        @JavascriptInterface
        public void setTextLen(int len) {
            // 0 means no document is loaded. onBackPressed and openUriString skip their confirm
            // dialogs then.
            textLen = len;
            if ( dbg )
                Log.d(TAG, "webView.setTextLen() textLen=" + textLen);
        }

        @JavascriptInterface
        public void subviewVisible(int idx) {
            if ( dbg )
                Log.d(TAG, "webView.subviewVisible() id=" + idx);
            // onBackPressed reads this to choose between closing a subview and exiting.
            subviewOpenId = idx;
        }

        /**
         * The page calls this repeatedly after readLocalFile until it returns null. The source was
         * set by openUriString or loadDocument before that.
         */
        @JavascriptInterface
        public String getChunkData(android.net.Uri uri ) { // returns the next chunk as base64, null at the end
            // Only the first call for a new source opens a stream; later calls keep reading the
            // same chunkInput.
            if ( chunkInput == null ) {
                if ( getChunkDataUri == null ) {
                    Log.d(TAG, "# getChunkData() getChunkDataUri==null");
                    return null;
                }
                try {
                    // The tree path is found by stripping known prefixes by their lengths:
                    // ":Documents/" is 11, "/document/home:" 15, "/tree/home:" 11 and
                    // "/tree/primary:Documents" 23. For example,
                    // "/tree/x/document/primary:Documents/books/a.epub" becomes "books/a.epub".
                    if ( getChunkDataViaDocumentFile ) {
                        String filename0 = getChunkDataUri.getPath();
                        Log.d(TAG, "getChunkData() filename1=" + filename0);

                        int indexSubfolder = filename0.indexOf(":Documents/");
                        if ( indexSubfolder >= 0 ) {
                          indexSubfolder += 11;
                          filename0 = filename0.substring(indexSubfolder);
                        }

                        indexSubfolder = filename0.indexOf("/document/home:");
                        if ( indexSubfolder >= 0 ) {
                            indexSubfolder += 15;
                            filename0 = filename0.substring(indexSubfolder);
                        }

                        indexSubfolder = filename0.indexOf("/tree/home:");
                        if ( indexSubfolder >= 0 ) {
                          indexSubfolder += 11;
                          filename0 = filename0.substring(indexSubfolder);
                        }

                        indexSubfolder = filename0.indexOf("/tree/primary:Documents");
                        if ( indexSubfolder >= 0 ) {
                          indexSubfolder += 23;
                          filename0 = filename0.substring(indexSubfolder);
                        }

                        if (filename0.startsWith("/")) {
                            filename0 = filename0.substring(1); // skip leading /
                        }
                        // Undoes the &apos; escaping from openUriString so the real filename is
                        // searched for.
                        filename0 = filename0.replace("&apos;", "'");
                        Log.d(TAG, "getChunkData() filename2=" + filename0);

                        // Starts from the persisted tree root. A null root leaves chunkInput null,
                        // so the call returns null.
                        DocumentFileCompat documentDir = DocumentFileCompat .fromTreeUri(activity, documentTreeUri);
                        if (documentDir != null) {
                            String filenameStage2 = filename0;
                            // descend into subfolders
                            int idxSlashAfterSubfolder = filenameStage2.indexOf("/");
                            // Walks one folder segment at a time with findFile. For example,
                            // "books/sci/a.epub" goes books, then sci, then findFile("a.epub"). A
                            // missing folder ends the walk with documentDir null.
                            while ( idxSlashAfterSubfolder >= 0 ) {
                                Log.d(TAG, "getChunkData() subfolder idxSlash=" + idxSlashAfterSubfolder);
                                String subFolder = filenameStage2.substring(0, idxSlashAfterSubfolder);
                                Log.d(TAG, "getChunkData() subFolder=" + subFolder);
                                documentDir = documentDir.findFile(subFolder);
                                if (documentDir == null)
                                    break;
                                filenameStage2 = filenameStage2.substring(idxSlashAfterSubfolder + 1);
                                Log.d(TAG, "getChunkData() filename2b=" + filenameStage2);
                                idxSlashAfterSubfolder = filenameStage2.indexOf("/");
                            }
                            if (documentDir == null) {
                                Log.d(TAG, "# getChunkData() documentDir is null (2nd stage)");
                            } else {
                                Log.d(TAG, "getChunkData() documentDir.findFile " + filenameStage2);
                                DocumentFileCompat documentFile = documentDir.findFile(filenameStage2);
                                if (documentFile == null) {
                                    Log.d(TAG, "# getChunkData() documentFile is null (file not found)");
                                } else {
                                    Log.d(TAG, "getChunkData() documentFile=" + documentFile);
                                    chunkInput = getContentResolver().openInputStream(documentFile.getUri());
                                }
                            }
                        } else {
                            Log.d(TAG, "# getChunkData() documentDir is null");
                        }
                    } else {
                        // Non-tree sources are opened as given through the content resolver.
                        chunkInput = getContentResolver().openInputStream(getChunkDataUri);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "# getChunkData() ex=" + ex);
                    // After an opening failure, getChunkDataUri stays set, so the next call tries
                    // to open it again.
                    chunkInput = null;
                }
            }
            if ( chunkInput != null ) {
                try {
                    // Each call returns up to 1 MiB as base64 with line breaks. For example, a 2.5
                    // MiB file gives 1 MiB, 1 MiB and 0.5 MiB, then null. A short read before the
                    // end just gives a smaller chunk; only a read of 0 or less ends the stream.
                    int nBytes = 1024 * 1024;

                    byte[] data = new byte[nBytes];
                    int nRead = chunkInput.read(data, 0, nBytes);
                    if ( nRead > 0 ) {
                        // A partly filled buffer is copied to its exact length so no zero padding
                        // is encoded.
                        if ( nRead < nBytes ) {
                            if (dbg)
                                Log.d(TAG, "getChunkData() data2 nRead=" + nRead);
                            // chop empty space off data buffer
                            byte[] data2 = new byte[nRead];
                            for(int i=0; i<nRead; i++)
                                data2[i] = data[i];
                            return Base64.encodeToString(data2, Base64.DEFAULT);
                        } else {
                            return Base64.encodeToString(data, Base64.DEFAULT);
                        }
                    } else { // end of stream
                        // Reaching the end records the source as the last loaded URI for
                        // getLastUri.
                        lastLoadedUri = getChunkDataUri;
                    }
                    chunkInput.close();
                } catch (Exception ex) {
                    Log.d(TAG, "# getChunkData() ex=" + ex);
                    try {
                        chunkInput.close();
                    } catch (Exception ex2) {
                        Log.d(TAG, "# getChunkData() close ex=" + ex2);
                    }
                }
                // After the end or a read error, all chunk state is reset. A new file needs a new
                // openUriString or loadDocument before getChunkData returns data again.
                chunkInput = null;
                getChunkDataViaDocumentFile = false;
                getChunkDataUri = null;
                if ( dbg )
                    Log.d(TAG, "getChunkData() finished");
            }
            return null;
        }

    /**
     * Called by the page once it is ready. For a VIEW launch it returns the file's path and
     * processes the intent now that the page can react. In every case onCreateIntent is then
     * cleared, so onStart no longer reloads the page and onNewIntent stops ignoring ACTION_MAIN.
     */
    @JavascriptInterface
    public String onStartUrl() {
        String startPath = "";
        if ( onCreateIntent != null ) {
            if ( onCreateIntent.getAction().equals(Intent.ACTION_VIEW) ) {
                android.net.Uri startUri = onCreateIntent.getData();
                startPath = startUri.getPath();
                if (dbg)
                    Log.d(TAG, "onStartUrl() " + startPath);
                onNewIntent(onCreateIntent);
            }
            // Cleared even for non-VIEW intents, so a second call returns "".
            onCreateIntent = null;
        }
        return startPath;
    }

        /**
         * Returns "" when nothing has been loaded yet.
         */
        @JavascriptInterface
        public String getLastUri() {
            if ( lastLoadedUri != null )
                return lastLoadedUri.toString();
            return "";
        }

        /**
         * The tree is reported only on Q and later; earlier releases get null.
         */
        @JavascriptInterface
        public android.net.Uri getDocumentTreeUri() {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                return documentTreeUri;
            }
            return null;
        }

        @JavascriptInterface
        public String getFilePickerPath() {
            // most recently selected single file
            return filePickerPath;
        }

        @JavascriptInterface
        public String getDocumentTreeString() {
            if ( documentTreeUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                return documentTreeUri.toString();
            }
            return "";
        }

        /**
         * Q is API 29, the level from which the tree workflow here is enabled.
         */
        @JavascriptInterface
        public boolean getDocumentTreeSupported() {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
                return true;
            return false;
        }

        /**
         * Starts the folder picker at the external-storage documents provider. The chosen folder
         * is checked and stored in onActivityResult(DIR_REQ_CODE).
         */
        @JavascriptInterface
        public void enableDocumentTreeUri() {
            if ( dbg )
                Log.d(TAG, "enableDocumentTreeUri()");
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                if ( dbg )
                    Log.d(TAG, "enableDocumentTreeUri() ACTION_OPEN_DOCUMENT_TREE to get documentTreeUri");
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                android.net.Uri.parse("content://com.android.externalstorage.documents/"));
                startActivityForResult(intent, DIR_REQ_CODE);
            } else
                Log.d(TAG, "# enableDocumentTreeUri() ACTION_OPEN_DOCUMENT_TREE only for API 29+ / OS Q+");
        }

        /**
         * Opens a file below the granted tree without asking the user. Nothing happens without a
         * non-empty string and a tree.
         */
        @JavascriptInterface
        public void loadDocument(String uriString) { // load a file below the granted document tree
            if ( uriString == null || uriString.equals("") ) {
                Log.d(TAG, "# loadDocument no uriString ("+uriString+")");
                return;
            }
            if ( documentTreeUri == null ) {
                Log.d(TAG, "# loadDocument no documentTreeUri");
                return;
            }
            Log.d(TAG, "loadDocument("+uriString+")");
            // openUriString replaces this with the URI built from uriString, keeping document-file
            // mode. getChunkData then resolves that URI's path against documentTreeUri.
            getChunkDataUri = documentTreeUri;
            getChunkDataViaDocumentFile = true; // tells getChunkData to resolve the file via the document tree
            android.net.Uri uri = android.net.Uri.parse(uriString);
            // directLoad true skips the confirm dialog even when a document is loaded.
            openUriString(uri, true);
        }

        /**
         * Empty text shows nothing. duration is passed through unchanged, as Toast.LENGTH_SHORT or
         * LENGTH_LONG.
         */
        @JavascriptInterface
        public void toast(String text, int duration) {
            if ( text == null || text.equals("") ) {
                return;
            }
            Log.d(TAG, "toast '"+text+"'");
            Toast.makeText(activity, text, duration).show();
        }

        /**
         * Diagonal in inches is sqrt((w/xdpi)² + (h/ydpi)²). For example, 1080x2400 at 400 dpi on
         * both axes gives 2.7 and 6.0, so sqrt(7.29 + 36) ≈ 6.58.
         */
        @JavascriptInterface
        public float getScreenInches() {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y);
            if ( dbg )
                Log.d(TAG, "getScreenInches "+screenInches);
            return (float)screenInches;
        }

        @JavascriptInterface
        public int getPixForDp(float dp) {
            // Converts dp to pixels and rounds half up. For example, at density 2.75, 10 dp gives
            // 27.5 + 0.5, which truncates to 28.
            return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()) + 0.5f);
        }

        @JavascriptInterface
        public int getDpi() {
            // Returns the horizontal dpi truncated to an int; ydpi is only logged.
            DisplayMetrics metrics = android.content.res.Resources.getSystem().getDisplayMetrics();
            if ( dbg )
                Log.d(TAG, "getDpi xdpi="+metrics.xdpi+" ydpi="+metrics.ydpi);
            return (int)metrics.xdpi;
        }

        @JavascriptInterface
        public double getScreenBrightness() {
            if ( dbg )
                Log.d(TAG, "getScreenBrightness "+brightness);
            return brightness;
        }


        /**
         * true gives the window back to the system brightness through BRIGHTNESS_OVERRIDE_NONE.
         * false applies the stored brightness as the window override. The change is posted because
         * it touches the window.
         */
        @JavascriptInterface
        public void disableBrightnessControl(boolean mode) {
            if ( dbg )
                Log.d(TAG, "disableBrightnessControl "+mode);
            disableBrightnessControl = mode;

            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    if ( dbg )
                        Log.d(TAG, "setScreenBrightness "+brightness);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    if ( disableBrightnessControl )
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    else
                        lp.screenBrightness = (float)brightness;
                    getWindow().setAttributes(lp);
                }
            });
        }

        @JavascriptInterface
        public void setScreenBrightness(double brightness_) {
            if (disableBrightnessControl)
                return;
            // Clamped to [0.004, 1.0]. For example, -0.2 becomes 0.004 and 1.5 becomes 1.0. Only
            // this window's brightness changes; the system setting is left alone.
            if ( brightness_ < 0.004 )
                brightness_ = 0.004;
            if ( brightness_ > 1.0 )
                brightness_ = 1.0;
            brightness = brightness_;

            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    if ( dbg )
                        Log.d(TAG, "setScreenBrightness "+brightness);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = (float)brightness;
                    getWindow().setAttributes(lp);
                }
            });
        }

        /**
         * Opens or closes the gate that IntentReceiver checks before acting on a broadcast.
         */
        @JavascriptInterface
        public void setAcceptRemoteIntents(boolean flag) {
            if ( dbg )
                Log.d(TAG, "setAcceptRemoteIntents "+flag);
            acceptRemoteIntents = flag;
        }

        @JavascriptInterface
        public boolean getOrientation() {
            if ( dbg )
                Log.d(TAG, "getOrientation portrait="+inPortrait);
            return inPortrait;
        }

        /**
         * Forgets the tree both in the preferences and in memory. getDocumentTreeString then
         * returns "" and loadDocument refuses.
         */
        @JavascriptInterface
        public void resetDocumentTree() {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("documentTreeString", "");
            editor.apply();
            documentTreeUri = null;
        }
    }

    /**
     * Broadcast receiver that controls the running reader through the static fields. It acts only
     * while an activity exists and the page has allowed remote intents. The "msg" extra selects a
     * command: dbg=true or dbg=false switches logging in Android and the page, and page=back or
     * page=fw turns the page through touchLeft()/touchRight().
     */
    static public class IntentReceiver extends BroadcastReceiver {
        final static String TAG = "ProseIntentReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if ( activity == null ) {
                Log.d(TAG, "# no activity context");
                return;
            }
            // The gate is checked before any extra is read, so while it is closed, broadcasts do
            // nothing.
            if ( ! acceptRemoteIntents ) {
                Log.d(TAG, "acceptRemoteIntents is false");
                return;
            }
            Log.d(TAG, "activity context is set");

            // the command is passed in the "msg" extra
            try {
                // A missing "msg" extra gives null, so equals throws and the outer catch only logs
                // it.
                String val = intent.getStringExtra("msg");
                if ( val.equals("dbg=true") ) {
                    Log.d(TAG, "dbg set true");
                    dbg = true;
                    if ( myWebView == null ) {
                        Log.d(TAG, "# dbg=true myWebView==null" );
                    } else {
                        try {
                            // setDbg(true/false) keeps the page's flag in step with the Android
                            // one.
                            myWebView.evaluateJavascript("setDbg(" + dbg + ")", null);
                        } catch (Exception ex) {
                            Log.d(TAG, "# dbg=true evalJS ex=" + ex);
                        }
                    }
                } else if ( val.equals("dbg=false") ) {
                    Log.d(TAG, "dbg set false");
                    dbg = false;
                    if ( myWebView == null ) {
                        Log.d(TAG, "# dbg=false myWebView==null" );
                    } else {
                        try {
                            myWebView.evaluateJavascript("setDbg(" + dbg + ")", null);
                        } catch (Exception ex) {
                            Log.d(TAG, "# dbg=false evalJS ex=" + ex);
                        }
                    }
                } else if ( val.equals("page=back") ) {
                    if ( myWebView == null ) {
                        Log.d(TAG, "# page=back myWebView==null" );
                    } else {
                        try {
                            Log.d(TAG, "page=back -> js:touchLeft()" );
                            // Going back a page uses the same JS function as a tap on the left
                            // side.
                            myWebView.evaluateJavascript("touchLeft()", null);
                        } catch (Exception ex) {
                            Log.d(TAG, "# page=back evalJS ex=" + ex);
                        }
                    }
                } else if ( val.equals("page=fw") ) {
                    Log.d(TAG, "page=fw" );
                    if ( myWebView == null ) {
                        Log.d(TAG, "# page=fw myWebView==null" );
                    } else {
                        try {
                            Log.d(TAG, "page=fw -> js:touchRight()" );
                            myWebView.evaluateJavascript("touchRight()", null);
                        } catch (Exception ex) {
                            Log.d(TAG, "# page=fw evalJS ex=" + ex);
                        }
                    }
                } else {
                    Log.d(TAG, "# unknown cmd: " + val);
                }
            } catch (Exception ex) {
                Log.d(TAG, "ex:"+ex.toString());
            }
        }
    }
}
