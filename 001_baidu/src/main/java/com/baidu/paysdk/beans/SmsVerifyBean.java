/*
 * Sends the cached bind card fields with the typed SMS code and the key, without any password, and
 * reads the answer as CheckCardInfoResponse.
 */
package com.baidu.paysdk.beans;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.CheckCardInfoResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

/** Verifies the SMS code the wallet sent for the card being bound. */
public class SmsVerifyBean extends BaseBean {

    public SmsVerifyBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return PayBeanFactory.BEAN_ID_SMS_VERIFY;
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/sms_verify";
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        BindFastRequest bind = PayParams.bindRequest();
        // Adds the same card pairs as CompleteCardBean, including bind_from taken from the
        // request.
        PayParams.addBindCard(params, bind);
        // A missing bind request leaves only an empty sms_code and the key in the list, because
        // addBindCard adds nothing for null.
        PayParams.add(params, "sms_code", bind != null ? bind.mSmsVCode : "");
        PayParams.addKey(params);
        return params;
    }

    @Override
    public void execBean() {
        execBean(CheckCardInfoResponse.class);
    }
}
