/*
 * A grid that fills rows left to right with equally wide cells: the cell width comes from the
 * measured width, padding, spacing and the per-row count, and every visible child is forced to
 * that width and to childViewHeight. Measure and layout both skip GONE children, so hidden ones
 * leave no gap and the height counts only rows holding visible children.
 */
package com.baidu.wallet.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of equal cells: n children per row, each childViewHeight high, with the given spacing.
 */
public class FlowLayout extends ViewGroup {

    private int mHorizontalSpacing;

    private int mVerticalSpacing;

    private int mChildViewHeight;

    private int mHorizontalChildNum = 1;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHorizontalSpacing(int px) {
        mHorizontalSpacing = px;
        requestLayout();
    }

    public void setVerticalSpacing(int px) {
        mVerticalSpacing = px;
        requestLayout();
    }

    public void setChildViewHeight(int px) {
        mChildViewHeight = px;
        requestLayout();
    }

    public void setHorizontalChildNum(int n) {
        // Zero or negative counts become 1, which also keeps the divisions below from dividing by
        // zero.
        mHorizontalChildNum = n > 0 ? n : 1;
        requestLayout();
    }

    /**
     * Example: width 300, padding 10 and 10, 3 per row, spacing 5 gives (300 - 20 - 10) / 3 = 90;
     * a negative result becomes 0.
     */
    private int childWidth(int width) {
        int w = (width - getPaddingLeft() - getPaddingRight()
                - (mHorizontalChildNum - 1) * mHorizontalSpacing) / mHorizontalChildNum;
        return Math.max(w, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cw = childWidth(width);
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            child.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mChildViewHeight, MeasureSpec.EXACTLY));
            visible++;
        }
        // Rounds up: 7 visible children at 3 per row give (7 + 2) / 3 = 3 rows.
        int rows = (visible + mHorizontalChildNum - 1) / mHorizontalChildNum;
        int height = getPaddingTop() + getPaddingBottom();
        if (rows > 0) {
            // Example: 3 rows of height 40 with vertical spacing 8 give 3 * 40 + 2 * 8 = 136 plus
            // the padding; no rows leaves only the padding.
            height += rows * mChildViewHeight + (rows - 1) * mVerticalSpacing;
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cw = childWidth(r - l);
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // index counts visible children only, so each one takes the next free cell.
            int col = index % mHorizontalChildNum;
            int row = index / mHorizontalChildNum;
            int left = getPaddingLeft() + col * (cw + mHorizontalSpacing);
            int top = getPaddingTop() + row * (mChildViewHeight + mVerticalSpacing);
            child.layout(left, top, left + cw, top + mChildViewHeight);
            index++;
        }
    }
}
