package com.baidu.paysdk.lightapp;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.wallet.core.webmanager.SafeWebView;

/** The web view of the in-wallet browser (layout ebpay_layout_lightapp_webview, id cust_webview). */
public class LightappWebView extends SafeWebView {

    public LightappWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
