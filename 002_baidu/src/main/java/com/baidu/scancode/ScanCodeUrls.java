/*
 * Builds the help and rules page URLs on the wallet HTTPS host of the current debug environment.
 */
package com.baidu.scancode;

import android.content.Context;

import com.baidu.wallet.core.DebugConfig;

public class ScanCodeUrls {

    /**
     * Only the help URL carries sdk=yes, while both pass titlebar=no.
     */
    public static String getHelpUrl(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(DebugConfig.getInstance(context).getWalletHttpsHost()).append("/content/mywallet/o2o/b2c/help.html?titlebar=no&sdk=yes");
        return sb.toString();
    }

    public static String getRulesUrl(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(DebugConfig.getInstance(context).getWalletHttpsHost()).append("/content/mywallet/o2o/b2c/rules.html?titlebar=no");
        return sb.toString();
    }
}
