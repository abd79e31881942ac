package com.baidu.paysdk.datamodel;

import java.io.Serializable;

import android.content.Context;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

/** Answer of bean 15: the score tip of the card number page. */
public class ScoreTipResponse implements IBeanResponse, Serializable, NoProguard {

    private static final long serialVersionUID = 1L;

    public String score_tip;

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {
    }
}
