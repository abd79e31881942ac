/*
 * Routes log calls to android.util.Log, passing each message through String.valueOf so a null
 * message is logged as the text null. The overloads without a tag use the shared BaiduWallet tag;
 * the others take the caller's tag.
 */
package com.baidu.wallet.core.utils;

import android.util.Log;

/**
 * Wrappers over android.util.Log.
 */
public class LogUtil {

    private static final String TAG = "BaiduWallet";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    /** Logs at error level. */
    public static void errord(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logd(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logd(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /** Logs the current stack trace. */
    public static void traces() {
        // The new Throwable is never thrown; Log.d prints its stack, which starts at this method.
        Log.d(TAG, "traces", new Throwable());
    }
}
