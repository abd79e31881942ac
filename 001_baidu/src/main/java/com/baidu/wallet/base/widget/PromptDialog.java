/*
 * Builds a message dialog with two buttons in its constructor, finding the message, both buttons
 * and the divider by resource name. Both buttons start out wired to a shared dismiss listener.
 * Each button setter installs a listener (dismiss when null is given), makes the button visible
 * and then recomputes the divider. The hide methods do the reverse, so updateDivider is the one
 * place that keeps the divider consistent with which buttons are visible.
 */
package com.baidu.wallet.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.wallet.core.utils.ResUtils;

/**
 * A message with up to two buttons. The layout is built in the constructor, so every setter works
 * from onPrepareDialog; a null listener means "dismiss".
 */
public class PromptDialog extends Dialog {

    private TextView mMessageView;

    private Button mNegativeBtn;

    private Button mPositiveBtn;

    private View mBtnDivider;

    /**
     * One instance serves every button that has no listener of its own, so tapping such a button
     * only closes the dialog.
     */
    private View.OnClickListener mDismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public PromptDialog(Context context) {
        super(context, ResUtils.style(context, "EbpayPromptDialog"));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtils.layout(context, "wallet_base_prompt_dialog"));
        mMessageView = (TextView) findViewById(ResUtils.id(context, "dialog_msg"));
        mNegativeBtn = (Button) findViewById(ResUtils.id(context, "negative_btn"));
        mPositiveBtn = (Button) findViewById(ResUtils.id(context, "positive_btn"));
        mBtnDivider = findViewById(ResUtils.id(context, "dialog_btn_divider"));
        // Until a setter supplies another listener, both buttons dismiss, so a dialog shown
        // without any setter call can still be closed.
        mNegativeBtn.setOnClickListener(mDismissListener);
        mPositiveBtn.setOnClickListener(mDismissListener);
    }

    public void setMessage(String msg) {
        mMessageView.setText(msg);
    }

    public void setMessage(int strResId) {
        mMessageView.setText(strResId);
    }

    /**
     * Unlike the String overload, this one always replaces the label.
     */
    public void setPositiveBtn(int strResId, View.OnClickListener l) {
        mPositiveBtn.setText(strResId);
        showButton(mPositiveBtn, l);
    }

    /**
     * An empty text keeps the current label.
     */
    public void setPositiveBtn(String text, View.OnClickListener l) {
        if (!TextUtils.isEmpty(text)) {
            mPositiveBtn.setText(text);
        }
        showButton(mPositiveBtn, l);
    }

    /**
     * Keeps the current label and only sets the action and shows the button.
     */
    public void setPositiveBtn(View.OnClickListener l) {
        showButton(mPositiveBtn, l);
    }

    public void setNegativeBtn(int strResId, View.OnClickListener l) {
        mNegativeBtn.setText(strResId);
        showButton(mNegativeBtn, l);
    }

    public void setNegativeBtn(String text, View.OnClickListener l) {
        if (!TextUtils.isEmpty(text)) {
            mNegativeBtn.setText(text);
        }
        showButton(mNegativeBtn, l);
    }

    /**
     * Hiding either button also hides the divider, because updateDivider then finds at most one
     * visible button.
     */
    public void hideNegativeButton() {
        mNegativeBtn.setVisibility(View.GONE);
        updateDivider();
    }

    public void hidePositiveButton() {
        mPositiveBtn.setVisibility(View.GONE);
        updateDivider();
    }

    private void showButton(Button btn, View.OnClickListener l) {
        // A null listener installs the dismiss listener rather than removing the click handler, so
        // the button still closes the dialog.
        btn.setOnClickListener(l == null ? mDismissListener : l);
        btn.setVisibility(View.VISIBLE);
        updateDivider();
    }

    /** The divider shows only between two visible buttons. */
    private void updateDivider() {
        // INVISIBLE counts as not visible. For example, after hideNegativeButton and then
        // setPositiveBtn, only the positive button is VISIBLE, so both is false and the divider is
        // GONE.
        boolean both = mNegativeBtn.getVisibility() == View.VISIBLE
                && mPositiveBtn.getVisibility() == View.VISIBLE;
        mBtnDivider.setVisibility(both ? View.VISIBLE : View.GONE);
    }
}
