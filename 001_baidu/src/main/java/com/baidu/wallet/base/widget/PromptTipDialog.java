/*
 * Inflates the tip content into the base dialog in onCreate and keeps the message in a field, so
 * setMessage works both before and after the dialog is created.
 */
package com.baidu.wallet.base.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.wallet.core.utils.ResUtils;

/**
 * A tip dialog with a message ("dialog_msg") and a spare line ("ebpay_dialog_spare1", hidden).
 */
public class PromptTipDialog extends BaseTipDialog {

    protected View mContentView;

    protected TextView mContentTextView;

    private CharSequence mMessage;

    public PromptTipDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mInflater == null) {
            mInflater = LayoutInflater.from(mContext);
        }
        mContentView = mInflater.inflate(ResUtils.layout(mContext, "wallet_base_prompt_tip_content"), null);
        mContentTextView = (TextView) mContentView.findViewById(ResUtils.id(mContext, "dialog_msg"));
        // A message set before creation is applied here; if none was set, the layout's own text
        // stays.
        if (mMessage != null) {
            mContentTextView.setText(mMessage);
        }
        addContentView(mContentView);
    }

    public void setMessage(String msg) {
        mMessage = msg;
        // Before onCreate only the field changes, and onCreate later copies it into the view.
        if (mContentTextView != null) {
            mContentTextView.setText(msg);
        }
    }
}
