/*
 * Stand-in for Capacitor's runtime (com.getcapacitor): makes the WebView, with JavaScript on, and
 * loads the bundled web page from assets/public.
 */
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    public Bridge(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    public WebView getWebView() {
        return webView;
    }
}
