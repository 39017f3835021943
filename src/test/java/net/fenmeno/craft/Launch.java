/*
 * Starts MainActivity under Robolectric with a plain main intent or, when the share system
 * property names a file, a send intent carrying that file. It then waits for the activity to
 * evaluate JavaScript and prints the loaded URL and the last script. Subclasses reuse launch,
 * resolved and awaitSent, calling launch first so that app and web are set before awaitSent reads
 * them.
 */
package net.fenmeno.craft;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.URLConnection;
import java.time.Duration;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The start: runs Craft, sharing the file -Dshare names, as the README shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    MainActivity app;
    ShadowWebView web;

    @Test public void start() throws Exception {
        String share = System.getProperty("share");
        // The MIME type is guessed from the file name, so notes.txt gives text/plain, and an
        // unknown extension falls back to application/octet-stream.
        launch(share == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_SEND)
            .setType(Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(share), "application/octet-stream")).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share))));
        awaitSent();
        System.out.println("loaded: " + web.getLastLoadedUrl() + "\nsent: " + web.getLastEvaluatedJavascript());
    }

    void launch(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, resolved(intent)).setup().get();
        web = shadowOf(app.getBridge().getWebView());
    }

    static Intent resolved(Intent intent) {
        // Fails unless the package manager routes this intent to MainActivity, so a test never
        // launches an intent that the manifest would not deliver.
        assertEquals(MainActivity.class.getName(), getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    /** Runs the app up to 30 s until it sends new JavaScript; false if it sends none. */
    boolean awaitSent() throws InterruptedException {
        // Compares callback identity, since each evaluateJavascript call with a callback replaces
        // it; an unchanged reference means nothing new was sent.
        Object before = web.getLastEvaluatedJavascriptCallback();
        for (int i = 0; i < 300 && web.getLastEvaluatedJavascriptCallback() == before; i++) {
            Thread.sleep(10);
            // Each pass advances the main looper's clock by 100 ms, so the 300 passes give the app
            // 30 s of looper time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return web.getLastEvaluatedJavascriptCallback() != before;
    }
}
