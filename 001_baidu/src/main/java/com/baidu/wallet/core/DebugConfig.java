package com.baidu.wallet.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The environment switch and the server addresses. Each host getter resolves its value on every
 * call: Java system property "wallet.host.&lt;name&gt;", else "wallet.host"; then the stored setting
 * "host_&lt;name&gt;" in the preferences "wallet_debug_config"; else the local default.
 */
public class DebugConfig {

    /** Preferences file of the settings. */
    public static final String PREFS_NAME = "wallet_debug_config";

    private static final String KEY_ENVIRONMENT = "environment";

    private static final String ENVIRONMENT_QA = "QA";

    private static final String ENVIRONMENT_ONLINE = "ONLINE";

    private static final String DEFAULT_HOST = "http://127.0.0.1:8080";

    /** Path of the plugin-config query on the plugin host. */
    private static final String PLUGIN_PATH = "/plugin/config";

    private static DebugConfig sInstance;

    private final Context mContext;

    private DebugConfig(Context context) {
        mContext = context;
    }

    /** The single instance; keeps the application context (a new application gets a new one). */
    public static synchronized DebugConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new DebugConfig(app);
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** "QA", "RD" or "ONLINE". */
    public String getEnvironment() {
        return prefs().getString(KEY_ENVIRONMENT, ENVIRONMENT_ONLINE);
    }

    /** Stores the QA environment. */
    public void changeQA() {
        prefs().edit().putString(KEY_ENVIRONMENT, ENVIRONMENT_QA).commit();
    }

    /** Stores the online environment. */
    public void changeOnline() {
        prefs().edit().putString(KEY_ENVIRONMENT, ENVIRONMENT_ONLINE).commit();
    }

    public String getWalletHttpsHost() {
        return host("https");
    }

    public String getWalletNfcHost() {
        return host("nfc");
    }

    public String getWalletPassportHost() {
        return host("passport");
    }

    /** The full URL of the plugin-config query: a plugin setting with a path is used as is. */
    public String getWalletPluginHost() {
        String value = host("plugin");
        int start = value.indexOf("://");
        if (value.indexOf('/', start < 0 ? 0 : start + 3) > 0) {
            return value;
        }
        return value + PLUGIN_PATH;
    }

    public String getCouponHost() {
        return host("coupon");
    }

    private String host(String name) {
        String value = System.getProperty("wallet.host." + name);
        if (TextUtils.isEmpty(value)) {
            value = System.getProperty("wallet.host");
        }
        if (TextUtils.isEmpty(value)) {
            value = prefs().getString("host_" + name, null);
        }
        if (TextUtils.isEmpty(value)) {
            value = DEFAULT_HOST;
        }
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }
}
