/*
 * Builds the request that closes a pending transfer. setParams stores the order number and token,
 * generateRequestParam sends them as the form fields order_no and token, and getUrl joins the
 * wallet HTTPS host from DebugConfig with the close path. setParams has to run before the bean
 * executes, or both pairs carry null values.
 */
package com.baidu.personal.beans;

import android.content.Context;

import com.baidu.personal.datamodel.PersonalEmptyResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Closes a pending transfer to a wallet account. No answer field is read; it answers as a close
 * (id 2), which the record screen handles.
 */
public class CloseTransferBean extends BaseBean {

    private String orderNo;

    private String token;

    CloseTransferBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return PersonalBeanFactory.BEAN_ID_CLOSE_TRANS;
    }

    public void setParams(String orderNo, String token) {
        this.orderNo = orderNo;
        this.token = token;
    }

    @Override
    public List generateRequestParam() {
        // A fresh list on every call, so a bean reused with new setParams values never sends stale
        // pairs.
        List params = new ArrayList();
        params.add(new BasicNameValuePair("order_no", orderNo));
        params.add(new BasicNameValuePair("token", token));
        return params;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/wireless/transfer/close";
    }

    @Override
    public void execBean() {
        // PersonalEmptyResponse has no fields and its validity check always returns true, so only
        // whether the call succeeds carries meaning.
        execBean(PersonalEmptyResponse.class);
    }
}
