package com.baidu.balance.state;

import android.content.Context;

import com.baidu.wallet.core.utils.SharedPreferencesUtils;

/**
 * Remembers whether the balance screen's tip banner may still be shown and the last seen
 * recv_create_time of the balance. Both persist in the wallet preferences and are read once
 * into a static copy, which release drops.
 */
public final class WalletBannerCache {

    private static final String PREFS = "com.baidu.wallet.preferences_name";

    private static final String KEY_SHOW_BANNER = "key_balance_show_top_banner";

    private static final String KEY_RECV_CREATE_TIME = "key_balance_recv_create_time";

    private static Boolean sShowBanner;

    private static String sRecvCreateTime;

    private WalletBannerCache() {
    }

    public static synchronized boolean shouldShowBanner(Context context) {
        if (sShowBanner == null) {
            sShowBanner = (Boolean) SharedPreferencesUtils.getParam(context, PREFS, KEY_SHOW_BANNER,
                    Boolean.TRUE);
        }
        return sShowBanner.booleanValue();
    }

    public static synchronized void setShowBanner(Context context, boolean show) {
        sShowBanner = Boolean.valueOf(show);
        SharedPreferencesUtils.setParam(context, PREFS, KEY_SHOW_BANNER, sShowBanner);
    }

    public static synchronized void saveRecvCreateTime(Context context, String time) {
        sRecvCreateTime = time == null ? "" : time;
        SharedPreferencesUtils.setParam(context, PREFS, KEY_RECV_CREATE_TIME, sRecvCreateTime);
    }

    /**
     * The last saved time, "" when none.
     */
    public static synchronized String getRecvCreateTime(Context context) {
        if (sRecvCreateTime == null) {
            sRecvCreateTime = (String) SharedPreferencesUtils.getParam(context, PREFS,
                    KEY_RECV_CREATE_TIME, "");
            if (sRecvCreateTime == null) {
                sRecvCreateTime = "";
            }
        }
        return sRecvCreateTime;
    }

    /**
     * Drops the in-memory copy; the next read goes to the preferences again.
     */
    public static synchronized void release(Context context) {
        sShowBanner = null;
        sRecvCreateTime = null;
    }
}
