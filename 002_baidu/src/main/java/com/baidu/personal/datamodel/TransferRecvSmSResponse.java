package com.baidu.personal.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * How the SMS code input for receiving a transfer is configured.
 */
public class TransferRecvSmSResponse implements IBeanResponse {

    /** "0" digits only; other values allow any text. */
    public String sms_type;

    /** Longest code. */
    public String sms_length;

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {

    }
}
