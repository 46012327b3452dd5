/*
 * Prints results instead of asserting, so the run shows what the activity did with a launcher
 * start or with a given file.
 */
package timur.prose;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The README's start command: launches ProseActivity as the launcher does or, given -Dfile=PATH, as a
// file manager's "open with" does, and prints what the activity asked of its WebView.
@RunWith(RobolectricTestRunner.class)
public class ProseStart extends ProseTestBase {
    @Test
    public void start() {
        String file = System.getProperty("file", "");
        if ( file.equals("") ) {
            launch(launcherIntent());
        } else {
            // A relative path is resolved against the working directory first, since a file URI
            // needs an absolute path; the epub type is set as a file manager would.
            Uri uri = Uri.fromFile(new File(file).getAbsoluteFile());
            launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/epub+zip"));
        }
        System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("last JavaScript: " + lastJs());
    }
}
