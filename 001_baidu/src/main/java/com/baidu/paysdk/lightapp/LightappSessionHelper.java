/*
 * Puts a BDUSS cookie into the WebView CookieManager for three fixed domains and for the wallet
 * HTTPS and coupon hosts from DebugConfig, then flushes the cookies. syncBduss uses the value
 * given or falls back to the logged-in account's token.
 */
package com.baidu.paysdk.lightapp;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.DebugConfig;

/** Writes the login cookie for the domains the in-wallet browser accepts and the wallet's hosts. */
public class LightappSessionHelper {

    private static final String[] DOMAINS = {".baidu.com", ".nuomi.com", ".baifubao.com"};

    private LightappSessionHelper() {
    }

    /** Writes BDUSS=bduss; with null the current wallet login (type 0) is used. */
    public static void syncBduss(Context ctx, String bduss) {
        if (bduss == null) {
            AccountManager am = AccountManager.getInstance(ctx);
            // The fallback applies only when the account is logged in with the BDUSS login type;
            // otherwise nothing is written.
            if (!am.isLogin() || am.getLoginType() != AccountManager.LOGIN_TYPE_BDUSS) {
                return;
            }
            bduss = am.getTokenValue();
        }
        // An empty value, whether given or taken from the account, writes no cookie.
        if (TextUtils.isEmpty(bduss)) {
            return;
        }
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        for (String domain : DOMAINS) {
            // The leading dot in the domain attribute lets the cookie reach subdomains.
            cm.setCookie(domain, "BDUSS=" + bduss + "; domain=" + domain + "; path=/");
        }
        DebugConfig config = DebugConfig.getInstance(ctx);
        for (String host : new String[] {config.getWalletHttpsHost(), config.getCouponHost()}) {
            cm.setCookie(host, "BDUSS=" + bduss + "; path=/");
        }
        // Persists the cookies now instead of waiting for the next automatic sync.
        cm.flush();
    }
}
