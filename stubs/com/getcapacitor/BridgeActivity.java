// Stand-in for Capacitor's BridgeActivity.
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ComponentActivity, where Capacitor's BridgeActivity extends AppCompatActivity.
 */
public class BridgeActivity extends ComponentActivity {
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) { plugins.add(plugin); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, plugins);
    }

    public Bridge getBridge() { return bridge; }
}
