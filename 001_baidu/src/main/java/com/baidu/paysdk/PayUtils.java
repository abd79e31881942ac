package com.baidu.paysdk;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pay.SafePay;
import com.baidu.wallet.base.datamodel.AccountManager;

/** Helpers for sensitive request fields and the login cookie of wallet pages and requests. */
public class PayUtils {

    private PayUtils() {
    }

    /** The protected form of a sensitive field value (e.g. "phone_number"); "" stays "". */
    public static String encrypt(String fieldType, String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String enc = SafePay.getInstance().encryptProxy(value);
        return enc == null ? "" : enc;
    }

    /** The login credential of the current user: "BDUSS=..." for login type 0, "token=..." else. */
    public static String getCookie(Context ctx) {
        if (ctx == null) {
            return "";
        }
        AccountManager am = AccountManager.getInstance(ctx);
        if (!am.isLogin()) {
            return "";
        }
        return (am.getLoginType() == AccountManager.LOGIN_TYPE_BDUSS ? "BDUSS=" : "token=") + am.getTokenValue();
    }
}
