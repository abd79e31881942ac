package com.baidu.wallet.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view of the screens with a safe keyboard; SafeKeyBoardEditText scrolls it so the
 * field stays above the keyboard.
 */
public class SafeScrollView extends ScrollView {

    public SafeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
