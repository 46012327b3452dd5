/*
 * Plays the page's part and the system's part around the activity's document handling. Links are
 * either kept in the WebView or handed to other apps, and load errors become toasts. Documents
 * arrive from VIEW intents, from the file chooser or from the granted Documents tree. Their bytes
 * always reach the page the same way: the activity evaluates readLocalFile(name, ...) and the page
 * then pulls the data as Base64 chunks through getChunkData until it gets null. Each case depends
 * on launch having run first, because that fills controller, activity, webView and android.
 * Dialogs are driven by clicking their buttons, and results are fed back with receiveResult.
 */
package timur.prose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Links, opening documents, file chooser, Documents folder, text actions
@RunWith(RobolectricTestRunner.class)
public class ProseDocumentTest extends ProseTestBase {
    /**
     * Tree URI of the primary volume's Documents folder, with the colon encoded as %3A; it is the
     * only tree the activity accepts, and Download is refused.
     */
    static final Uri TREE = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments");

    /**
     * Writes size random bytes to file and returns them so they can be compared with what the page
     * pulls. Seeding Random with size gives the same contents for the same size. Parent folders
     * are created so that paths such as Documents/books work on a fresh storage directory.
     */
    static byte[] book(File file, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    /**
     * Pulls the way the page does: each getChunkData call returns one Base64 chunk, and null ends
     * the loop. The decoded bytes are appended in order, so the result equals the file only if
     * every chunk is handed out once and in sequence.
     */
    byte[] pullChunks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String chunk;
        while ( (chunk = android.getChunkData(null)) != null )
            out.writeBytes(Base64.decode(chunk, Base64.DEFAULT));
        return out.toByteArray();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call consumes one started
     * activity and yields null when none is queued.
     */
    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksStayOrGoToAnotherApp() {
        launch(launcherIntent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Paths on the reader's own host that belong to the page stay in the WebView: false means
        // the WebView loads them, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://prose-reader.example/prose/")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://prose-reader.example/favicon.ico")));
        assertNull(nextStarted());
        // True means the activity took the link itself: a foreign host is opened as a VIEW intent
        // carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/prose/")));
        assertEquals("https://other.example/prose/", nextStarted().getDataString());
        // Even on the reader's own host, the help pages under doc/ leave the WebView for another
        // app.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://prose-reader.example/prose/doc/help.html")));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:reader@prose-reader.example")));
        assertEquals("mailto:reader@prose-reader.example", nextStarted().getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent. The client still reports the link as handled and shows the error as
        // a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true); // no app takes the link
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: browserIntent"));
    }

    @Test
    public void loadErrorsShowAToast() {
        launch(launcherIntent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP and -1 is ERROR_UNKNOWN, and each has its own
        // wording. Other codes such as -8, ERROR_TIMEOUT, fall through to the generic text, which
        // carries the code and the URL.
        client.onReceivedError(webView, -2, "no dns", "https://x.example/");
        assertEquals("HOST LOOKUP err https://x.example/ no dns", ShadowToast.getTextOfLatestToast());
        client.onReceivedError(webView, -1, "what", "https://x.example/");
        assertEquals("Unknown error https://x.example/ what", ShadowToast.getTextOfLatestToast());
        client.onReceivedError(webView, -8, "timeout", "https://x.example/");
        assertEquals("Network error code=-8 url=https://x.example/", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void documentSentByAnotherAppIsReadWhole() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.epub");
        // 1024*1024+1000 bytes is just over 1 MiB, so the file cannot arrive in a single chunk of
        // up to a MiB and pullChunks must loop.
        byte[] data = book(file, 1024 * 1024 + 1000);
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        // A document handed over by another app loads the page with &norecents appended to the
        // usual URL.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("&norecents"));
        assertTrue(lastJs().startsWith("readLocalFile("));
        assertTrue(lastJs().contains("big.epub"));
        assertArrayEquals(data, pullChunks());
        assertEquals(Uri.fromFile(file).toString(), android.getLastUri());
        // The start document's path is given out once; a second call returns an empty string, so a
        // page reload does not open the document again.
        assertEquals(file.getPath(), android.onStartUrl()); // the page asks once for the start document
        assertEquals("", android.onStartUrl());
        idle();

        // a text is loaded: the next document asks first
        android.setTextLen(data.length);
        File second = new File(activity.getCacheDir(), "second.epub");
        byte[] data2 = book(second, 2000);
        // newIntent delivers the intent to the running activity, as a second "open with" would,
        // without creating a new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(second)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Load file?"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(lastJs().contains("second.epub"));
        assertArrayEquals(data2, pullChunks());
    }

    @Test
    public void documentNameRules() throws Exception {
        launch(launcherIntent());
        // The document id decodes to primary:Documents/books/it's.epub. The name handed to the
        // page is the path below Documents, books/it's.epub, with "/" written as "\/" and the
        // apostrophe as &apos;. Only the call is checked here; no provider serves the bytes.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
            "content://com.android.externalstorage.documents/document/primary%3ADocuments%2Fbooks%2Fit's.epub")));
        idle();
        assertTrue(lastJs().startsWith("readLocalFile(\"books\\/it&apos;s.epub\","));

        // a sub-book path behind ".epub" is cut: the book itself is read
        File file = new File(activity.getCacheDir(), "sub.epub");
        byte[] data = book(file, 3000);
        // The URI ends in sub.epub/OEBPS/ch1.html; everything after ".epub" is dropped, so
        // sub.epub is opened and its exact bytes reach the page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.fromFile(file) + "/OEBPS/ch1.html")));
        idle();
        assertTrue(lastJs().contains("sub.epub\","));
        assertArrayEquals(data, pullChunks());
    }

    @Test
    public void fileChooserHandsFilesToThePage() {
        launch(launcherIntent());
        // One-element array so that the lambda can record the last value the callback received.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        Uri one = Uri.parse("content://files/one.epub");
        Uri two = Uri.parse("content://files/two.epub");

        // True tells the WebView that the activity will answer the callback. The chooser wraps an
        // intent for the epub MIME type.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("application/epub+zip", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A single result URI in the intent's data becomes a one-element array and is also
        // remembered as the picker path.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, received[0]);
        assertEquals(one.toString(), android.getFilePickerPath());

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // Several picked files arrive as ClipData, and every item is passed on in order.
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{one, two}, received[0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // received[0] held two URIs before, so null here shows that a cancel still calls the
        // callback, which WebView needs before it can show another chooser.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    /**
     * Asks through the page for tree access, checks that this starts ACTION_OPEN_DOCUMENT_TREE,
     * and answers with the given tree as the user's pick. It needs a prior launch.
     */
    void grant(Uri tree) {
        android.enableDocumentTreeUri();
        Intent request = nextStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
    }

    @Test
    public void onlyTheDocumentsFolderIsGranted() throws Exception {
        launch(launcherIntent());
        // Starts without a grant; as checked further down, reset leaves the tree string empty.
        android.resetDocumentTree();
        // A tree other than Documents is refused with a dialog, and nothing is stored.
        grant(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
            .startsWith("Access to Documents folder has failed"));
        assertEquals("", android.getDocumentTreeString());

        // An accepted tree tells the page disableRecentsButton(), takes a persistable permission
        // and stores the tree string under documentTreeString.
        grant(TREE);
        assertEquals("disableRecentsButton()", lastJs());
        assertEquals(TREE.toString(), android.getDocumentTreeString());
        assertEquals(TREE, android.getDocumentTreeUri());
        assertTrue(android.getDocumentTreeSupported());
        assertEquals(TREE, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(TREE.toString(), prefs().getString("documentTreeString", ""));

        // restored at the next start from what was stored
        android.resetDocumentTree();
        assertEquals("", android.getDocumentTreeString());
        // commit writes synchronously, so the value is stored before the next launch reads it
        // back.
        prefs().edit().putString("documentTreeString", TREE.toString()).commit();
        launch(launcherIntent());
        assertEquals(TREE.toString(), android.getDocumentTreeString());
    }

    @Test
    public void bookIsLoadedFromTheDocumentsFolder() throws Exception {
        // Registers the provider under the system's external-storage authority so that the
        // document and tree URIs resolve inside Robolectric.
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class, ExternalStorageDocumentsProvider.AUTHORITY);
        byte[] data = book(new File(Environment.getExternalStorageDirectory(), "Documents/books/big.epub"), 1200 * 1000);
        launch(launcherIntent());
        android.resetDocumentTree();
        String document = "content://com.android.externalstorage.documents/document/primary%3ADocuments%2Fbooks%2Fbig.epub";
        // Without a granted tree, and with an empty document, loadDocument starts nothing; the
        // last script is still the onResume() from launch.
        android.loadDocument(document); // no granted tree: nothing happens
        android.loadDocument("");
        idle();
        assertEquals("onResume()", lastJs());

        grant(TREE);
        // With the tree granted the same URI is read through the provider, and the name is again
        // the path below Documents.
        android.loadDocument(document);
        idle();
        assertTrue(lastJs().startsWith("readLocalFile(\"books\\/big.epub\","));
        assertArrayEquals(data, pullChunks());
    }

    /**
     * Runs whatever opens the text-action list, picks item, confirms with the positive button and
     * idles so that the started intent or script is in place.
     */
    void actOn(Runnable source, int item) {
        source.run();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void selectedOrSharedTextActions() {
        launch(launcherIntent());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "word\nplay");
        // Text shared by another app with ACTION_SEND and text selected in the page lead to the
        // same list of actions, so both sources go through the same checks.
        Runnable[] sources = { () -> controller.newIntent(send), () -> android.useSelectedString("word\nplay") };
        for (Runnable source : sources) {
            // An empty language makes the encyclopedia search fall back to its English site. After
            // setLang("de") the later actions use de, such as the translation from de to en.
            android.setLang("");
            actOn(source, 0);
            // The newline in "word\nplay" becomes a space, which is encoded as %20 in the URLs and
            // kept as a plain space in bookmarkThis.
            assertEquals("https://en.wikipedia.org/wiki/Special:Search?search=word%20play", nextStarted().getDataString());
            android.setLang("de");
            actOn(source, 0);
            assertEquals("https://de.wikipedia.org/wiki/Special:Search?search=word%20play", nextStarted().getDataString());
            actOn(source, 1);
            assertEquals("https://duckduckgo.com/html/?q=word%20play", nextStarted().getDataString());
            actOn(source, 2);
            assertEquals("https://www.deepl.com/en/translator#de/en/word%20play", nextStarted().getDataString());
            actOn(source, 3);
            assertEquals("bookmarkThis(\"word play\")", lastJs());
        }
    }
}
