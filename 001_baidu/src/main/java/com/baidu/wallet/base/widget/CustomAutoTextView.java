package com.baidu.wallet.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The wallet's auto-complete field (phone input with history); plain AutoCompleteTextView.
 */
public class CustomAutoTextView extends AutoCompleteTextView {

    public CustomAutoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
