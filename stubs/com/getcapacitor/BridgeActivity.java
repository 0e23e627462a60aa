/*
 * Stand-in for Capacitor's runtime (com.getcapacitor): creates the Bridge and shows its WebView.
 */
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public class BridgeActivity extends ComponentActivity {
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
