package com.baidu.wallet.core.utils;

import android.text.TextUtils;

/**
 * Input checks for the forms.
 */
public class CheckUtils {

    private static long lastClickTime;

    /** True when called again within 500 ms of the last call. */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        long diff = now - lastClickTime;
        lastClickTime = now;
        return diff >= 0 && diff < 500;
    }

    /** An 11-digit mobile number starting with 1 (spaces ignored). */
    public static boolean isMobileAvailable(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return false;
        }
        return mobile.replace(" ", "").matches("1\\d{10}");
    }

    /** An SMS code: 4 to 10 letters or digits. */
    public static boolean isVodeAvailable(String code) {
        return !TextUtils.isEmpty(code) && code.matches("[0-9a-zA-Z]{4,10}");
    }

    /** A real name: 2 to 20 Chinese characters or letters, "·" allowed. */
    public static boolean isUserNameAvailable(String name) {
        return !TextUtils.isEmpty(name) && name.matches("[\\u4e00-\\u9fa5a-zA-Z·•]{2,20}");
    }

    /** An ID card number: 15 digits, or 17 digits and a digit or X. */
    public static boolean isIDcardAvailable(String id) {
        return !TextUtils.isEmpty(id) && id.matches("\\d{15}|\\d{17}[0-9xX]");
    }

    /** A CVV2: exactly 3 digits. */
    public static boolean isBandCardEndAvailable(String cvv) {
        return !TextUtils.isEmpty(cvv) && cvv.matches("\\d{3}");
    }
}
