package com.baidu.wallet.core.utils.support;

import android.view.View;

/**
 * View helpers.
 */
public class ViewHelper {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
