/*
 * Keeps a process-wide protection flag and records when the logged-in user last passed a scan-code
 * password check. The user is keyed by an MD5 hash of the first non-empty login identifier found.
 * Nothing is stored when there is no login data. Callers reach the single instance through
 * getInstance, which is synchronized so concurrent first calls create only one object.
 */
package com.baidu.scancode;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.utils.Md5Utils;
import com.baidu.wallet.core.utils.SharedPreferencesUtils;

public final class ScanCodeProtection {

    /**
     * Starts false in the constructor, and only setProtectionEnabled changes it.
     */
    private boolean protectionEnabled;

    private static ScanCodeProtection instance = null;

    public static synchronized ScanCodeProtection getInstance() {
        if (instance == null) {
            instance = new ScanCodeProtection();
        }
        return instance;
    }

    private ScanCodeProtection() {
        protectionEnabled = false;
    }

    public void setProtectionEnabled(boolean enabled) {
        protectionEnabled = enabled;
    }

    /**
     * Stores time under the key hash + "time" in the "ScanCodeProtectionCheck" preferences. It
     * does nothing when getLoginHash yields null or an empty string.
     */
    public void saveCheckTime(Context ctx, String time) {
        String loginHash = getLoginHash(ctx);
        if (!TextUtils.isEmpty(loginHash)) {
            SharedPreferencesUtils.setParam(ctx,
                    "ScanCodeProtectionCheck", loginHash + "time", time);
        }
    }

    /**
     * Tries, in order, the uid, name and token entries of the login data, each key suffixed with
     * the current environment string, and then the wallet login token. The first non-empty one is
     * hashed. Returns null when login data is absent or all four are empty.
     */
    private String getLoginHash(Context ctx) {
        String next = DebugConfig.getInstance(ctx).getEnvironment();

        // Null login data returns at once, even when getLoginToken would have had a value.
        if (BaiduWallet.getInstance().getLoginData() == null) {
            return null;
        }
        String uid = (String) BaiduWallet.getInstance().getLoginData().get(
                "loginUid" + next);
        if (!TextUtils.isEmpty(uid)) {
            return Md5Utils.toMD5(uid);
        }
        String name = (String) BaiduWallet.getInstance().getLoginData().get(
                "loginName" + next);
        if (!TextUtils.isEmpty(name)) {
            return Md5Utils.toMD5(name);
        }
        String token = (String) BaiduWallet.getInstance().getLoginData().get(
                "loginToken" + next);
        if (!TextUtils.isEmpty(token)) {
            return Md5Utils.toMD5(token);
        }
        String loginToken = BaiduWallet.getInstance().getLoginToken();
        if (!TextUtils.isEmpty(loginToken)) {
            return Md5Utils.toMD5(loginToken);
        }
        return null;
    }

}
