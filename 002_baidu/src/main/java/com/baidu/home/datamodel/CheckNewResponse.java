package com.baidu.home.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * Answer of CheckNewBean: the time of the newest wallet content ("" = nothing new).
 */
public class CheckNewResponse implements IBeanResponse {

    public String lastest_time;

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {

    }
}
