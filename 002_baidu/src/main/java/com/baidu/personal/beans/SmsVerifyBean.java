/*
 * Confirms receipt of a transfer by sending the typed SMS code along with the details of the
 * cached TransfRecvRequest to the recv_confirm path. The request must be stored in
 * BeanRequestCache under "request_id_tranfer_recv" with sms_code, recvAmount and recv_card_num
 * filled in; if the request is missing, the parameters are null. The answer type
 * PersonalEmptyResponse has no fields, so only success or failure matters.
 */
package com.baidu.personal.beans;

import android.content.Context;

import com.baidu.android.pay.SafePay;
import com.baidu.personal.datamodel.PersonalEmptyResponse;
import com.baidu.personal.datamodel.TransfRecvRequest;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Confirms receipt of a transfer with the typed SMS code; reads the cached TransfRecvRequest.
 */
public class SmsVerifyBean extends BaseBean {

    SmsVerifyBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return PersonalBeanFactory.BEAN_ID_SMS_VERIFY;
    }

    @Override
    public List generateRequestParam() {
        TransfRecvRequest request = (TransfRecvRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("request_id_tranfer_recv");
        // Without the cached request the method returns null parameters instead of a partial list.
        if (request == null) {
            return null;
        }
        List params = new ArrayList();
        params.add(new BasicNameValuePair("idt", request.idt));
        params.add(new BasicNameValuePair("sms_code", request.sms_code));
        // recvAmount holds yuan text without a sign and passes through StringUtils.yuan2Fen before
        // it goes out as amount.
        params.add(new BasicNameValuePair("amount", StringUtils.yuan2Fen(request.recvAmount)));
        params.add(new BasicNameValuePair("recv_card_num", request.recv_card_num));
        // Phone and key are added together only when a phone is set; the phone is encrypted
        // through SafePay, and the key comes from getpwProxy.
        if (request.phone != null) {
            params.add(new BasicNameValuePair("phone", SafePay.getInstance().encryptProxy(request.phone)));
            params.add(new BasicNameValuePair("key", SafePay.getInstance().getpwProxy()));
        }
        return params;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/wireless/transfer/recv_confirm";
    }

    @Override
    public void execBean() {
        execBean(PersonalEmptyResponse.class);
    }
}
