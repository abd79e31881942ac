package com.baidu.personal.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.wallet.base.datamodel.CardData;

import java.util.List;

/**
 * The list of bound cards: one row per card (bank, credit or debit, last four digits). A row's
 * tag is its position as an Integer.
 */
public class MyBankCardLayout extends LinearLayout {

    public MyBankCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Replaces the rows; nothing is shown unless loaded and cards exist.
     */
    public void setData(boolean loaded, List cards, View.OnClickListener onCardClick) {
        removeAllViews();
        if (!loaded || cards == null) {
            return;
        }
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                getResources().getDisplayMetrics());
        for (int i = 0; i < cards.size(); i++) {
            CardData.BondCard card = (CardData.BondCard) cards.get(i);
            TextView row = new TextView(getContext());
            row.setPadding(pad, pad, pad, pad);
            row.setTextColor(Color.BLACK);
            row.setBackgroundColor(Color.WHITE);
            row.setText(card.getCardDesc(getContext()));
            row.setTag(Integer.valueOf(i));
            row.setOnClickListener(onCardClick);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = i == 0 ? 0 : 1;
            addView(row, lp);
        }
    }
}
