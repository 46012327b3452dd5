/*
 * Starts ProseActivity the way the launcher does and checks what the first start leaves behind:
 * the reader page loaded with the version name as its av parameter, JavaScript switched on, the
 * "Android" bridge object registered and the same version stored under lastversion. The second
 * case calls the WebView client's shouldInterceptRequest directly, with requests shaped as the
 * WebView would hand them over. It expects the page and the favicon to be answered from the app's
 * assets with a fitting MIME type. Unknown or unmatched paths come back as null, which leaves the
 * WebView to load them itself.
 */
package timur.prose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Launch, and the page served from the assets
@RunWith(RobolectricTestRunner.class)
public class ProseActivityStartTest extends ProseTestBase {

    @Test
    public void launcherStartLoadsTheReaderPage() throws Exception {
        launch(launcherIntent());
        assertEquals("https://prose-reader.example/prose/?av=1.5.3", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(android);
        assertEquals("1.5.3", prefs().getString("lastversion", ""));
    }

    @Test
    public void assetsAreServedWithTheirMimeType() throws Exception {
        launch(launcherIntent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(webView, request("https://prose-reader.example/prose/?av=1.5.3"));
        assertEquals("text/html", page.getMimeType());
        try (InputStream in = page.getData()) {
            // The body is recognised as the reader page by a function that the page defines, not
            // by comparing the whole file.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("function readLocalFile("));
        }
        assertEquals("image/x-icon", client.shouldInterceptRequest(webView, request("https://prose-reader.example/favicon.ico")).getMimeType());
        assertNull(client.shouldInterceptRequest(webView, request("https://prose-reader.example/prose/missing.js")));
        // Without the trailing slash the path is not mapped to the page, unlike "/prose/?av=..."
        // above.
        assertNull(client.shouldInterceptRequest(webView, request("https://prose-reader.example/prose")));
        assertNull(client.shouldInterceptRequest(webView, request("https://prose-reader.example/system/fonts/Missing.ttf")));
    }
}
