package com.baidu.personal.utils;

import android.content.Context;

/**
 * Process-wide flags of the personal pages.
 */
public final class SessionManager {

    private static boolean sTopBannerShown;

    private SessionManager() {
    }

    public static void setTopBannerShown(Context context, boolean shown) {
        sTopBannerShown = shown;
    }

    /**
     * The last value set, false by default.
     */
    public static boolean isTopBannerShown(Context context) {
        return sTopBannerShown;
    }
}
