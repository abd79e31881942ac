package com.baidu.wallet.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * "Account must be normalised" handling (server codes 100035 → type 1, 100036 → type 2).
 * No normalisation page is part of this program, so the step ends at once as not done: the
 * screen's callback hears a failure and the registered listener is told.
 */
public class PassUtil {

    /** Result code of a normalisation that did not happen. */
    private static final int RESULT_FAILED = -1;

    private static IPassNormalize registered;
    private static PassNormalize pending;

    /** Told of a normalisation's result. */
    public interface IPassNormalize {
        boolean onNormalize(Context context, int type, Map data);
    }

    /** Base callback of the screens: forwards to the registered listener; true on success. */
    public static class PassNormalize implements IPassNormalize {
        @Override
        public boolean onNormalize(Context context, int type, Map data) {
            if (registered != null) {
                registered.onNormalize(context, type, data);
            }
            return type == 0;
        }
    }

    /** The host-side listener (BaiduWallet forwards login changes to the host). */
    public static void registerPassNormalize(IPassNormalize listener) {
        registered = listener;
    }

    /** Shows the message and runs the normalisation step; the callback hears its end. */
    public static void passNormalized(final Context ctx, String msg, int type, final PassNormalize callback) {
        pending = callback;
        GlobalUtils.toast(ctx, msg);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pending != callback || callback == null) {
                    return;
                }
                pending = null;
                callback.onNormalize(ctx, RESULT_FAILED, new HashMap<String, String>());
            }
        });
    }

    /** A new screen drops a callback left by an earlier one. */
    public static void onCreate() {
        pending = null;
    }
}
