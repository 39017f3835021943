/*
 * Saves the stack trace of any uncaught exception to crash.txt in the app's files directory and
 * lets the web app read it back once. load installs a default handler that writes the file before
 * handing the exception on, and lastCrash returns the file's text under report and then deletes
 * it.
 */
package net.fenmeno.crash;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

/** Records a crash of the app and hands its report to the web app once. */
@CapacitorPlugin(name = "Crash")
public class CrashPlugin extends Plugin {
    @Override public void load() {
        File file = file();
        // Captured before replacing it, so each crash is still passed on to whatever handler was
        // installed before this plugin loaded.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // PrintWriter truncates any earlier report, so only the newest crash is kept.
            try (PrintWriter out = new PrintWriter(file)) {
                e.printStackTrace(out);
            } catch (IOException ignored) {}
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    @PluginMethod public void lastCrash(PluginCall call) {
        JSObject result = new JSObject();
        File file = file();
        try {
            result.put("report", new String(Files.readAllBytes(file.toPath())));
            file.delete();
        } catch (IOException noCrash) {}
        call.resolve(result);
    }

    private File file() { return new File(getContext().getFilesDir(), "crash.txt"); }
}
