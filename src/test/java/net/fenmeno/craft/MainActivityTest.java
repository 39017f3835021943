/*
 * Drives MainActivity through Launch's helpers to check the crash plugin, how shared and opened
 * files are copied and announced, the back key and a test export extra. Most checks follow one
 * handshake: the app evaluates a script with a callback, the test answers through next with a JSON
 * string such as "wait" or "ok", and the script that follows, or its absence, shows how the app
 * reacted.
 */
package net.fenmeno.craft;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;

public class MainActivityTest extends Launch {
    /**
     * Waits for a script with a new callback, answers it and returns the last evaluated script;
     * null means nothing new arrived within awaitSent's limit.
     */
    private String next(String answer) throws InterruptedException {
        if (!awaitSent()) return null;
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        return web.getLastEvaluatedJavascript();
    }

    /** The start, with CrashPlugin loaded. */
    @Override @Test public void start() throws Exception {
        // Installed before launch so that CrashPlugin.load captures it as the earlier handler; the
        // array slot lets the lambda record what was handed on.
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("https://localhost/", web.getLastLoadedUrl());
        Thread crash = new Thread(() -> { throw new IllegalStateException("boom"); });
        crash.start();
        crash.join();
        assertEquals("boom", handedOn[0].getMessage());
        // Posting this JSON through androidBridge calls CrashPlugin.lastCrash, whose result is the
        // last evaluated script.
        Bridge bridge = (Bridge) web.getJavascriptInterface("androidBridge");
        String call = "{pluginId:'Crash',methodName:'lastCrash',callbackId:'7'}";
        bridge.postMessage(call);
        assertTrue(web.getLastEvaluatedJavascript().contains("IllegalStateException: boom"));
        // The first call deleted the file, so this result holds no report.
        bridge.postMessage(call);
        assertFalse(web.getLastEvaluatedJavascript().contains("report"));
    }

    @Test public void sharedAndOpenedFilesAreCopiedUnderSafeNamesAndSentOnce() throws Exception {
        Uri uri = Uri.parse("content://t/7");
        shadowOf(getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream("hi".getBytes()));
        shadowOf(getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            // The assertion below expects the slash, quote and angle brackets to become
            // underscores, giving .._it_s _b_, while the space stays.
            @Override public String getString(int column) { return "../it's <b>"; }
            @Override public void close() {}
        });
        launch(new Intent(Intent.ACTION_SEND).setType("text/x").putExtra(Intent.EXTRA_STREAM, uri));
        // Answering wait makes the app send the same event again, as the equality below shows;
        // after ok nothing more arrives.
        String js = next("\"wait\"");
        File copy = new File(app.getCacheDir(), "shared").listFiles()[0];
        assertEquals("hi", Files.readString(copy.toPath()));
        assertTrue(js.contains("'craft:shared-file',{detail:{path:'" + copy + "',name:'.._it_s _b_',type:'text/x'}}"));
        assertEquals(js, next("\"ok\""));
        assertNull(next(""));
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/y");
        app.onNewIntent(resolved(open));
        assertTrue(next("\"ok\"").contains("type:'text/y'"));
        // Repeating the same intent and a send with no stream must both send nothing, as the final
        // null checks.
        app.onNewIntent(open);
        app.onNewIntent(new Intent(Intent.ACTION_SEND));
        assertNull(next(""));
    }

    @Test public void backKeyKeepsAppOnlyWhenWebAppSaysYes() {
        launch(new Intent(Intent.ACTION_MAIN));
        // The answer to the script's callback decides: yes keeps the task in front, no moves it to
        // the back.
        app.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"yes\"");
        assertFalse(shadowOf(app).isTaskMovedToBack());
        app.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        assertTrue(shadowOf(app).isTaskMovedToBack());
    }

    @Test public void testExportRunsOnceWebAppIsReady() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("craft_test_export", true));
        String js = next("\"wait\"");
        assertTrue(js.contains("window.craftTestExport()"));
        assertEquals(js, next("\"ok\""));
        assertNull(next(""));
        // The extra must be gone from the activity's intent once the export has been sent.
        assertFalse(app.getIntent().hasExtra("craft_test_export"));
    }
}
