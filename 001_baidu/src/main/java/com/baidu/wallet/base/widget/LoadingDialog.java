/*
 * Builds an untitled dialog from the wallet's loading style and layout, both looked up by name
 * through ResUtils, and keeps the message view so that setMessage can change its text while the
 * dialog is alive.
 */
package com.baidu.wallet.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import com.baidu.wallet.core.utils.ResUtils;

/**
 * A progress spinner with a text; an empty text shows "wallet_base_loading".
 */
public class LoadingDialog extends Dialog {

    private TextView mMessageView;

    public LoadingDialog(Context context) {
        super(context, ResUtils.style(context, "EbpayPromptDialog"));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtils.layout(context, "wallet_base_loading_dialog"));
        mMessageView = (TextView) findViewById(ResUtils.id(context, "dialog_loading_msg"));
        // Passing null takes the empty branch of setMessage, so a new dialog already shows the
        // default loading string instead of whatever text the layout holds.
        setMessage(null);
    }

    public void setMessage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            mMessageView.setText(ResUtils.getString(getContext(), "wallet_base_loading"));
        } else {
            mMessageView.setText(msg);
        }
    }
}
