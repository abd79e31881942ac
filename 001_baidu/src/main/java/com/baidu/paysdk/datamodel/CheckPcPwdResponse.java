package com.baidu.paysdk.datamodel;

import java.io.Serializable;

import android.content.Context;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

/** Answer of bean 261: the session key sent on with the PC password. */
public class CheckPcPwdResponse implements IBeanResponse, Serializable, NoProguard {

    private static final long serialVersionUID = 1L;

    public String session_key;

    @Override
    public boolean checkResponseValidity() {
        return session_key != null;
    }

    @Override
    public void storeResponse(Context context) {
    }
}
