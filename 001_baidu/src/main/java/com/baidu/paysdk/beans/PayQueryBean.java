/*
 * Reads the pending query from the cache under key_request_pay_query and sends its bank and order
 * numbers; the answer is read as QueryPayResponse. Unlike the password and card beans, it adds no
 * key and no order data, and like ScoreTipBean and UserInfoBean it returns 0 from getHttpMethod.
 */
package com.baidu.paysdk.beans;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.baidu.paysdk.datamodel.PayQueryRequest;
import com.baidu.paysdk.datamodel.QueryPayResponse;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

/** Queries a pending bank payment (cached PayQueryRequest). */
public class PayQueryBean extends BaseBean {

    public PayQueryBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return PayBeanFactory.BEAN_ID_PAY_QUERY;
    }

    @Override
    public int getHttpMethod() {
        return 0;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/pay_query";
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        PayQueryRequest req = (PayQueryRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("key_request_pay_query");
        // With nothing cached, the list stays empty and the query is sent without parameters.
        if (req != null) {
            PayParams.add(params, "bank_no", req.mBankNo);
            PayParams.add(params, "order_no", req.mOrderNo);
        }
        return params;
    }

    @Override
    public void execBean() {
        execBean(QueryPayResponse.class);
    }
}
