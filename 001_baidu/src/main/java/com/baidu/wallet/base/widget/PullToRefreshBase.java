/*
 * Stacks a header container, the subclass's scrolling view and a footer in a vertical
 * LinearLayout, and turns vertical drags into refresh and load-more requests.
 * onInterceptTouchEvent takes over a drag beyond the touch slop as a pull-down when the subclass
 * reports its top, or as a pull-up when it reports its end. onTouchEvent then resizes the header
 * or, on release, starts the matching request. The header leaves LOADING only through
 * onPullDownRefreshComplete, and mPullUpLoading blocks further load-mores until
 * onPullUpRefreshComplete.
 */
package com.baidu.wallet.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.wallet.core.utils.ResUtils;

/**
 * A view with pull-down refresh and load-more. Pulling down at the top reveals a header ("pull",
 * "release", then "loading"); releasing past the header height calls onPullDownToRefresh once.
 * Load-more runs by pulling up at the bottom (pull-load) or by reaching the end (scroll-load,
 * driven by the subclass); a footer shows "loading" or "no more data".
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Refresh and load-more callbacks. */
    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * NONE is idle, PULL shows part of the header, READY means releasing now would refresh, and
     * LOADING lasts until onPullDownRefreshComplete.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_LOADING = 3;

    /**
     * Records which gesture, if any, this view took from its child during the current touch
     * sequence; it is reset on each ACTION_DOWN and after release.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DOWN = 1;
    private static final int MODE_UP = 2;

    /** Drag distance is divided by this, so the header follows the finger with resistance. */
    private static final float FRICTION = 2.0f;

    private T mRefreshableView;

    private FrameLayout mHeaderContainer;

    private View mHeaderContent;

    private View mHeaderArrow;

    private View mHeaderProgress;

    private TextView mHeaderHint;

    private TextView mHeaderTime;

    /** The load-more footer; the subclass places it. */
    protected View mFooterView;

    private View mFooterProgress;

    private TextView mFooterHint;

    private OnRefreshListener<T> mListener;

    private boolean mPullRefreshEnabled = true;

    private boolean mPullLoadEnabled;

    private boolean mScrollLoadEnabled;

    private boolean mHasMoreData = true;

    private boolean mPullUpLoading;

    private int mHeaderState = STATE_NONE;

    private int mMode = MODE_NONE;

    /**
     * The Y of the last ACTION_DOWN. Every drag distance is measured from this point, not from the
     * previous move.
     */
    private float mDownY = -1;

    /**
     * Movement must exceed this many pixels before it counts as a pull, so taps and small jitters
     * still reach the child.
     */
    private final int mTouchSlop;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LayoutInflater inflater = LayoutInflater.from(context);

        mHeaderContainer = new FrameLayout(context);
        mHeaderContent = inflater.inflate(ResUtils.layout(context, "wallet_base_pull_to_refresh_header"),
                mHeaderContainer, false);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        mHeaderContainer.addView(mHeaderContent, hp);
        mHeaderArrow = mHeaderContent.findViewById(ResUtils.id(context, "pull_to_refresh_header_arrow"));
        mHeaderProgress = mHeaderContent.findViewById(ResUtils.id(context, "pull_to_refresh_header_progressbar"));
        mHeaderHint = (TextView) mHeaderContent.findViewById(ResUtils.id(context, "pull_to_refresh_header_hint"));
        mHeaderTime = (TextView) mHeaderContent.findViewById(ResUtils.id(context, "pull_to_refresh_last_update_time"));
        // The container starts at height 0 and pins its content to the bottom, so a partly grown
        // container shows the lower part of the header first.
        addView(mHeaderContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        mRefreshableView = createRefreshableView(context, attrs);
        // Height 0 with weight 1 lets the refreshable view take all the height the header leaves
        // free.
        addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // Inflated without a parent because the subclass decides where the footer goes;
        // PullToRefreshListView adds it as a list footer.
        mFooterView = inflater.inflate(ResUtils.layout(context, "wallet_base_pull_to_load_footer"), null);
        mFooterProgress = mFooterView.findViewById(ResUtils.id(context, "pull_to_load_footer_progressbar"));
        mFooterHint = (TextView) mFooterView.findViewById(ResUtils.id(context, "pull_to_load_footer_hint"));
        // Sets the first hint texts and hides the footer, since neither load mode is on yet.
        updateHeader();
        updateFooter();
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when pulling down would reveal the header (the view is at its top). */
    protected abstract boolean isReadyForPullDown();

    /** True when pulling up would load more (the view is at its end). */
    protected abstract boolean isReadyForPullUp();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        mPullRefreshEnabled = enabled;
    }

    public void setPullLoadEnabled(boolean enabled) {
        mPullLoadEnabled = enabled;
    }

    /**
     * true shows the footer; reaching the end while more data exists loads more.
     */
    public void setScrollLoadEnabled(boolean enabled) {
        mScrollLoadEnabled = enabled;
        updateFooter();
    }

    public void setOnRefreshListener(OnRefreshListener<T> l) {
        mListener = l;
    }

    /** Hides the header after a refresh. */
    public void onPullDownRefreshComplete() {
        // Also runs when a pull is released short of READY, so it collapses the header from any
        // state.
        mHeaderState = STATE_NONE;
        setHeaderHeight(0);
        updateHeader();
    }

    /** Ends a load-more. */
    public void onPullUpRefreshComplete() {
        mPullUpLoading = false;
        updateFooter();
    }

    /**
     * false shows "no more data" and stops loading more.
     */
    public void setHasMoreData(boolean hasMore) {
        mHasMoreData = hasMore;
        updateFooter();
    }

    public void setLastUpdatedLabel(CharSequence label) {
        if (mHeaderTime != null) {
            mHeaderTime.setText(label);
            mHeaderTime.setVisibility(label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Starts loading more once: the footer shows "loading" and the listener is called.
     */
    protected void startPullUpLoading() {
        // The call is ignored while a load runs, when there is no more data, or during a refresh,
        // so the listener gets at most one load-more at a time and never during a refresh.
        if (mPullUpLoading || !mHasMoreData || mHeaderState == STATE_LOADING) {
            return;
        }
        mPullUpLoading = true;
        updateFooter();
        if (mListener != null) {
            mListener.onPullUpToRefresh(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // A new gesture begins: remember where it started and leave the touch with the child
            // until a pull is recognised.
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mMode = MODE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // Returning true takes the rest of the gesture from the child. For example, with a
                // slop of 16 px, a move 20 px below the down point while the view is at its top
                // starts MODE_DOWN.
                if (mHeaderState != STATE_LOADING && mPullRefreshEnabled && dy > mTouchSlop
                        && isReadyForPullDown()) {
                    mMode = MODE_DOWN;
                    return true;
                }
                // A running refresh does not block pull-up here; startPullUpLoading filters that
                // case on release.
                if (mPullLoadEnabled && dy < -mTouchSlop && isReadyForPullUp()) {
                    mMode = MODE_UP;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a recognised pull, this view takes no part in the gesture.
        if (mMode == MODE_NONE) {
            return false;
        }
        float dy = ev.getY() - mDownY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_DOWN) {
                    // For example, a finger 300 px below its down point gives a 150 px header, and
                    // dragging back above the start point clamps the height to 0.
                    int height = (int) Math.max(0, dy / FRICTION);
                    setHeaderHeight(height);
                    // The state is recomputed on every move, so it becomes READY once the whole
                    // header content shows and drops back to PULL if the finger moves up again.
                    mHeaderState = height >= headerContentHeight() ? STATE_READY : STATE_PULL;
                    updateHeader();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMode == MODE_DOWN) {
                    // Releasing while READY snaps the header to its full content height, shows the
                    // loading state and calls the listener once. The header stays open until
                    // onPullDownRefreshComplete.
                    if (mHeaderState == STATE_READY) {
                        mHeaderState = STATE_LOADING;
                        setHeaderHeight(headerContentHeight());
                        updateHeader();
                        if (mListener != null) {
                            mListener.onPullDownToRefresh(this);
                        }
                    } else {
                        // Released too early, the header collapses and nothing is requested.
                        onPullDownRefreshComplete();
                    }
                } else if (-dy / FRICTION >= mFooterView.getHeight()) {
                    startPullUpLoading();
                }
                // Resetting the mode makes later events ignored until the next intercept decides
                // again.
                mMode = MODE_NONE;
                return true;
            default:
                // While a pull is active, other actions such as extra pointers are consumed too.
                return true;
        }
    }

    private int headerContentHeight() {
        // Before the first layout the header has no measured height, so it is measured here with a
        // width of at most this view's width and an unlimited height.
        if (mHeaderContent.getMeasuredHeight() == 0) {
            mHeaderContent.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 0), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        return mHeaderContent.getMeasuredHeight();
    }

    private void setHeaderHeight(int height) {
        // The height goes through the layout params so the LinearLayout lays out again and the
        // view below moves with the header.
        ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        lp.height = height;
        mHeaderContainer.setLayoutParams(lp);
    }

    private void updateHeader() {
        String hint;
        if (mHeaderState == STATE_LOADING) {
            hint = "wallet_base_pull_refresh_loading";
        } else if (mHeaderState == STATE_READY) {
            hint = "wallet_base_pull_refresh_ready";
        } else {
            hint = "wallet_base_pull_refresh_normal";
        }
        mHeaderHint.setText(ResUtils.getString(getContext(), hint));
        mHeaderProgress.setVisibility(mHeaderState == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        mHeaderArrow.setVisibility(mHeaderState == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        // The arrow turns 180 degrees when releasing would refresh, and it is hidden while
        // loading, when the progress bar takes its place.
        mHeaderArrow.setRotation(mHeaderState == STATE_READY ? 180 : 0);
    }

    private void updateFooter() {
        // The footer shows whenever either load mode is on; while idle it stays visible with an
        // empty hint.
        boolean show = mScrollLoadEnabled || mPullLoadEnabled;
        mFooterView.setVisibility(show ? View.VISIBLE : View.GONE);
        // No more data takes priority: the footer shows the no-data text even if a load is still
        // flagged.
        if (!mHasMoreData) {
            mFooterProgress.setVisibility(View.GONE);
            mFooterHint.setText(ResUtils.getString(getContext(), "wallet_base_load_more_no_data"));
        } else {
            mFooterProgress.setVisibility(mPullUpLoading ? View.VISIBLE : View.GONE);
            mFooterHint.setText(mPullUpLoading
                    ? ResUtils.getString(getContext(), "wallet_base_load_more_loading") : "");
        }
    }

    /** True while more data may be loaded by scrolling. */
    protected boolean canScrollLoad() {
        // Subclasses check this in their scroll handling before calling startPullUpLoading.
        return mScrollLoadEnabled && mHasMoreData && !mPullUpLoading;
    }
}
