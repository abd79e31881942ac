package com.baidu.balance.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * Answer of the withdraw application.
 */
public class WithdrawResponse implements IBeanResponse {

    /** Arrival time tip, shown on the result screen. */
    public String estimated_msg;

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {

    }
}
