/*
 * One menu entry holding an id, a title, an optional icon and the tap listener; BdMenu.add creates
 * it and sets that listener, which the menu view calls on a tap.
 */
package com.baidu.wallet.base.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One entry of a BdMenu. The menu view calls getOnItemClickListener().onClick(item) on a tap.
 */
public class BdMenuItem {

    /** Click on one menu entry. */
    public interface OnItemClickListener {
        void onClick(BdMenuItem item);
    }

    private int mId;

    private CharSequence mTitle;

    private Drawable mIcon;

    /**
     * Set only from inside the package, by BdMenu.add; null until then.
     */
    private OnItemClickListener mListener;

    public BdMenuItem(Context ctx, int id, CharSequence title, Drawable icon) {
        mId = id;
        mTitle = title;
        mIcon = icon;
    }

    public int getItemId() {
        return mId;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mListener;
    }

    void setOnItemClickListener(OnItemClickListener l) {
        mListener = l;
    }
}
