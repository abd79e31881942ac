package com.baidu.traffic.datamodel;

import android.content.Context;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * The created top-up order.
 */
public class GetTrafficOrderResponse implements IBeanResponse, NoProguard {

    /** The order info handed unchanged to BaiduPay.doPay. */
    public String cashierUrl;

    @Override
    public boolean checkResponseValidity() {
        return cashierUrl != null && cashierUrl.length() > 0;
    }

    @Override
    public void storeResponse(Context context) {
    }
}
