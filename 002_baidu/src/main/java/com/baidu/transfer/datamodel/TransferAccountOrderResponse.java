package com.baidu.transfer.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/** The order of a transfer to an account: the order info the pay SDK pays. */
public class TransferAccountOrderResponse implements IBeanResponse {
    public String jump_url;

    @Override
    public boolean checkResponseValidity() {
        return jump_url != null;
    }

    @Override
    public void storeResponse(Context context) {
    }
}
