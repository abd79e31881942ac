/*
 * Builds a vertical list of text rows from menu items, each with the item's icon left of its
 * title. layoutMenu rebuilds the whole list on every call and ties each row's click to the item's
 * own listener.
 */
package com.baidu.paysdk.lightapp;

import java.util.List;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.wallet.base.widget.BdMenuItem;
import com.baidu.wallet.core.utils.DisplayUtils;

/** The "more" menu of the in-wallet browser: one row (icon, title) per item. */
public class LightappContextMenuView extends LinearLayout {

    public LightappContextMenuView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Draws the rows and forwards a click to the item's listener. */
    public void layoutMenu(List items) {
        // Clearing first lets a repeated call replace the rows instead of adding to them; a null
        // list leaves the menu empty.
        removeAllViews();
        if (items == null) {
            return;
        }
        // 12 dp in pixels, used for the padding, the icon gap and, doubled, the right padding.
        int pad = DisplayUtils.dip2px(getContext(), 12.0f);
        for (Object o : items) {
            // Every element must be a BdMenuItem; any other type throws ClassCastException.
            final BdMenuItem item = (BdMenuItem) o;
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad * 2, pad);
            row.setCompoundDrawablePadding(pad);
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, not at layout; when it is null the click
                    // does nothing.
                    if (item.getOnItemClickListener() != null) {
                        item.getOnItemClickListener().onClick(item);
                    }
                }
            });
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
