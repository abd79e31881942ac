package com.baidu.wallet.base.widget;

import android.content.Context;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.baidu.wallet.core.utils.ResUtils;

/**
 * A field typed on the wallet's own numeric keyboard (0-9, delete, hide; "X" on request) shown in
 * a popup at the bottom of the screen, instead of the system keyboard. The keyboard works once
 * initSafeKeyBoardParams has run; before that the field is a plain PluginEditText.
 */
public class SafeKeyBoardEditText extends PluginEditText {

    /** Told on every focus change of the field, besides the normal View listener. */
    public interface OnMyFocusChangeListener {
        void onMyFocusChange(View v, boolean hasFocus);
    }

    private static final int KEY_X = 88;

    private ViewGroup mRoot;

    private SafeScrollView mScrollView;

    private View mNextView;

    private boolean mInited;

    private boolean mUseSafeKeyBoard = true;

    private boolean mUseKeyX;

    private boolean mShowSystemKeyBoard;

    private int mGap;

    private OnMyFocusChangeListener mMyFocusListener;

    private PopupWindow mPopup;

    private KeyboardView mKeyboardView;

    private int mAddedPadding;

    public SafeKeyBoardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wires the keyboard: it shows at the bottom of root, and scrollView is scrolled so the bottom
     * of nextView (plus the gap) stays above it. showNow shows the chosen keyboard at once when
     * the field has focus.
     */
    public void initSafeKeyBoardParams(ViewGroup root, SafeScrollView scrollView, View nextView, boolean showNow) {
        mRoot = root;
        mScrollView = scrollView;
        mNextView = nextView;
        mInited = true;
        applyInputMode();
        if (showNow && hasFocus()) {
            showChosenKeyboard();
        }
    }

    public void setUseSafeKeyBoard(boolean use) {
        mUseSafeKeyBoard = use;
        applyInputMode();
        if (!isSafeMode()) {
            hideSafeKeyBoard();
        }
    }

    public void setUseKeyX(boolean use) {
        mUseKeyX = use;
        hideSafeKeyBoard();
        mKeyboardView = null;
        mPopup = null;
    }

    public void setGap(int gap) {
        mGap = gap;
    }

    public void setOnMyFocusChangeListener(OnMyFocusChangeListener l) {
        mMyFocusListener = l;
    }

    /**
     * true keeps the field on the system soft input; the safe keyboard never opens.
     */
    public void setShowSystemKeyBoard(boolean show) {
        mShowSystemKeyBoard = show;
        applyInputMode();
        if (!isSafeMode()) {
            hideSafeKeyBoard();
        }
    }

    /** True when the safe keyboard replaces the system one. */
    protected boolean isSafeMode() {
        return mInited && mUseSafeKeyBoard && !mShowSystemKeyBoard;
    }

    private void applyInputMode() {
        boolean safe = isSafeMode();
        setShowSoftInputOnFocus(!safe);
        setShowInputMethod(!safe);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && isSafeMode()) {
            showSafeKeyBoard();
        } else if (!focused) {
            hideSafeKeyBoard();
        }
        if (mMyFocusListener != null) {
            mMyFocusListener.onMyFocusChange(this, focused);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled() && hasFocus() && isSafeMode()) {
            showSafeKeyBoard();
        }
        return handled;
    }

    @Override
    protected void onDetachedFromWindow() {
        hideSafeKeyBoard();
        super.onDetachedFromWindow();
    }

    private void showChosenKeyboard() {
        if (isSafeMode()) {
            showSafeKeyBoard();
        } else {
            hideSafeKeyBoard();
            updateInputMethod();
        }
    }

    /** True while the safe keyboard popup is showing. */
    private boolean isSafeKeyBoardShowing() {
        return mPopup != null && mPopup.isShowing();
    }

    private void showSafeKeyBoard() {
        if (isSafeKeyBoardShowing() || mRoot == null || mRoot.getWindowToken() == null) {
            return;
        }
        if (mPopup == null) {
            Context ctx = getContext();
            View content = LayoutInflater.from(ctx).inflate(
                    ResUtils.layout(ctx, "wallet_base_safekeyboard_popup"), null);
            mKeyboardView = (KeyboardView) content.findViewById(ResUtils.id(ctx, "safekeyboard_view"));
            mKeyboardView.setKeyboard(new SafeBaseKeyboard(ctx, ResUtils.xml(ctx,
                    mUseKeyX ? "wallet_base_safekeyboard_number_x" : "wallet_base_safekeyboard_number")));
            mKeyboardView.setPreviewEnabled(false);
            mKeyboardView.setOnKeyboardActionListener(mKeyListener);
            mPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        mPopup.showAtLocation(mRoot, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        scrollAboveKeyboard();
    }

    /** Hides the safe keyboard and removes the padding added for it. */
    private void hideSafeKeyBoard() {
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
        if (mScrollView != null && mAddedPadding > 0) {
            mScrollView.setPadding(mScrollView.getPaddingLeft(), mScrollView.getPaddingTop(),
                    mScrollView.getPaddingRight(), mScrollView.getPaddingBottom() - mAddedPadding);
            mAddedPadding = 0;
        }
    }

    /**
     * Scrolls so that the bottom of the next view plus the gap sits above the keyboard; bottom
     * padding lets short content scroll that far.
     */
    private void scrollAboveKeyboard() {
        if (mScrollView == null || mNextView == null) {
            return;
        }
        View content = mPopup.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(mRoot.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int keyboardHeight = content.getMeasuredHeight();
        if (mAddedPadding == 0 && keyboardHeight > 0) {
            mAddedPadding = keyboardHeight;
            mScrollView.setPadding(mScrollView.getPaddingLeft(), mScrollView.getPaddingTop(),
                    mScrollView.getPaddingRight(), mScrollView.getPaddingBottom() + mAddedPadding);
        }
        int[] rootPos = new int[2];
        int[] nextPos = new int[2];
        mRoot.getLocationInWindow(rootPos);
        mNextView.getLocationInWindow(nextPos);
        int keyboardTop = rootPos[1] + mRoot.getHeight() - keyboardHeight;
        final int delta = nextPos[1] + mNextView.getHeight() + mGap - keyboardTop;
        if (delta > 0) {
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.smoothScrollBy(0, delta);
                }
            });
        }
    }

    /** Inserts at the caret (replacing a selection); the field's filters apply. */
    private void insertChar(char c) {
        Editable text = getText();
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        text.replace(start, end, String.valueOf(c));
    }

    private void deleteChar() {
        Editable text = getText();
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        if (end > start) {
            text.delete(start, end);
        } else if (start > 0) {
            text.delete(start - 1, start);
        }
    }

    private final KeyboardView.OnKeyboardActionListener mKeyListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            if (primaryCode >= '0' && primaryCode <= '9') {
                insertChar((char) primaryCode);
            } else if (primaryCode == KEY_X && mUseKeyX) {
                insertChar('X');
            } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                deleteChar();
            } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
                hideSafeKeyBoard();
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }
    };
}
