/*
 * A popup menu anchored to a view: add() creates items and routes their taps through one shared
 * listener, which calls the client's listener and then dismisses the popup when
 * setDismissOnClick(true) was set. show() asks the subclass for the menu view and item layout
 * once, wraps the view in a reused PopupWindow and hands that to showMenu() to place it.
 */
package com.baidu.wallet.base.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu attached to a view. Subclasses build the menu view, lay the items out and show
 * the popup.
 */
public abstract class BdMenu {

    protected Context mContext;

    protected View mViewToAttach;

    private final List<BdMenuItem> mItems = new ArrayList<BdMenuItem>();

    private boolean mDismissOnClick;

    private BdMenuItem.OnItemClickListener mMenuItemClickListener;

    private PopupWindow mPopup;

    private View mMenuView;

    /**
     * Each item made by add() gets this listener, so a tap first reaches the client's listener (if
     * any) and only then may close the menu.
     */
    private final BdMenuItem.OnItemClickListener mItemListener = new BdMenuItem.OnItemClickListener() {
        @Override
        public void onClick(BdMenuItem item) {
            if (mMenuItemClickListener != null) {
                mMenuItemClickListener.onClick(item);
            }
            if (mDismissOnClick) {
                dismiss();
            }
        }
    };

    public BdMenu(View viewToAttach) {
        mViewToAttach = viewToAttach;
        mContext = viewToAttach.getContext();
    }

    /**
     * An iconResId of 0 gives an item with no icon; the title is read from resources at once.
     */
    public BdMenuItem add(int id, int titleResId, int iconResId) {
        BdMenuItem item = new BdMenuItem(mContext, id, mContext.getResources().getText(titleResId),
                iconResId == 0 ? null : mContext.getResources().getDrawable(iconResId));
        item.setOnItemClickListener(mItemListener);
        mItems.add(item);
        return item;
    }

    public void setDismissOnClick(boolean dismiss) {
        mDismissOnClick = dismiss;
    }

    public void setMenuItemClickListener(BdMenuItem.OnItemClickListener l) {
        mMenuItemClickListener = l;
    }

    /**
     * Builds the menu view once, wraps it in a focusable popup and lets the subclass show it.
     */
    public void show() {
        // The view and its items are built only on the first show, so items added after that are
        // not passed to ensureMenuLoaded.
        if (mMenuView == null) {
            mMenuView = getMenuView(mContext);
            ensureMenuLoaded(mMenuView, mItems);
        }
        if (mPopup == null) {
            // A focusable popup sized to its content; with outside touch on and a background set,
            // a touch outside closes it.
            mPopup = new PopupWindow(mMenuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopup.setOutsideTouchable(true);
            mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        showMenu(mPopup);
    }

    /**
     * Does nothing when the popup was never built or is already hidden.
     */
    public void dismiss() {
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    protected abstract View getMenuView(Context ctx);

    protected abstract void ensureMenuLoaded(View menuView, List items);

    protected abstract void showMenu(PopupWindow popup);
}
