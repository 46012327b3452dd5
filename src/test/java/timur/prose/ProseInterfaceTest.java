/*
 * Drives the activity's services for the page through the "Android" object and checks what reaches
 * the window, the files and the page. It covers the compressed book cache under pr-cache,
 * system-bar hiding that waits for the insets the system reports, window brightness clamping, and
 * display facts. It also covers the back key, which closes subviews, asks or leaves depending on
 * the page's state; the pause and resume calls into the page; cache clearing; the volume-down
 * reload at start; and commands broadcast to IntentReceiver. Some state outlives a launch within
 * the run, so the cases that change debug or remote acceptance set it back at their end.
 */
package timur.prose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// Book cache, full screen, brightness, page facts, back key, lifecycle, remote control
@RunWith(RobolectricTestRunner.class)
public class ProseInterfaceTest extends ProseTestBase {

    @Test
    public void bookCacheStoresLoadsAndDeletes() {
        launch(launcherIntent());
        File folder = new File(activity.getFilesDir(), "pr-cache");
        // With no pr-cache folder yet, loading gives an empty string rather than an error.
        assertEquals("", android.loadCachedFile("book")); // no cache folder yet
        // 15 characters times 2000 gives 30,000 characters, several of them non-ASCII and so more
        // than one byte in UTF-8.
        String text = "Ünïcödé prose. ".repeat(2000); // many read blocks
        // 0 means the store succeeded. The repeated text compresses well, so book.mz ends up
        // smaller than the text's length.
        assertEquals(0, android.storeCachedFile("book", text));
        assertTrue(new File(folder, "book.mz").length() < text.length());
        assertEquals(text, android.loadCachedFile("book"));
        assertEquals("", android.loadCachedFile("other"));

        android.storeCachedFile("book-0", "chunk 0");
        android.storeCachedFile("book-39", "chunk 39");
        android.storeCachedFile("keep", "other book");
        // Deleting "book" also removes the chunk files named book-N (book-39 is gone), while an
        // unrelated name such as keep survives.
        android.deleteCachedFile("book");
        assertEquals("", android.loadCachedFile("book"));
        assertEquals("", android.loadCachedFile("book-39"));
        assertEquals("other book", android.loadCachedFile("keep"));
        // Deleting everything returns 0 and removes the pr-cache folder itself, not only its
        // files.
        assertEquals(0, android.deleteAllCachedFiles());
        assertFalse(folder.exists());
    }

    /**
     * The mask of inset types that the window currently asks to show, read from its
     * WindowInsetsController.
     */
    static int requestedVisible(View decorView) {
        return decorView.getWindowInsetsController().getRequestedVisibleTypes();
    }

    @Test
    public void fullscreenHidesAndShowsTheSystemBars() {
        launch(launcherIntent());
        View decorView = activity.getWindow().getDecorView();
        int navBars = WindowInsets.Type.navigationBars();
        // Mode 1 asks the window to hide the bars at once, so the navigation bars drop out of the
        // requested mask after idle.
        assertTrue(android.fullscreen(1));
        idle();
        assertEquals(0, requestedVisible(decorView) & navBars);
        assertFalse(android.fullscreen(0)); // the system has not reported hidden bars yet: nothing to leave

        // what the system sends once the bars are hidden
        decorView.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setVisible(WindowInsets.Type.systemBars(), false).build());
        assertTrue(android.fullscreen(1));
        assertTrue(android.fullscreen(2));
        // After that report, modes 1 and 2 return true, and 0 returns false yet requests the
        // navigation bars back.
        assertFalse(android.fullscreen(0));
        idle();
        assertEquals(navBars, requestedVisible(decorView) & navBars);
    }

    @Test
    public void screenBrightnessIsClampedOrLeftToTheSystem() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        launch(launcherIntent());
        // A system brightness of 51 on the 0 to 255 scale reads as 51/255 = 0.2.
        assertEquals(0.2, android.getScreenBrightness(), 0.0001);
        // 3.0 is clamped down to the window maximum of 1.0, and 0.0 is raised to 0.004 rather than
        // to 0, which would dim the screen fully.
        android.setScreenBrightness(3.0);
        idle();
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        android.setScreenBrightness(0.0);
        idle();
        assertEquals(0.004f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);

        android.disableBrightnessControl(true);
        android.setScreenBrightness(0.5);
        idle();
        // -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE: while control is disabled the
        // system's brightness applies and the 0.5 asked for is not used.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        android.disableBrightnessControl(false);
        idle();
        // Enabling control again restores the last value set while enabled, 0.004, not the 0.5
        // asked for while disabled.
        assertEquals(0.004f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
    }

    @Test
    public void factsForThePage() {
        launch(launcherIntent());
        assertTrue(android.getScreenInches() > 0);
        // Robolectric's default density is 1.0, so 10 dp maps to 10 pixels.
        assertEquals(10, android.getPixForDp(10));
        assertEquals((int) activity.getResources().getDisplayMetrics().xdpi, android.getDpi());
        assertEquals("1.5.3", android.getVersionName());
        // True in Robolectric's default portrait configuration; after the +land qualifier and a
        // configuration change it turns false.
        assertTrue(android.getOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertFalse(android.getOrientation());

        android.toast("hello", Toast.LENGTH_SHORT);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // An empty message shows no toast, so only "hello" has been shown.
        android.toast("", Toast.LENGTH_SHORT);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Sends the full down and up pair, as a hardware key does, then idles so that posted work such
     * as the dialog runs.
     */
    void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void backKeyClosesSubviewAsksOrLeaves() {
        launch(launcherIntent());
        // With subviews open, back is passed to the page as closeTopSubview(-1) instead of
        // leaving.
        android.subviewVisible(2);
        pressBack();
        assertEquals("closeTopSubview(-1)", lastJs());
        android.subviewVisible(0);
        // No subview and a loaded text: back asks before exiting. The negative button keeps the
        // activity and tells the page onResume().
        android.setTextLen(100);
        pressBack();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit ProseReader?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("onResume()", lastJs());
        assertFalse(activity.isFinishing());

        android.subviewVisible(1);
        pressBack();
        android.subviewVisible(0);
        pressBack();
        // Cancelling the dialog, without choosing either button, also resumes the page.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("onResume()", lastJs());
        pressBack();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        launch(launcherIntent());
        // With no text loaded, back finishes at once and shows no dialog.
        android.setTextLen(0);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesThePageAndCachesAreCleared() throws Exception {
        launch(launcherIntent());
        controller.pause();
        // Pausing the activity calls transitionStop() in the page, and resuming calls onResume().
        assertEquals("transitionStop()", lastJs());
        controller.resume();
        assertEquals("onResume()", lastJs());

        File wasm = new File(activity.getCacheDir(), "prose.wasm");
        assertTrue(wasm.createNewFile());
        // Clears the WebView's cache and also deletes prose.wasm from the app's cache folder.
        android.clearCache();
        idle();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertFalse(wasm.exists());

        controller.pause().stop().destroy();
        // After destroy the WebView is detached from its parent, and fullscreen no longer does
        // anything.
        assertNull(webView.getParent());
        assertFalse(android.fullscreen(1));
    }

    @Test
    public void volumeDownHeldAtStartReloadsWithClearedCache() throws Exception {
        File wasm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "prose.wasm");
        assertTrue(wasm.createNewFile());
        // start alone leaves the delayed render pending, and 100 ms of looper time keeps it
        // pending, so the key arrives while the start is still on.
        start(launcherIntent());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // held while the start is still on
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        // The reload adds &rl to the usual URL, announces the clearing with a toast and clears the
        // same caches as clearCache.
        assertEquals("https://prose-reader.example/prose/?av=1.5.3&rl", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Clearing Webview cache", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertFalse(wasm.exists());
        ((ProseActivity.ProseJSInterface) shadowOf(webView).getJavascriptInterface("Android")).setDbg(false);
    }

    /**
     * Sends an explicit broadcast to IntentReceiver with the command in the msg extra, then idles
     * so the page call it posts runs.
     */
    void broadcast(String msg) {
        activity.sendBroadcast(new Intent().setComponent(new ComponentName(activity, ProseActivity.IntentReceiver.class))
            .putExtra("msg", msg));
        idle();
    }

    @Test
    public void remoteCommandsOnlyOnceAccepted() {
        launch(launcherIntent());
        android.setAcceptRemoteIntents(false);
        // While remote intents are refused, a command reaches nothing and the last script stays
        // onResume().
        broadcast("page=fw");
        assertEquals("onResume()", lastJs());

        android.setAcceptRemoteIntents(true);
        broadcast("page=fw");
        assertEquals("touchRight()", lastJs());
        broadcast("page=back");
        assertEquals("touchLeft()", lastJs());
        broadcast("dbg=true");
        assertEquals("setDbg(true)", lastJs());
        // An unknown command is ignored and leaves the last script unchanged.
        broadcast("unknown");
        assertEquals("setDbg(true)", lastJs());
        launch(launcherIntent());
        // The debug state set by broadcast survives a relaunch: the page is loaded with &dbg.
        assertEquals("https://prose-reader.example/prose/?av=1.5.3&dbg", shadowOf(webView).getLastLoadedUrl());
        broadcast("dbg=false");
        assertEquals("setDbg(false)", lastJs());
        // Sets remote acceptance back so that it does not carry into later cases.
        android.setAcceptRemoteIntents(false);
    }
}
