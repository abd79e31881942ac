package com.baidu.wallet.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.wallet.core.utils.ResUtils;

/**
 * A titled tip frame: title with a close button, a content area and a confirm button. Both
 * buttons dismiss it. Subclasses call super.onCreate first, then add their content.
 */
public class BaseTipDialog extends Dialog {

    protected Context mContext;

    protected LayoutInflater mInflater;

    private TextView mTitleView;

    private LinearLayout mContentContainer;

    private String mTitle;

    public BaseTipDialog(Context context) {
        super(context, ResUtils.style(context, "EbpayPromptDialog"));
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtils.layout(mContext, "wallet_base_tip_dialog"));
        mTitleView = (TextView) findViewById(ResUtils.id(mContext, "dialog_title"));
        mContentContainer = (LinearLayout) findViewById(ResUtils.id(mContext, "dialog_content_container"));
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        findViewById(ResUtils.id(mContext, "dialog_title_close")).setOnClickListener(dismiss);
        findViewById(ResUtils.id(mContext, "dialog_btn_confirm")).setOnClickListener(dismiss);
        if (mTitle != null) {
            mTitleView.setText(mTitle);
        }
    }

    /**
     * May be called before onCreate; the title is then set when the views exist.
     */
    public void setTitleMessage(String title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /**
     * Adds the view to the content area, full width.
     */
    public void addContentView(View content) {
        mContentContainer.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
