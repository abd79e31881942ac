package com.baidu.wallet.passport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

import com.baidu.sapi2.SapiWebView;

/**
 * Prepares the login web view before PassLoginActivity sets its listeners: the account SDK is
 * configured with a host-supplied view layout, so the host sets the view up.
 */
class LoginWebViewSetup {
    private LoginWebViewSetup() {
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    static void setUp(Activity activity, SapiWebView webView) {
        if (webView == null) {
            return;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Remove a potential security hazard
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }
}
