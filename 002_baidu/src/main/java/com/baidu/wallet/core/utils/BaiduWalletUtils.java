package com.baidu.wallet.core.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Small helpers shared by the wallet's launchers.
 */
public class BaiduWalletUtils {

    /** Applies the wallet's open transition right after startActivity, when the context is an activity. */
    public static void startActivityAnim(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
