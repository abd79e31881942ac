package com.baidu.wallet.core.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;

/**
 * Routes NFC tags to the pay screen in front, so no other app takes them.
 */
public class NFCUtil {

    private static NFCUtil instance;

    public static synchronized NFCUtil getInstance() {
        if (instance == null) {
            instance = new NFCUtil();
        }
        return instance;
    }

    /** Sends tags to this activity while it is in front; nothing without an adapter. */
    public void enableForegroundDispatch(Activity activity) {
        NfcAdapter adapter = adapter(activity);
        if (adapter == null) {
            return;
        }
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        try {
            adapter.enableForegroundDispatch(activity, pi, null, null);
        } catch (Exception e) {
            LogUtil.d("NFCUtil", "enableForegroundDispatch: " + e);
        }
    }

    /** Stops sending tags to this activity. */
    public void disableForegroundDispatch(Activity activity) {
        NfcAdapter adapter = adapter(activity);
        if (adapter == null) {
            return;
        }
        try {
            adapter.disableForegroundDispatch(activity);
        } catch (Exception e) {
            LogUtil.d("NFCUtil", "disableForegroundDispatch: " + e);
        }
    }

    private NfcAdapter adapter(Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            return NfcAdapter.getDefaultAdapter(activity);
        } catch (Exception e) {
            return null;
        }
    }
}
