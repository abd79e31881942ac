package com.baidu.paysdk.storage;

import android.content.Context;

import com.baidu.wallet.core.utils.SharedPreferencesUtils;

/** Persistent pay settings in one preferences file. */
public class PayPreferences {

    private static final String FILE = "com.baidu.paysdk.preferences";

    /** Switch of the privacy protection (SecurityCenterActivity). */
    public static final String KEY_PRIVACY_PROTECTION = "privacy_protection";

    /** Switch "hide the amounts on the home page" (SecurityCenterActivity). */
    public static final String KEY_AMOUNT_HIDDEN = "amount_hidden";

    private static final String KEY_UID = "pay_uid";

    private static final String KEY_HAS_CARD = "has_bound_card";

    private PayPreferences() {
    }

    public static boolean getBoolean(Context ctx, String key, boolean def) {
        return (Boolean) SharedPreferencesUtils.getParam(ctx, FILE, key, Boolean.valueOf(def));
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        SharedPreferencesUtils.setParam(ctx, FILE, key, Boolean.valueOf(value));
    }

    /** Writes the user of the last cashier answer and whether he has a bound card. */
    public static void setUser(Context ctx, String uid, boolean hasBoundCard) {
        SharedPreferencesUtils.setParam(ctx, FILE, KEY_UID, uid == null ? "" : uid);
        putBoolean(ctx, KEY_HAS_CARD, hasBoundCard);
    }

    public static String getUid(Context ctx) {
        return (String) SharedPreferencesUtils.getParam(ctx, FILE, KEY_UID, "");
    }

    /** Same stored id as getUid (the home cache is written under one and read under the other). */
    public static String getUserId(Context ctx) {
        return getUid(ctx);
    }

    public static boolean hasBoundCard(Context ctx) {
        return getBoolean(ctx, KEY_HAS_CARD, false);
    }

    public static boolean isAmountHidden(Context ctx) {
        return getBoolean(ctx, KEY_AMOUNT_HIDDEN, false);
    }

    /** The home page follows the same switch as the amounts. */
    public static boolean isHomeHidden(Context ctx) {
        return isAmountHidden(ctx);
    }
}
