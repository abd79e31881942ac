package com.baidu.wallet.core.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Dialog, toast and keyboard helpers that tolerate finishing screens.
 */
public class GlobalUtils {

    /** Bundle key of the message safeShowDialog hands to onPrepareDialog(int, Dialog, Bundle). */
    public static final String DIALOG_MSG = "dialog_msg";

    /** Shows the numbered dialog unless the activity is gone; the message goes into the bundle. */
    public static void safeShowDialog(Activity act, int id, String msg) {
        if (act == null || act.isFinishing()) {
            return;
        }
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(msg)) {
            bundle.putString(DIALOG_MSG, msg);
        }
        try {
            act.showDialog(id, bundle);
        } catch (Exception e) {
            LogUtil.d("GlobalUtils", "safeShowDialog " + id + ": " + e);
        }
    }

    /** Dismisses the numbered dialog; a dialog never shown is ignored. */
    public static void safeDismissDialog(Activity act, int id) {
        if (act == null) {
            return;
        }
        try {
            act.dismissDialog(id);
        } catch (Exception e) {
            // never shown
        }
    }

    /** Shows a short toast; nothing for empty text. */
    public static void toast(Context ctx, CharSequence text) {
        if (ctx == null || TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /** Hides the soft keyboard of the activity's focused window. */
    public static void hideKeyboard(Activity act) {
        if (act == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = act.getCurrentFocus();
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Shows the soft keyboard for the view (posted). */
    public static void showInputMethod(Context ctx, final View view) {
        if (ctx == null || view == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                imm.showSoftInput(view, 0);
            }
        });
    }
}
