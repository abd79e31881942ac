/*
 * Reads jump_url and closes if it is missing. It then adds query parts with buildUrl and sets the
 * title from the extras. If no title is given, mFixedTitle stays false and the title of each
 * finished page replaces it. Links are routed through handleLink, and back steps through the web
 * history before it leaves the screen.
 */
package com.baidu.paysdk.ui;

import java.util.Locale;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.paysdk.lightapp.LightappSessionHelper;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.webmanager.SafeWebView;

/**
 * Shows a wallet web page (extra jump_url) under a title bar. Title: extra webview_title (string
 * resource name), else webview_title_string, else the page title. bank_type, extra_param and
 * channel_discount_params are added to the URL's query.
 */
public class WebViewActivity extends BaseActivity {

    private SafeWebView mWebView;
    private TextView mTitleView;
    /**
     * True when the extras supplied a title; then page titles never replace it.
     */
    private boolean mFixedTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String url = extras != null ? extras.getString("jump_url") : null;
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        url = buildUrl(url, extras);

        setContentView(ResUtils.layout(this, "ebpay_activity_webview"));
        // The bar's title is set below, from the extras or the page.
        initActionBar("ebpay_loading");
        mTitleView = (TextView) findViewById(ResUtils.id(this, "bdactionbar_title"));
        mWebView = (SafeWebView) findViewById(ResUtils.id(this, "ebpay_webview"));

        String title = null;
        // webview_title is a resource name. If it resolves to an empty string, the literal
        // webview_title_string is tried next.
        if (!TextUtils.isEmpty(extras.getString("webview_title"))) {
            title = ResUtils.getString(this, extras.getString("webview_title"));
        }
        if (TextUtils.isEmpty(title)) {
            title = extras.getString("webview_title_string");
        }
        mFixedTitle = !TextUtils.isEmpty(title);
        showTitle(title);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new SafeWebView.SafeWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                return handleLink(view, link);
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                super.onPageFinished(view, link);
                if (!mFixedTitle) {
                    showTitle(view.getTitle());
                }
            }
        });
        // Runs before loadUrl, so the sync is done before the first page is requested.
        LightappSessionHelper.syncBduss(this, null);
        mWebView.loadUrl(url);
    }

    private void showTitle(String title) {
        // A null title becomes empty in both the bar and the activity title.
        mTitleView.setText(title == null ? "" : title);
        setTitle(title == null ? "" : title);
    }

    /** The URL with bank_type, extra_param and channel_discount_params in its query. */
    static String buildUrl(String url, Bundle extras) {
        // Example: url "pay" with bank_type 1 and extra_param "a=b" builds the query
        // "&bank_type=1&a=b" and returns "pay?bank_type=1&a=b". url "pay?k=v" gives
        // "pay?k=v&bank_type=1&a=b".
        StringBuilder query = new StringBuilder();
        String bankType = extras.getString("bank_type");
        if (!TextUtils.isEmpty(bankType)) {
            query.append("&bank_type=").append(bankType);
        }
        String extra = extras.getString("extra_param");
        if (!TextUtils.isEmpty(extra)) {
            // A part that already starts with & is kept as is; otherwise one & is added before it.
            query.append(extra.startsWith("&") ? "" : "&").append(extra);
        }
        String discount = extras.getString("channel_discount_params");
        if (!TextUtils.isEmpty(discount)) {
            query.append(discount.startsWith("&") ? "" : "&").append(discount);
        }
        // With none of the three extras set, the URL is returned unchanged.
        if (query.length() == 0) {
            return url;
        }
        if (url.indexOf('?') < 0) {
            // substring(1) drops the leading & right after the new question mark.
            return url + "?" + query.substring(1);
        }
        // A URL that already ends in a question mark or & takes the query without its first &, so
        // no empty parameter appears.
        return url.endsWith("?") || url.endsWith("&") ? url + query.substring(1) : url + query;
    }

    /** tel: and mailto: go to the system, web links load in place, file links are not opened. */
    private boolean handleLink(WebView view, String link) {
        // Lowercasing with Locale.US makes the scheme checks work the same on every device locale.
        String lower = link.toLowerCase(Locale.US);
        try {
            if (lower.startsWith("tel:")) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(link)));
                return true;
            } else if (lower.startsWith("mailto:")) {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(link)));
                return true;
            } else if (lower.startsWith("http")) {
                view.loadUrl(link);
                return true;
            } else if (lower.startsWith("file")) {
                // The link is reported as handled but is not loaded.
                return true;
            }
            // Any other scheme is handed to the system as ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // mWebView is still null when the screen closed early for a missing URL.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
