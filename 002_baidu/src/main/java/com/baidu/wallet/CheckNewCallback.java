/*
 * Turns the bean response of the new-content check into CheckNewListener calls, always posted to
 * the main Looper. The listener receives the server's lastest_time when it is present. It receives
 * an empty string when the response is null, the time is empty, or the request fails, so an empty
 * string is the one "nothing to report" signal.
 */
package com.baidu.wallet;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.android.pay.CheckNewListener;
import com.baidu.home.datamodel.CheckNewResponse;
import com.baidu.wallet.core.beans.IBeanResponseCallback;

class CheckNewCallback implements IBeanResponseCallback {

    final CheckNewListener listener;
    final WalletLauncher launcher;

    CheckNewCallback(WalletLauncher launcher, CheckNewListener listener) {
        this.launcher = launcher;
        this.listener = listener;
    }

    @Override
    public void onBeanExecSuccess(final int taskId, final Object realData, final String rawData) {
        final CheckNewResponse response = (CheckNewResponse) realData;
        // Posting to the main Looper runs the listener on the UI thread, whichever thread the bean
        // reports on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response != null && !TextUtils.isEmpty(response.lastest_time)) {
                    listener.onCheckNew(response.lastest_time);
                } else {
                    listener.onCheckNew("");
                }
            }
        });
    }

    @Override
    public void onBeanExecFailure(final int taskId, final int errCode, final String errorMsg) {
        // Failure details are dropped, and the listener sees the same empty string as for an empty
        // response.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                listener.onCheckNew("");
            }
        });
    }
}
