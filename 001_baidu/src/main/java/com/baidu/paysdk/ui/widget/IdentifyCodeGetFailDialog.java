/*
 * Shows the error dialog for when an SMS verification code can't be fetched: a title, an operation
 * tip, and a support phone line that can be tapped. onCreate fills the inherited title and content
 * views from string resources. It then passes the phone-line string to setBaiduPhoneNumText, which
 * styles the tail of that string and makes a tap on it open the dialer.
 */
package com.baidu.paysdk.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.baidu.wallet.base.widget.PromptTipDialog;
import com.baidu.wallet.core.utils.ResUtils;

public class IdentifyCodeGetFailDialog extends PromptTipDialog {

    private TextView baiduServicePhoneNumView;

    public IdentifyCodeGetFailDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The spare view from the base layout holds the phone line here, so it is made visible
        // before its text is set.
        baiduServicePhoneNumView = (TextView) mContentView.findViewById(ResUtils
                .id(mContext, "ebpay_dialog_spare1"));
        baiduServicePhoneNumView.setVisibility(View.VISIBLE);

        setTitleMessage(ResUtils.getString(mContext, "ebpay_get_sms_error"));

        String contentString = ResUtils.getString(mContext, "ebpay_operation_tip");
        mContentTextView.setText(contentString);
        setBaiduPhoneNumText(
                ResUtils.getString(mContext, "ebpay_operation_tip_baidu_service_phonenum"));
    }

    /**
     * tips must be non-null and at least 16 characters long, because both spans start at index 16.
     * For a 20-character string, indices 16 to 19 are colored and clickable, and a tap dials
     * "tel:" followed by those last four characters.
     */
    public void setBaiduPhoneNumText(final String tips) {

        SpannableStringBuilder styleSpan = new SpannableStringBuilder(tips);
        styleSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 16, tips.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        styleSpan.setSpan(new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {

                // The clickable range is drawn in the link color from resources, with no
                // underline.
                ds.setColor(
                        ResUtils.getColor(mContext, "ebpay_text_link_nomal"));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                if (tips != null && tips.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + tips.substring(16, tips.length())));
                    mContext.startActivity(intent);
                }
            }

        }, 16, tips.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        baiduServicePhoneNumView.setText(styleSpan);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
        baiduServicePhoneNumView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
