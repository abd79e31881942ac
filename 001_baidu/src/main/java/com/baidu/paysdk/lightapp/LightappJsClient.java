package com.baidu.paysdk.lightapp;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.baidu.paysdk.datamodel.LightAppShareModel;
import com.baidu.wallet.api.BaiduWallet;

/** The "BLightApp" bridge of the in-wallet browser: close the page, share, ask the login state. */
public class LightappJsClient {

    private final Activity mActivity;
    private final LightappWebView mWebView;

    public LightappJsClient(Activity activity, LightappWebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    /** Closes the page. */
    @JavascriptInterface
    public void closeWindow() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }

    /** Shares a text and link through the system chooser. */
    @JavascriptInterface
    public void share(final String title, final String content, final String url) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LightAppWrapper.getInstance().callShare(mActivity,
                        new LightAppShareModel(title, content, url != null ? url : mWebView.getUrl(), null));
            }
        });
    }

    /** "1" when a wallet user is logged in, else "0". */
    @JavascriptInterface
    public String isLogin() {
        return BaiduWallet.getInstance().isLogin() ? "1" : "0";
    }
}
