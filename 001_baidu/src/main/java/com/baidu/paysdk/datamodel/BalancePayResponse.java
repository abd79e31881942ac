/*
 * Holds a payment answer in public string fields. checkResponseValidity accepts every answer, even
 * one whose fields are all null, and storeResponse keeps nothing, so callers read the values from
 * this object.
 */
package com.baidu.paysdk.datamodel;

import java.io.Serializable;

import android.content.Context;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

/** Result of a payment (balance, card or credit); amounts in fen. */
public class BalancePayResponse implements IBeanResponse, Serializable, NoProguard {

    /**
     * A fixed version so that serialized answers keep matching this class.
     */
    private static final long serialVersionUID = 1L;

    public String notify;
    public String paytype_desc;
    public String coupon_msg;
    public String coupon_find_prompt;
    public String total_amount;
    public String cash_amount;
    public String discount_amount;
    public String pay_detail_info;
    /** Rows of [name, amount]. */
    public String[][] paytype_info;
    /**
     * Starts null; nothing in this class fills it.
     */
    public Business business;

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {
    }

    /** Business details of the paid order. */
    public static class Business implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public String stream_recharge_msg;
        public String expected_time;
    }
}
