package com.baidu.personal.transfer;

import android.content.Context;
import android.content.Intent;

import com.baidu.personal.ui.GatheringResultActivity;
import com.baidu.personal.ui.TransferRecvSmsActivity;

/**
 * Starts the steps of receiving a transfer: the SMS check, or the result when no check is needed.
 * Both read the TransfRecvRequest cached under "request_id_tranfer_recv".
 */
public final class TransferReceiveManager {

    /**
     * Told which step was started: true for the SMS check, false for the result.
     */
    public interface ReceiveCallback {
        void onResult(boolean isShowVcode);
    }

    private static TransferReceiveManager instance;

    private TransferReceiveManager() {
    }

    public static synchronized TransferReceiveManager getInstance() {
        if (instance == null) {
            instance = new TransferReceiveManager();
        }
        return instance;
    }

    /**
     * Opens the SMS check screen.
     */
    public void startSmsVerify(Context ctx, ReceiveCallback cb) {
        ctx.startActivity(new Intent(ctx, TransferRecvSmsActivity.class));
        if (cb != null) {
            cb.onResult(true);
        }
    }

    /**
     * Opens the result screen (receipt confirmed without SMS).
     */
    public void showReceiveResult(Context ctx, ReceiveCallback cb) {
        ctx.startActivity(new Intent(ctx, GatheringResultActivity.class));
        if (cb != null) {
            cb.onResult(false);
        }
    }
}
