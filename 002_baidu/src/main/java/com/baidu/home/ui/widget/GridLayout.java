/*
 * Arranges children in rows of equal-width cells, left to right, with fixed pixel gaps between
 * cells and between rows. Cell width is the group's width minus padding and gaps, split evenly.
 * Each row is as tall as its tallest child, and every child in the row is stretched to that
 * height. onMeasure and onLayout work out row heights the same way, and dispatchDraw fills the
 * unused cells of a partial last row before the children draw.
 */
package com.baidu.home.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right in rows of columnCount equal cells, separated by the
 * spacings. The background shows through the gaps as grid lines; the cells of an incomplete last
 * row are painted with the empty-area colour.
 */
public class GridLayout extends ViewGroup {

    /**
     * Kept at 1 or more by setColumnCount, since it divides in cellWidth and in the modulo checks.
     */
    private int mColumnCount = 1;

    private int mHorizontalSpacing = 1;

    private int mVerticalSpacing = 1;

    private final Paint mEmptyPaint = new Paint();

    private boolean mHasEmptyColor;

    /**
     * Layout parameters of a cell (the cell size is decided by the grid).
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public GridLayout(Context context) {
        super(context);
        // Clears the will-not-draw flag so the group's own drawing runs, not only its children's.
        setWillNotDraw(false);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setColumnCount(int count) {
        mColumnCount = Math.max(1, count);
        requestLayout();
    }

    public void setHorizontalSpacing(int px) {
        mHorizontalSpacing = Math.max(0, px);
        requestLayout();
    }

    public void setVerticalSpacing(int px) {
        mVerticalSpacing = Math.max(0, px);
        requestLayout();
    }

    public void setEmptyAreaColor(int color) {
        mEmptyPaint.setColor(color);
        mHasEmptyColor = true;
        invalidate();
    }

    private int cellWidth(int width) {
        int inner = width - getPaddingLeft() - getPaddingRight()
                - mHorizontalSpacing * (mColumnCount - 1);
        // Integer division drops leftover pixels at the right. For example, width 300 with no
        // padding, spacing 1 and 3 columns gives (300 - 2) / 3 = 99. The result is clamped to 0
        // when gaps and padding exceed the width.
        return Math.max(0, inner / mColumnCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = cellWidth(width);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        int count = getChildCount();
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A positive fixed height is enforced exactly; wrap or match height lets the child
            // pick its own height.
            int childHeightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // A row closes at its last column or at the last child, and spacing goes only between
            // rows. For example, 5 children in 3 columns close rows at i = 2 and i = 4, giving
            // padding + h(row1) + spacing + h(row2).
            if (i % mColumnCount == mColumnCount - 1 || i == count - 1) {
                height += rowHeight + (i == count - 1 ? 0 : mVerticalSpacing);
                rowHeight = 0;
            }
        }
        // Width is taken from the spec as given; resolveSize fits the summed height to the
        // parent's limit.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellWidth(r - l);
        int count = getChildCount();
        int top = getPaddingTop();
        for (int rowStart = 0; rowStart < count; rowStart += mColumnCount) {
            int rowEnd = Math.min(count, rowStart + mColumnCount);
            int rowHeight = 0;
            for (int i = rowStart; i < rowEnd; i++) {
                rowHeight = Math.max(rowHeight, getChildAt(i).getMeasuredHeight());
            }
            for (int i = rowStart; i < rowEnd; i++) {
                int left = getPaddingLeft() + (i - rowStart) * (cell + mHorizontalSpacing);
                // Every cell gets the row's full height, even a child that measured shorter.
                getChildAt(i).layout(left, top, left + cell, top + rowHeight);
            }
            top += rowHeight + mVerticalSpacing;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int count = getChildCount();
        // Only after setEmptyAreaColor and only with a partial last row; with no children, count %
        // columns is 0, so nothing is painted.
        if (mHasEmptyColor && count % mColumnCount != 0) {
            View last = getChildAt(count - 1);
            int cell = cellWidth(getWidth());
            // Fills the columns after the last child, using that child's top and bottom as the row
            // bounds; 5 children in 3 columns paint column 2 only.
            for (int col = count % mColumnCount; col < mColumnCount; col++) {
                int left = getPaddingLeft() + col * (cell + mHorizontalSpacing);
                canvas.drawRect(left, last.getTop(), left + cell, last.getBottom(), mEmptyPaint);
            }
        }
        // Children are drawn after the empty cells, so they sit on top.
        super.dispatchDraw(canvas);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other class fail here and are replaced through generateLayoutParams(p)
        // when the child is added.
        return p instanceof LayoutParams;
    }
}
