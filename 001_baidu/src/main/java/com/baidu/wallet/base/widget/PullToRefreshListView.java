/*
 * Supplies a ListView to the pull-to-refresh base and answers its two position questions from the
 * list's children and adapter. This class is the list's scroll listener. When scrolling stops with
 * the last row visible and the base allows scroll-load, it starts a load-more. The base's footer
 * is added as a non-selectable list footer the first time scroll-load is turned on.
 */
package com.baidu.wallet.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView it creates. Scrolling to the last row loads more when
 * scroll-load is on; the load-more footer is a ListView footer.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

    private ListView mListView;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // Runs inside the base constructor. Because mListView has no field initializer, the value
        // set here survives once this class's own fields are initialised.
        mListView = new ListView(context);
        mListView.setOnScrollListener(this);
        return mListView;
    }

    @Override
    public void setScrollLoadEnabled(boolean enabled) {
        super.setScrollLoadEnabled(enabled);
        // The footer-count check stops repeated calls from adding the footer twice. Turning
        // scroll-load off leaves the footer in the list, where updateFooter hides it unless
        // pull-load is on.
        if (enabled && mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(mFooterView, null, false);
        }
    }

    @Override
    protected boolean isReadyForPullDown() {
        Adapter adapter = mListView.getAdapter();
        // A list with no adapter, no rows or no laid-out children counts as being at its top, so
        // pulling down is allowed.
        if (adapter == null || adapter.isEmpty() || mListView.getChildCount() == 0) {
            return true;
        }
        View first = mListView.getChildAt(0);
        // The first visible row must be the adapter's first row and must not be scrolled under the
        // top padding.
        return mListView.getFirstVisiblePosition() == 0 && first.getTop() >= mListView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullUp() {
        Adapter adapter = mListView.getAdapter();
        if (adapter == null || adapter.isEmpty() || mListView.getChildCount() == 0) {
            return true;
        }
        int last = mListView.getLastVisiblePosition();
        // For example, with 20 rows and a last visible position of 18, the list is not at its end.
        if (last < adapter.getCount() - 1) {
            return false;
        }
        View lastChild = mListView.getChildAt(mListView.getChildCount() - 1);
        // The last child must end inside the padded area, so a partly hidden last row does not
        // count.
        return lastChild.getBottom() <= mListView.getHeight() - mListView.getPaddingBottom();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Checking only when scrolling settles to idle gives one load-more per fling instead of
        // one per scroll frame.
        if (scrollState == SCROLL_STATE_IDLE && canScrollLoad() && isLastItemVisible()) {
            startPullUpLoading();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private boolean isLastItemVisible() {
        Adapter adapter = mListView.getAdapter();
        // A list with no adapter or no rows never triggers a scroll-load.
        return adapter != null && !adapter.isEmpty()
                && mListView.getLastVisiblePosition() >= adapter.getCount() - 1;
    }
}
