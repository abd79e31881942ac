package com.baidu.paysdk.datamodel;

import java.io.Serializable;

import android.content.Context;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

/** Answer of bean 5 (card data checked, SMS code sent). */
public class CheckCardInfoResponse implements IBeanResponse, Serializable, NoProguard {

    private static final long serialVersionUID = 1L;

    public String channel_no;
    /** "1": the wallet sent the SMS, verify it with bean 11. */
    public String send_sms_by_bfb;
    /** Regex that reads the code from an incoming SMS; empty disables it. */
    public String sms_pattern;
    public String sms_length;
    /** "0" digits, "1" text. */
    public String sms_type;
    public String send_sms_phone;

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {
    }
}
