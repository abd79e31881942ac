package com.baidu.wallet.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.wallet.core.utils.ResUtils;

/**
 * The light-app browser bar: the BdActionBar with a "close" control next to the back zone (shown
 * once a listener is set) and a right image button that opens the more-menu.
 */
public class BdActionBarEx extends BdActionBar {

    private View mClose;

    private View mRightZone;

    public BdActionBarEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClose = findViewById(ResUtils.id(context, "bdactionbar_close"));
        mRightZone = findViewById(ResUtils.id(context, "bdactionbar_right_zone"));
    }

    @Override
    protected String getLayoutName() {
        return "wallet_base_action_bar_ex";
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public String getTitle() {
        return mTitleView.getText().toString();
    }

    public void setCloseOnClickListener(View.OnClickListener l) {
        mClose.setOnClickListener(l);
        mClose.setVisibility(l == null ? View.GONE : View.VISIBLE);
    }

    /** The view the more-menu anchors to. */
    public View getRightZoneView() {
        return mRightZone;
    }

    public void setRightImgZone2Visibility(int visibility) {
        mRightZone2.setVisibility(visibility);
    }

    public void setRightImgZone2Enable(boolean enable) {
        mRightZone2.setEnabled(enable);
    }

    public void setRightImgZone2Src(int drawableResId) {
        mRightZone2.setImageResource(drawableResId);
    }
}
