/*
 * Hosts a Capacitor web app and passes Android intents into its page. Both onCreate and
 * onNewIntent hand the intent to handle, which either starts the test export or copies a shared or
 * viewed content URI into the cache directory on a background thread and then calls deliver.
 * testExport and deliver use the main-thread handler to re-run JavaScript in the web view until
 * the page reports ready, giving up after 61 tries. The back button asks the page's window.appBack
 * whether it handled the press, and otherwise sends the task to the background.
 */
package net.fenmeno.craft;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.fenmeno.crash.CrashPlugin;

public class MainActivity extends BridgeActivity {
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because the bridge is built there.
        registerPlugin(CrashPlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                WebView wv = getBridge() == null ? null : getBridge().getWebView();
                if (wv == null) { moveTaskToBack(true); return; }
                wv.evaluateJavascript("(function(){try{return window.appBack?String(window.appBack()):'no'}catch(e){return 'no'}})()", r -> {
                    // evaluateJavascript returns the value JSON-encoded (for example "\"yes\""),
                    // so the check uses contains rather than equals.
                    if (r == null || !r.contains("yes")) moveTaskToBack(true);
                });
            }
        });
        handle(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handle(intent); }

    private void handle(Intent intent) {
        if (intent == null) return;
        // Test hook: asks the web app to run its test export
        if (intent.getBooleanExtra("craft_test_export", false)) {
            // Removing the flag means a later pass over this same Intent object does not start the
            // export again.
            intent.removeExtra("craft_test_export");
            testExport(0);
            return;
        }
        Uri uri = null;
        if (Intent.ACTION_SEND.equals(intent.getAction())) uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        else if (Intent.ACTION_VIEW.equals(intent.getAction())) uri = intent.getData();
        if (uri == null) return;
        final Uri u = uri;
        final String mime = intent.getType() != null ? intent.getType() : getContentResolver().getType(u);
        // Clearing the action makes a later handle call on this Intent return before it reaches
        // the copy step.
        intent.setAction(null);
        // Copy the shared content into the cache dir, then hand the local path to the web app
        new Thread(() -> {
            try {
                String name = displayName(u);
                if (name == null || name.isEmpty()) name = "shared";
                // Any character outside the allowed set becomes an underscore, so "a/b:c.png"
                // turns into "a_b_c.png".
                name = name.replaceAll("[^A-Za-z0-9._ ()-]", "_");
                File dir = new File(getCacheDir(), "shared");
                dir.mkdirs();
                // The timestamp prefix keeps two shares with the same name from overwriting each
                // other.
                File dest = new File(dir, System.currentTimeMillis() + "-" + name);
                try (InputStream in = getContentResolver().openInputStream(u); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                // A null MIME type is sent as an empty string, so quote always gets a non-null
                // value.
                deliver(dest.getAbsolutePath(), name, mime == null ? "" : mime, 0);
            } catch (Exception e) {
                Log.w("Craft", "shared file failed", e);
            }
        }).start();
    }

    private String displayName(Uri u) {
        try (Cursor c = getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {}
        String p = u.getLastPathSegment();
        // This runs when the provider query fails or returns no row, and it keeps only the text
        // after the last slash; "primary:Docs/a.txt" gives "a.txt".
        return p == null ? null : p.substring(p.lastIndexOf('/') + 1);
    }

    private static String quote(String s) {
        // Wraps the value in a single-quoted JavaScript literal. Backslashes become slashes, and
        // quotes and newlines are dropped so the literal cannot close early; "it's" becomes 'its'.
        return "'" + s.replace("\\", "/").replace("'", "").replace("\n", "") + "'";
    }

    private void testExport(int attempt) {
        // Tries 0 through 60 run about one second apart.
        if (attempt > 60) return;
        ui.postDelayed(() -> {
            if (getBridge() == null || getBridge().getWebView() == null) { testExport(attempt + 1); return; }
            getBridge().getWebView().evaluateJavascript("(function(){if(!window.craftReady||!window.craftTestExport)return 'wait';window.craftTestExport();return 'ok';})()", r -> {
                if (r == null || !r.contains("ok")) testExport(attempt + 1);
            });
        }, 1000);
    }

    private void deliver(String path, String name, String mime, int attempt) {
        if (attempt > 60) return;
        // The first try waits 300 ms and each retry waits 500 ms.
        ui.postDelayed(() -> {
            if (getBridge() == null || getBridge().getWebView() == null) { deliver(path, name, mime, attempt + 1); return; }
            // The __craftShared marker makes the event fire only once for a path, even if this
            // script runs again.
            String js = "(function(){if(!window.craftReady)return 'wait';"
                + "if(window.__craftShared!==" + quote(path) + "){window.__craftShared=" + quote(path)
                + ";window.dispatchEvent(new CustomEvent('craft:shared-file',{detail:{path:" + quote(path)
                + ",name:" + quote(name) + ",type:" + quote(mime) + "}}));}return 'ok';})()";
            getBridge().getWebView().evaluateJavascript(js, r -> {
                if (r == null || !r.contains("ok")) deliver(path, name, mime, attempt + 1);
            });
        }, attempt == 0 ? 300 : 500);
    }
}
