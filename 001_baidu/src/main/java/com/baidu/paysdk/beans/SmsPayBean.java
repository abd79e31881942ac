/*
 * Builds the card-pay request in one of three modes, chosen by two flags that keep their values
 * across requests on the same instance. Every mode starts with the order and amount pairs and ends
 * with the optional password pair and the key. In between comes either the bound card from the
 * cached BondPayRequest or the typed card from the cached BindFastRequest, plus a pay_mode of sms,
 * pwd or new_card.
 */
package com.baidu.paysdk.beans;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.baidu.paysdk.datamodel.BalancePayResponse;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.BondPayRequest;
import com.baidu.paysdk.datamodel.CardInfoUpdateContent;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanRequestCache;

/**
 * Pays the order with a bank card: by default the card just entered (bind screens) with its SMS
 * code; with setFromPwdPay the bound card and the password; with setPayBySms the bound card with
 * its SMS code (and the password when one is cached).
 */
public class SmsPayBean extends BaseBean {

    /**
     * Both flags default to false, which selects the new-card mode.
     */
    private boolean mFromPwdPay;
    private boolean mPayBySms;

    public SmsPayBean(Context context) {
        super(context);
    }

    public void setFromPwdPay(boolean fromPwdPay) {
        mFromPwdPay = fromPwdPay;
    }

    public void setPayBySms(boolean payBySms) {
        mPayBySms = payBySms;
    }

    @Override
    public int getBeanId() {
        return PayBeanFactory.BEAN_ID_SMS_PAY;
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/card_pay";
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        PayParams.addPayAmounts(params);
        if (mFromPwdPay || mPayBySms) {
            BondPayRequest bond = (BondPayRequest) BeanRequestCache.getInstance()
                    .getBeanRequestFromCache("request_id_bond_pay");
            // Without a cached bond request, no card pairs are added, but pay_mode is still sent.
            if (bond != null) {
                PayParams.addBondCard(params, bond.mBondCard);
                // mPayBySms takes priority when both flags are set: the SMS code and channel are
                // added, and pay_mode is sms.
                if (mPayBySms) {
                    PayParams.add(params, "sms_code", bond.mSmsCode);
                    PayParams.add(params, "channel_no", bond.mChannelNo);
                }
            }
            PayParams.add(params, "pay_mode", mPayBySms ? "sms" : "pwd");
        } else {
            BindFastRequest bind = PayParams.bindRequest();
            PayParams.addBindCard(params, bind);
            PayParams.add(params, "sms_code", bind != null ? bind.mSmsVCode : "");
            PayParams.add(params, "pay_mode", "new_card");
        }
        // Added in every mode, so a cached password is sent even with an SMS pay. Example: pwd
        // mode with the order, bond card and password cached gives 13 + 3 + 1 + 2 + 1 = 20 pairs.
        PayParams.addPassword(params, PayParams.cachedPwd());
        PayParams.addKey(params);
        return params;
    }

    @Override
    public void execBean() {
        execBean(BalancePayResponse.class, CardInfoUpdateContent.class);
    }
}
