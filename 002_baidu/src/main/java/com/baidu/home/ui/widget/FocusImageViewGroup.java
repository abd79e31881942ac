/*
 * Shows banner images stacked in one frame with only the current one visible. It advances them on
 * a main-thread timer and on a horizontal fling, and opens the current banner's link on a tap.
 * setFocusConfigInfo builds one child per banner and resets to the first, and showItem wraps the
 * index and tells the listener. scheduleFlip keeps at most one flip pending, and only while the
 * view is attached and has two or more banners. Every touch is taken by this group and fed to a
 * GestureDetector, so the image children never get one.
 */
package com.baidu.home.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.home.datamodel.HomeCfgResponse;
import com.baidu.paysdk.ui.LightappBrowseActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.widget.NetImageView;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * Banner carousel of the home pages: shows one banner picture at a time, flips to the next one
 * every few seconds and on a horizontal swipe, and opens the banner's target on a tap.
 */
public class FocusImageViewGroup extends FrameLayout {

    /** Time each banner stays before the next one shows. */
    private static final long FLIP_INTERVAL_MS = 4000;

    /**
     * Told the position after every change, so the indicator dots can follow.
     */
    public interface OnFocusChangedListener {
        void onFocusChanged(int currentPos, int count);
    }

    /**
     * Bound to the main looper, so the flipper runs on the UI thread, where it may touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private HomeCfgResponse.BannerItem[] mItems;

    private int mCurrent;

    private OnFocusChangedListener mListener;

    private boolean mAttached;

    private GestureDetector mGesture;

    /**
     * Each run advances one banner and queues the next, so flipping repeats until scheduleFlip
     * stops posting or onDetachedFromWindow removes it.
     */
    private final Runnable mFlipper = new Runnable() {
        @Override
        public void run() {
            showItem(mCurrent + 1);
            scheduleFlip();
        }
    };

    public FocusImageViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mGesture = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The down event must be claimed, or the detector never sees the rest of the
                // gesture to report a fling or a tap.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (e1 == null || mItems == null || mItems.length < 2) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                // A mostly vertical fling is left alone, for example dx 30 with dy 80. A leftward
                // swipe (dx < 0) moves to the next banner and a rightward one to the previous.
                if (Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                showItem(dx < 0 ? mCurrent + 1 : mCurrent - 1);
                // Restarts the timer so the banner just shown gets a full interval.
                scheduleFlip();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                openCurrent();
                return true;
            }
        });
    }

    /**
     * Sets the banners (in the given order); each picture is loaded from urlPrefix + pic_addr.
     */
    public void setFocusConfigInfo(HomeCfgResponse.BannerItem[] items, String urlPrefix) {
        // A child is added even for a null item (placeholder only), so child index i matches
        // mItems[i], which openCurrent relies on.
        removeAllViews();
        mItems = items;
        mCurrent = 0;
        if (items == null) {
            return;
        }
        String prefix = urlPrefix == null ? "" : urlPrefix;
        int placeholder = ResUtils.drawable(getContext(), "wallet_home_img_logo");
        for (HomeCfgResponse.BannerItem item : items) {
            NetImageView image = new NetImageView(getContext(), null);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            if (placeholder != 0) {
                image.setImageResource(placeholder);
            }
            if (item != null && !TextUtils.isEmpty(item.pic_addr)) {
                image.setImageUrl(prefix + item.pic_addr);
            }
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        showItem(0);
        scheduleFlip();
    }

    /**
     * Sets who is told the current position.
     */
    public void setCurrFocusImagePos(OnFocusChangedListener listener) {
        mListener = listener;
    }

    private void showItem(int pos) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        // Wraps both ways: with 3 children, pos 3 gives 0 and pos -1 gives (-1 % 3 + 3) % 3 = 2.
        mCurrent = (pos % count + count) % count;
        for (int i = 0; i < count; i++) {
            getChildAt(i).setVisibility(i == mCurrent ? View.VISIBLE : View.GONE);
        }
        if (mListener != null) {
            mListener.onFocusChanged(mCurrent, count);
        }
    }

    private void scheduleFlip() {
        // Removing first keeps at most one flip pending, so repeated calls from a swipe or a
        // reattach reset the delay instead of stacking.
        mHandler.removeCallbacks(mFlipper);
        if (mAttached && mItems != null && mItems.length >= 2) {
            mHandler.postDelayed(mFlipper, FLIP_INTERVAL_MS);
        }
    }

    private void openCurrent() {
        // Nothing opens without an item at the current index or with an empty link; a type other
        // than the three below also does nothing.
        if (mItems == null || mCurrent >= mItems.length || mItems[mCurrent] == null) {
            return;
        }
        HomeCfgResponse.BannerItem item = mItems[mCurrent];
        if (TextUtils.isEmpty(item.link_addr)) {
            return;
        }
        Context ctx = getContext();
        if (HomeCfgResponse.BannerItem.TYPE_SDK.equals(item.type)) {
            BaiduWallet.getInstance().gotoWalletService(ctx, item.link_addr, "");
        } else if (HomeCfgResponse.BannerItem.TYPE_H5_INNER.equals(item.type)) {
            Intent intent = new Intent(ctx, LightappBrowseActivity.class);
            intent.putExtra("jump_url", item.link_addr);
            ctx.startActivity(intent);
        } else if (HomeCfgResponse.BannerItem.TYPE_H5_OUTER.equals(item.type)) {
            BaiduWallet.getInstance().startPage(ctx, item.link_addr);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always intercepting sends every touch to onTouchEvent here, so the detector sees swipes
        // and taps even over the images.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGesture.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Lets a click from accessibility or from code open the banner just as a tap does.
        openCurrent();
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before scheduleFlip, which only posts while attached.
        mAttached = true;
        scheduleFlip();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        // Removes the pending flip so the handler stops running against a detached view.
        mHandler.removeCallbacks(mFlipper);
        super.onDetachedFromWindow();
    }
}
