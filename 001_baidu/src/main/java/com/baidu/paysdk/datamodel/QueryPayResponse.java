/*
 * Holds a payment query answer as public strings plus a two-level array of pay-type rows; it
 * counts as valid once trans_state is present and keeps nothing on arrival.
 */
package com.baidu.paysdk.datamodel;

import java.io.Serializable;

import android.content.Context;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

/** Answer of bean 12: trans_state "0" is paid, the rest as in a pay result. */
public class QueryPayResponse implements IBeanResponse, Serializable, NoProguard {

    private static final long serialVersionUID = 1L;

    public String trans_state;
    public String notify;
    public String score_tip;
    public String paytype_desc;
    public String coupon_msg;
    public String coupon_find_prompt;
    public String cash_amount;
    public String total_amount;
    public String discount_amount;
    public String pay_detail_info;
    public String[][] paytype_info;

    @Override
    public boolean checkResponseValidity() {
        // Only trans_state is checked, so an answer with every other field null still passes, and
        // so does an empty trans_state.
        return trans_state != null;
    }

    /**
     * Empty, so the answer lives only in this object.
     */
    @Override
    public void storeResponse(Context context) {
    }
}
