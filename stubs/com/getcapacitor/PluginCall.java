// Stand-in for Capacitor's PluginCall.
package com.getcapacitor;

public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;

    PluginCall(Bridge bridge, String callbackId) {
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    public void resolve(JSObject data) {
        String js = "window.Capacitor.fromNative(" + new JSObject().put("callbackId", callbackId).put("success", Boolean.TRUE).put("data", data) + ")";
        // Evaluates script directly; Capacitor routes results through MessageHandler.
        bridge.activity.runOnUiThread(() -> bridge.getWebView().evaluateJavascript(js, null));
    }
}
