// Stand-in for Capacitor's Bridge: postMessage({pluginId, methodName, callbackId}) calls a plugin.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Bridge {
    final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        activity.setContentView(webView);
        webView.loadUrl("https://localhost/");
        try {
            for (Class<? extends Plugin> c : pluginClasses) {
                Plugin plugin = c.getConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public WebView getWebView() { return webView; }

    /**
     * Here the bridge itself is the androidBridge interface and runs the plugin method
     * synchronously on the calling thread; Capacitor uses a separate message handler and a plugin
     * thread.
     */
    @JavascriptInterface public void postMessage(String message) {
        try {
            JSONObject m = new JSONObject(message);
            Plugin plugin = plugins.get(m.getString("pluginId"));
            Method method = plugin.getClass().getMethod(m.getString("methodName"), PluginCall.class);
            if (method.isAnnotationPresent(PluginMethod.class)) method.invoke(plugin, new PluginCall(this, m.getString("callbackId")));
        } catch (Exception e) {
            throw new IllegalArgumentException(message, e);
        }
    }
}
