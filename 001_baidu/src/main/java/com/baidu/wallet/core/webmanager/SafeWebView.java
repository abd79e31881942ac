package com.baidu.wallet.core.webmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView without the known risky JavaScript bridges ("searchBoxJavaBridge_", "accessibility",
 * "accessibilityTraversal"); the clients remove them again when a page starts or progresses.
 */
public class SafeWebView extends WebView {

    public SafeWebView(Context context) {
        super(context);
        removeRiskyInterfaces(this);
    }

    public SafeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        removeRiskyInterfaces(this);
    }

    static void removeRiskyInterfaces(WebView view) {
        view.removeJavascriptInterface("searchBoxJavaBridge_");
        view.removeJavascriptInterface("accessibility");
        view.removeJavascriptInterface("accessibilityTraversal");
    }

    /** Cancels SSL errors by default and lets the view load every url. */
    public static class SafeWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            removeRiskyInterfaces(view);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }

    /** Removes the bridges again as the page progresses. */
    public static class SafeChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            removeRiskyInterfaces(view);
            super.onProgressChanged(view, newProgress);
        }
    }
}
