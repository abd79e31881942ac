package com.baidu.wallet.base.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * A number field that groups its digits with spaces while typing: type 13 is a mobile number
 * (3-4-4, at most 13 characters), type 24 a bank card (groups of 4, at most 24 characters).
 */
public class DivisionEditText extends SafeKeyBoardEditText {

    /** Mobile number: 3-4-4. */
    private static final int TYPE_MOBILE = 13;

    /** Bank card: groups of four. */
    private static final int TYPE_BANK_CARD = 24;

    private int mViewType = TYPE_BANK_CARD;

    private boolean mFormatEnable = true;

    private boolean mFormatting;

    /** Set when the last edit removed only a space; the digit before it goes too. */
    private int mDeletedSpaceAt = -1;

    public DivisionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mDeletedSpaceAt = (!mFormatting && count == 1 && after == 0 && s.charAt(start) == ' ')
                        ? start : -1;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                format(s);
            }
        });
    }

    /**
     * 13 mobile number, 24 bank card; both take digits (the phone input class, whose key
     * listener lets the grouping spaces in).
     */
    public void setViewType(int type) {
        mViewType = type;
        setInputType(InputType.TYPE_CLASS_PHONE);
        applyLengthFilter();
        format(getText());
    }

    /**
     * false turns grouping and the length limit off (the field then shows a label).
     */
    public void setFormatEnable(boolean enable) {
        mFormatEnable = enable;
        applyLengthFilter();
        if (enable) {
            format(getText());
        }
    }

    /**
     * The text without spaces: the value sent to the server.
     */
    public String getRealText() {
        return getText().toString().replace(" ", "");
    }

    private void applyLengthFilter() {
        if (mFormatEnable) {
            setFilters(new InputFilter[] { new InputFilter.LengthFilter(mViewType) });
        } else {
            setFilters(new InputFilter[0]);
        }
    }

    /** True when a space goes before the digit at index i (0-based) of the plain digits. */
    private boolean spaceBefore(int i) {
        if (mViewType == TYPE_MOBILE) {
            return i == 3 || i == 7;
        }
        return i > 0 && i % 4 == 0;
    }

    /**
     * Regroups the text; the caret stays after the same digit as before.
     */
    private void format(Editable s) {
        if (mFormatting || !mFormatEnable || s == null) {
            return;
        }
        mFormatting = true;
        try {
            int caret = getSelectionEnd();
            if (mDeletedSpaceAt > 0 && mDeletedSpaceAt <= s.length()) {
                // Deleting a space alone removes the digit before it.
                caret = mDeletedSpaceAt - 1;
                s.delete(caret, caret + 1);
            }
            mDeletedSpaceAt = -1;
            if (caret < 0 || caret > s.length()) {
                caret = s.length();
            }
            int digitsBeforeCaret = 0;
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == ' ') {
                    continue;
                }
                digits.append(c);
                if (i < caret) {
                    digitsBeforeCaret++;
                }
            }
            StringBuilder formatted = new StringBuilder();
            int newCaret = 0;
            for (int i = 0; i < digits.length(); i++) {
                if (spaceBefore(i)) {
                    formatted.append(' ');
                }
                formatted.append(digits.charAt(i));
                if (i + 1 == digitsBeforeCaret) {
                    newCaret = formatted.length();
                }
            }
            if (formatted.length() > mViewType) {
                formatted.setLength(mViewType);
            }
            newCaret = Math.min(newCaret, formatted.length());
            if (!formatted.toString().equals(s.toString())) {
                s.replace(0, s.length(), formatted);
            }
            setSelection(Math.min(newCaret, getText().length()));
        } finally {
            mFormatting = false;
        }
    }
}
