/*
 * Shows a row of six dot views that mirror the length of an inner EditText from the
 * wallet_base_view_six_pwd layout. After each text change, the first len dots are made visible and
 * the rest are set to gone. The registered listener then receives the new length.
 */
package com.baidu.wallet.base.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * 六位数字密码框
 */
public class SixNumberPwdView extends LinearLayout implements TextWatcher {

    public interface OnPwdChangedListener {

        public void onPwdChanged(int len);

    }

    /**
     * Sets the number of dots. Text longer than this still shows only six.
     */
    public static final int PWD_LEN = 6;

    private View[] dots = new View[PWD_LEN];

    private EditText pwdInput;

    private OnPwdChangedListener pwdListener;

    public SixNumberPwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated into this view, so findViewById here finds the input and the
        // dots.
        View v = inflater.inflate(ResUtils.layout(context, "wallet_base_view_six_pwd"), this);

        pwdInput = (EditText) v.findViewById(ResUtils.id(context, "pwd_input"));
        dots[0] = findViewById(ResUtils.id(context, "pwd_iv_1"));
        dots[1] = findViewById(ResUtils.id(context, "pwd_iv_2"));
        dots[2] = findViewById(ResUtils.id(context, "pwd_iv_3"));
        dots[3] = findViewById(ResUtils.id(context, "pwd_iv_4"));
        dots[4] = findViewById(ResUtils.id(context, "pwd_iv_5"));
        dots[5] = findViewById(ResUtils.id(context, "pwd_iv_6"));

        pwdInput.addTextChangedListener(this);
        // Syncs the dots with any text the input already holds.
        updateDots();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateDots();
        // Called after the dots are updated, so the listener sees a view that matches s.length().
        if (pwdListener != null) {
            pwdListener.onPwdChanged(s.length());
        }
    }

    private void updateDots() {
        int len = pwdInput.getText().length();
        for (int i = 0; i < PWD_LEN; ++i) {
            if (i < len) {
                dots[i].setVisibility(View.VISIBLE);
            } else {
                dots[i].setVisibility(View.GONE);
            }
        }
    }

    public String getPwd() {
        return pwdInput.getText().toString();
    }

    public void resetPwd() {
        LogUtil.logd("resetPwd");
        pwdInput.setText("");
    }

    public void addSixNumberPwdChangedListenter(OnPwdChangedListener listener) {
        // Only one listener is kept, and a later call replaces it.
        pwdListener = listener;
    }

    /**
     * Casts the input to PluginEditText, so the layout's pwd_input must be one.
     */
    public void setShowInputMethod(boolean show) {
        ((PluginEditText) pwdInput).setShowInputMethod(show);
    }
}
