/*
 * Builds the card lookup from values set on this bean: the typed and bound card numbers, both
 * through PayParams.enc, plus service, check flag and request flag. It adds the order and, when a
 * BindFastRequest is cached, its channel, sub-bank and bind-from values. The answer is parsed as
 * GetCardInfoResponse.
 */
package com.baidu.paysdk.beans;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.GetCardInfoResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

/** Asks which bank and channel a card number belongs to and what the channel needs. */
public class CardInfoBean extends BaseBean {

    /** False skips the server's card check (forgot password). */
    public boolean needCheck = true;

    /**
     * Start as "", so a value no setter gave is still sent, as an empty field.
     */
    private String mCardNo = "";
    private String mBoundCardNo = "";
    private String mService = "";
    private String mRequestFlag = "";

    public CardInfoBean(Context context) {
        super(context);
    }

    /** The typed number and the bound card's number (either may be ""). */
    public void setCardNo(String typedCardNo, String boundCardNo) {
        // Both numbers are kept unencrypted here and pass through PayParams.enc only when the
        // parameters are built.
        mCardNo = typedCardNo;
        mBoundCardNo = boundCardNo;
    }

    public void setService(String service) {
        mService = service;
    }

    public void setRequestFlag(String flag) {
        mRequestFlag = flag;
    }

    @Override
    public int getBeanId() {
        return PayBeanFactory.BEAN_ID_CARD_INFO;
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/card_info";
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        PayParams.add(params, "card_no", PayParams.enc(mCardNo));
        PayParams.add(params, "bound_card_no", PayParams.enc(mBoundCardNo));
        PayParams.add(params, "service", mService);
        // needCheck is sent as "1" or "0".
        PayParams.add(params, "need_check", needCheck ? "1" : "0");
        PayParams.add(params, "request_flag", mRequestFlag);
        PayParams.addOrder(params);
        BindFastRequest bind = PayParams.bindRequest();
        // Channel fields go only with a cached bind request; bind_from is its mBindFrom as text,
        // e.g. 1 for a bind opened by BaiduPay.startBind.
        if (bind != null) {
            PayParams.add(params, "channel_no", bind.getChannelNo());
            PayParams.add(params, "sub_bank_code", bind.getSubBankCode());
            PayParams.add(params, "bind_from", String.valueOf(bind.mBindFrom));
        }
        PayParams.addKey(params);
        return params;
    }

    @Override
    public void execBean() {
        execBean(GetCardInfoResponse.class);
    }
}
