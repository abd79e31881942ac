package com.baidu.personal.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * Answer of the personal beans whose content nobody reads (close order, close transfer, confirm
 * receipt).
 */
public class PersonalEmptyResponse implements IBeanResponse {

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {

    }
}
