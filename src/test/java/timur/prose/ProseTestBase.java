/*
 * Shared setup for the activity cases. start builds ProseActivity through Robolectric with the
 * given intent and finds its WebView. launch also idles and takes the "Android" bridge object, so
 * every bridge call has to follow a launch. The helpers supply the launcher intent, WebView-shaped
 * requests, one-second looper runs, the activity's static preferences and the last script the
 * WebView evaluated.
 */
package timur.prose;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// Launches ProseActivity as the system does and plays the page's part through its "Android" object.
abstract class ProseTestBase {
    ActivityController<ProseActivity> controller;
    ProseActivity activity;
    WebView webView;
    /**
     * Set only by launch; after start alone it is still null or still refers to the previous
     * launch.
     */
    ProseActivity.ProseJSInterface android;

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    void start(Intent intent) {
        // setup() runs create, start, resume and visible, so the WebView and its clients exist
        // when this returns.
        controller = Robolectric.buildActivity(ProseActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    // as start, then runs the main looper past the delayed render()
    void launch(Intent intent) {
        start(intent);
        idle();
        android = (ProseActivity.ProseJSInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    // a request as the WebView hands it to its client
    static WebResourceRequest request(String url) {
        // A plain main-frame GET with no redirect, no gesture and no headers; only the URL differs
        // between requests.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static void idle() {
        // Runs every main-looper task that falls due within the next second of simulated time,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // the activity keeps the preferences of the run's first launch in a static field
    static SharedPreferences prefs() throws Exception {
        // Reads the private static field by reflection. It holds something only after an activity
        // has been created in this run.
        java.lang.reflect.Field field = ProseActivity.class.getDeclaredField("prefs");
        field.setAccessible(true);
        return (SharedPreferences) field.get(null);
    }

    String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
