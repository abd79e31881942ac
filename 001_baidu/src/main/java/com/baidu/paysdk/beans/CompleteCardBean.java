/*
 * Builds the complete-card request from the cached BindFastRequest and PwdRequest: the card
 * fields, the SMS code typed for the card, the password pair when a password is cached, and the
 * key. The answer is read as CheckCardInfoResponse.
 */
package com.baidu.paysdk.beans;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.CheckCardInfoResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

/** Completes the stored data of a bound card (bind-from 5) with the SMS code. */
public class CompleteCardBean extends BaseBean {

    public CompleteCardBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return PayBeanFactory.BEAN_ID_COMPLETE_CARD;
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/complete_card";
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        BindFastRequest bind = PayParams.bindRequest();
        PayParams.addBindCard(params, bind);
        // Without a cached bind request, no card fields are added and sms_code is sent empty
        // rather than left out.
        PayParams.add(params, "sms_code", bind != null ? bind.mSmsVCode : "");
        // cachedPwd is null when no PwdRequest is cached, and addPassword then adds neither
        // pay_password nor seed.
        PayParams.addPassword(params, PayParams.cachedPwd());
        PayParams.addKey(params);
        return params;
    }

    @Override
    public void execBean() {
        execBean(CheckCardInfoResponse.class);
    }
}
