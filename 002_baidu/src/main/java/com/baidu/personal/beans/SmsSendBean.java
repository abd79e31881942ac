/*
 * Asks the server to send the SMS code for receiving a transfer. generateRequestParam reads the
 * TransfRecvRequest stored in BeanRequestCache under "request_id_tranfer_recv", so that request
 * must be cached before this bean runs. The answer type is TransferRecvSmSResponse, which carries
 * the input type and the longest length of the code.
 */
package com.baidu.personal.beans;

import android.content.Context;

import com.baidu.android.pay.SafePay;
import com.baidu.personal.datamodel.TransfRecvRequest;
import com.baidu.personal.datamodel.TransferRecvSmSResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanRequestCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Asks the server to send the SMS code for receiving a transfer; reads the cached
 * TransfRecvRequest.
 */
public class SmsSendBean extends BaseBean {

    SmsSendBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return PersonalBeanFactory.BEAN_ID_SMS_SEND;
    }

    @Override
    public List generateRequestParam() {
        TransfRecvRequest request = (TransfRecvRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("request_id_tranfer_recv");
        // With no cached receive request the method returns null rather than an empty list.
        if (request == null) {
            return null;
        }
        List params = new ArrayList();
        params.add(new BasicNameValuePair("idt", request.idt));
        // The phone is optional. When present, it is encrypted through SafePay and sent together
        // with the key from getpwProxy, so the two fields go out as a pair or not at all.
        if (request.phone != null) {
            params.add(new BasicNameValuePair("phone", SafePay.getInstance().encryptProxy(request.phone)));
            params.add(new BasicNameValuePair("key", SafePay.getInstance().getpwProxy()));
        }
        return params;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/wireless/transfer/recv_sms";
    }

    @Override
    public void execBean() {
        execBean(TransferRecvSmSResponse.class);
    }
}
