/*
 * Static accessors for values the wallet home screen keeps in one preferences file named
 * com.baidu.wallet.preferences_name, each read or write going through SharedPreferencesUtils.
 * Getters pass a typed default and cast the result to that type, so the cast assumes each key
 * holds the type of its default. Recommendation and banner status keys are built per caller by
 * appending a sender string or an integer to a fixed prefix.
 */
package com.baidu.home.prefs;

import android.content.Context;

import com.baidu.wallet.core.utils.SharedPreferencesUtils;

public final class HomePrefs {

    private HomePrefs() {}

    /**
     * The key is built per sender, so sender "home" stores under key_recommend_home, and different
     * sender strings get separate entries.
     */
    public static void setRecommend(Context context, String sender, int action) {
        SharedPreferencesUtils.setParam(context, "com.baidu.wallet.preferences_name",
                "key_recommend_" + sender, Integer.valueOf(action));
    }

    /**
     * Returns -1 when nothing is stored for this sender; a stored -1 reads back the same way.
     */
    public static int getRecommend(Context context, String sender) {
        return (Integer) SharedPreferencesUtils.getParam(context,
                "com.baidu.wallet.preferences_name",
                "key_recommend_" + sender, Integer.valueOf(-1));
    }

    /**
     * The balance time is kept as a string with an empty default, unlike the cashback and yue
     * times, which are longs defaulting to 0.
     */
    public static String getNewBalanceTime(Context ctx) {
        return (String) com.baidu.wallet.core.utils.SharedPreferencesUtils.getParam(ctx,
                "com.baidu.wallet.preferences_name",
                "key_new_balance_time_for_wallethome", "");
    }

    public static void setNewBalanceTime(Context ctx, String time) {
        com.baidu.wallet.core.utils.SharedPreferencesUtils.setParam(ctx,
                "com.baidu.wallet.preferences_name",
                "key_new_balance_time_for_wallethome", time);
    }

    public static long getNewCashbackTime(Context ctx) {
        return (Long) com.baidu.wallet.core.utils.SharedPreferencesUtils.getParam(ctx,
                "com.baidu.wallet.preferences_name",
                "key_new_cashback_time_for_wallethome", 0L);
    }

    /**
     * The long is autoboxed to Long, matching the Long cast in getNewCashbackTime.
     */
    public static void setNewCashbackTime(Context ctx, long time) {
        com.baidu.wallet.core.utils.SharedPreferencesUtils.setParam(ctx,
                "com.baidu.wallet.preferences_name",
                "key_new_cashback_time_for_wallethome", time);
    }

    /**
     * Kept under its own key, separate from the cashback time, and read back as 0 until first set.
     */
    public static void setNewCashbackClickFlag(Context ctx, long lastUpdateTime) {
        com.baidu.wallet.core.utils.SharedPreferencesUtils.setParam(ctx,
                "com.baidu.wallet.preferences_name",
                "key_new_cashback_time_click_flag_for_wallethome", lastUpdateTime);
    }

    public static long getNewCashbackClickFlag(Context ctx) {
        return (Long) com.baidu.wallet.core.utils.SharedPreferencesUtils.getParam(ctx,
                "com.baidu.wallet.preferences_name",
                "key_new_cashback_time_click_flag_for_wallethome", 0L);
    }

    public static long getNewYueClickFlag(Context ctx) {
        return (Long) com.baidu.wallet.core.utils.SharedPreferencesUtils.getParam(ctx,
                "com.baidu.wallet.preferences_name",
                "key_new_yue_time_click_flag_for_wallethome", 0L);
    }

    /**
     * Long.valueOf boxes explicitly, storing the same Long type that getNewYueClickFlag casts to.
     */
    public static void setNewYueClickFlag(Context ctx, long lastUpateTime) {
        com.baidu.wallet.core.utils.SharedPreferencesUtils.setParam(ctx,
                "com.baidu.wallet.preferences_name",
                "key_new_yue_time_click_flag_for_wallethome", Long.valueOf(lastUpateTime));
    }

    public static long getNewYueTime(Context ctx) {
        return (Long) com.baidu.wallet.core.utils.SharedPreferencesUtils.getParam(ctx,
                "com.baidu.wallet.preferences_name",
                "key_new_yue_time_for_wallethome", 0L);
    }

    public static void setNewYueTime(Context ctx, long time) {
        com.baidu.wallet.core.utils.SharedPreferencesUtils.setParam(ctx,
                "com.baidu.wallet.preferences_name",
                "key_new_yue_time_for_wallethome", time);
    }

    /**
     * Unlike the other time keys, the coupon key has no _for_wallethome suffix; the time is a
     * string that defaults to empty.
     */
    public static String getNewCouponTime(Context ctx) {
        return (String) com.baidu.wallet.core.utils.SharedPreferencesUtils.getParam(ctx,
                "com.baidu.wallet.preferences_name",
                "key_new_coupon_time", "");
    }

    public static void setNewCouponTime(Context ctx, String time) {
        com.baidu.wallet.core.utils.SharedPreferencesUtils.setParam(ctx,
                "com.baidu.wallet.preferences_name",
                "key_new_coupon_time", time);
    }

    public static void setBannerStatus(Context context, int status) {
        SharedPreferencesUtils.setParam(context, "com.baidu.wallet.preferences_name",
                "key_banner_status", Integer.valueOf(status));
    }

    /**
     * Returns 0 when no status has been saved.
     */
    public static int getBannerStatus(Context context) {
        return (Integer) SharedPreferencesUtils.getParam(context, "com.baidu.wallet.preferences_name",
                "key_banner_status", 0);
    }

    /**
     * The int is appended directly to the prefix, so key 2 uses key_banner_status2, an entry
     * separate from the unkeyed key_banner_status used by setBannerStatus.
     */
    public static void setBannerStatusForKey(Context context, int status, int key) {
        SharedPreferencesUtils.setParam(context, "com.baidu.wallet.preferences_name", "key_banner_status" + key, Integer.valueOf(status));
    }

    /**
     * Defaults to 0 for each key, like getBannerStatus.
     */
    public static int getBannerStatusForKey(Context context, int key) {
        return (Integer) SharedPreferencesUtils.getParam(context, "com.baidu.wallet.preferences_name",
                "key_banner_status" + key, 0);
    }

    /**
     * The cache key and cache value are two independent entries: setting one does not update the
     * other, and each reads back empty until set.
     */
    public static String getUserCachKey(Context context) {
        return (String) SharedPreferencesUtils.getParam(context, "com.baidu.wallet.preferences_name",
                "user_cach_key", "");
    }

    public static void setUserCachKey(Context context, String key) {
        SharedPreferencesUtils.setParam(context, "com.baidu.wallet.preferences_name",
                "user_cach_key", key);
    }

    public static String getUserCachValue(Context context) {
        return (String) SharedPreferencesUtils.getParam(context, "com.baidu.wallet.preferences_name",
                "user_cach_value", "");
    }

    public static void setUserCachValue(Context context, String value) {
        SharedPreferencesUtils.setParam(context, "com.baidu.wallet.preferences_name",
                "user_cach_value", value);
    }
}
