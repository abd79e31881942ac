package com.baidu.nfc.datamodel;

import android.content.Context;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * The created bus card top-up order.
 */
public class BusCardOrderResponse implements IBeanResponse, NoProguard {

    /** The order info handed unchanged to BaiduPay.doPay. */
    public String cashierUrl;

    /** The card's balance in fen once the order is paid. */
    public String balance;

    @Override
    public boolean checkResponseValidity() {
        return cashierUrl != null && cashierUrl.length() > 0;
    }

    @Override
    public void storeResponse(Context context) {
    }
}
