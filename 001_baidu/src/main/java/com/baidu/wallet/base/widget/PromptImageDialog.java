/*
 * Adds a picture-and-text block to the base tip dialog when it is created. The message and image
 * id are kept in fields so they can be set before or after onCreate. apply copies both fields into
 * the views and runs from each setter and from onCreate.
 */
package com.baidu.wallet.base.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.wallet.core.utils.ResUtils;

/**
 * A help dialog with a title, a picture and a text.
 */
public class PromptImageDialog extends BaseTipDialog {

    private ImageView mImageView;

    private TextView mMessageView;

    private String mMessage;

    private int mImageResId;

    public PromptImageDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the superclass has left mInflater null, one is made from mContext here.
        if (mInflater == null) {
            mInflater = LayoutInflater.from(mContext);
        }
        View content = mInflater.inflate(ResUtils.layout(mContext, "wallet_base_prompt_image_content"), null);
        mImageView = (ImageView) content.findViewById(ResUtils.id(mContext, "dialog_image"));
        mMessageView = (TextView) content.findViewById(ResUtils.id(mContext, "dialog_msg"));
        addContentView(content);
        apply();
    }

    public void setMessage(String msg) {
        mMessage = msg;
        apply();
    }

    public void setImage(int drawableResId) {
        mImageResId = drawableResId;
        apply();
    }

    private void apply() {
        // Before onCreate the views do not exist yet. The values wait in the fields, and the call
        // to apply at the end of onCreate shows them.
        if (mMessageView == null) {
            return;
        }
        mMessageView.setText(mMessage);
        // A null or empty message hides the text view instead of leaving a blank line.
        mMessageView.setVisibility(mMessage == null || mMessage.length() == 0 ? View.GONE : View.VISIBLE);
        // An id of 0 means no image was set, so the layout's own drawable is kept.
        if (mImageResId != 0) {
            mImageView.setImageResource(mImageResId);
        }
    }
}
