// Stand-in for Capacitor's Plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Bridge bridge;

    public void load() {}

    public Context getContext() { return bridge.activity; }
}
