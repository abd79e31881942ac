/*
 * Carries the server's price for the current discount and channel selection. checkResponseValidity
 * accepts any answer and storeResponse stores nothing, so the object reaches other code only
 * through the caller, for example as the composite part of the cashier answer.
 */
package com.baidu.paysdk.datamodel;

import java.io.Serializable;

import android.content.Context;

import com.baidu.wallet.base.datamodel.PayData;
import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

/** The server's price of the current selection; amounts are plain decimal fen strings. */
public class CalcPaymentResponse implements IBeanResponse, Serializable, NoProguard {

    private static final long serialVersionUID = 1L;

    /**
     * Pay.hasDiscountOrCoupon treats a null array and an empty one alike.
     */
    public PayData.BaseDiscount[] activity_list;
    public PayData.Coupon[] coupon_list;
    public String easypay_amount;
    public String amount_before_channel;
    public String attended_bank_activity_list_id;
    public String channel_activity_desc;
    public String balance_trans_amount;
    public String balance_select_desc;
    public String score_trans_amount;
    public String score_trans_fen;
    public String score_select_desc;
    public String easypay_select_desc;

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {
    }
}
