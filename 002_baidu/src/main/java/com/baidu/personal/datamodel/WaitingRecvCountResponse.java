package com.baidu.personal.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * Number of transfers waiting to be received (integer text).
 */
public class WaitingRecvCountResponse implements IBeanResponse {

    public String count;

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {

    }
}
