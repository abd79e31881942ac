package com.baidu.wallet.base.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.wallet.core.utils.ResUtils;

/**
 * The screens' title bar: a back zone on the left, a title (with an optional safe-pay tip under
 * it) and on the right "zone 2", an image with a notify text.
 */
public class BdActionBar extends RelativeLayout {

    protected View mLeftZone;

    protected TextView mTitleView;

    protected TextView mSafeTipView;

    protected ImageView mRightZone2;

    protected TextView mRightZone2Notify;

    public BdActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResUtils.layout(context, getLayoutName()), this);
        mLeftZone = findViewById(ResUtils.id(context, "bdactionbar_left_zone"));
        mTitleView = (TextView) findViewById(ResUtils.id(context, "bdactionbar_title"));
        mSafeTipView = (TextView) findViewById(ResUtils.id(context, "bdactionbar_title_safe_tip"));
        mRightZone2 = (ImageView) findViewById(ResUtils.id(context, "bdactionbar_right_zone2"));
        mRightZone2Notify = (TextView) findViewById(ResUtils.id(context, "bdactionbar_right_zone2_notify"));
    }

    /** The name of the layout inflated into the bar. */
    protected String getLayoutName() {
        return "wallet_base_action_bar";
    }

    public void setTitle(int strResId) {
        mTitleView.setText(strResId);
    }

    public void setTitleColor(int color) {
        mTitleView.setTextColor(color);
    }

    /**
     * 1 centres the title, 0 puts it on the left.
     */
    public void setTitleAlignment(int alignment) {
        mTitleView.setGravity(alignment == 1 ? Gravity.CENTER : (Gravity.LEFT | Gravity.CENTER_VERTICAL));
    }

    public void hideLeftZone() {
        mLeftZone.setVisibility(View.GONE);
    }

    public void setLeftZoneOnClickListener(View.OnClickListener l) {
        mLeftZone.setOnClickListener(l);
    }

    /**
     * Zone 2 answers on its image and on its notify text.
     */
    public void setRightImgZone2OnClickListener(View.OnClickListener l) {
        mRightZone2.setOnClickListener(l);
        mRightZone2Notify.setOnClickListener(l);
    }

    /**
     * Sets the notify text and shows it.
     */
    public void setRightImgZone2NotifyText(String text) {
        mRightZone2Notify.setText(text);
        mRightZone2Notify.setVisibility(View.VISIBLE);
    }

    public void setRightImgZone2NotifyVisibility(int visibility) {
        mRightZone2Notify.setVisibility(visibility);
    }

    public void setRightImgZone2NotifyClickListener(View.OnClickListener l) {
        mRightZone2Notify.setOnClickListener(l);
    }

    public void setRightImgZone2NotifyTextViewPadding(int left, int top, int right, int bottom) {
        mRightZone2Notify.setPadding(left, top, right, bottom);
    }

    /**
     * A small line under the title; empty text hides it.
     */
    public void setTitleCenterSafeTipText(String text) {
        mSafeTipView.setText(text);
        mSafeTipView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
