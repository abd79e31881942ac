package com.baidu.wallet.base.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * An EditText for screens inside plugin proxy activities, where the soft input does not always
 * open by itself: on focus or tap it shows the soft input (or hides it when turned off).
 */
public class PluginEditText extends EditText {

    private boolean mShowInputMethod = true;

    public PluginEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * true (default): focus or tap shows the soft input; false: they hide it.
     */
    public void setShowInputMethod(boolean show) {
        mShowInputMethod = show;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            updateInputMethod();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            updateInputMethod();
        }
        return handled;
    }

    /** Shows or hides the soft input for this field, as set. */
    protected void updateInputMethod() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (mShowInputMethod) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
