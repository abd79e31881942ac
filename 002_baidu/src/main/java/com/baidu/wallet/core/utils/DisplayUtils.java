package com.baidu.wallet.core.utils;

import android.content.Context;

/**
 * Unit conversion and screen size.
 */
public class DisplayUtils {

    /** dp to pixels, rounded. */
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /** Screen width in pixels. */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** sp to pixels, rounded. */
    public static int sp2px(float sp, float scaledDensity) {
        return (int) (sp * scaledDensity + 0.5f);
    }
}
