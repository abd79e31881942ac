/*
 * Names a pending payment by bank number and order number under the request id
 * key_request_pay_query.
 */
package com.baidu.paysdk.datamodel;

import android.text.TextUtils;

import com.baidu.wallet.core.beans.BeanRequestBase;

/** Identifies a pending bank payment for bean 12. */
public class PayQueryRequest extends BeanRequestBase {

    private static final long serialVersionUID = 1L;

    public String mBankNo;
    public String mOrderNo;

    public PayQueryRequest() {
    }

    @Override
    public String getRequestId() {
        return "key_request_pay_query";
    }

    @Override
    public boolean checkRequestValidity() {
        // Only the order number is checked; mBankNo may stay empty, but a null or empty mOrderNo
        // makes the request invalid.
        return !TextUtils.isEmpty(mOrderNo);
    }
}
