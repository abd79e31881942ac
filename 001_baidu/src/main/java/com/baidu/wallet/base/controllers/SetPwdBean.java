/*
 * Builds the set_password request from the two requests cached in BeanRequestCache under
 * "key_pwd_request" and "key_bind_card_request", so the screens must cache them before execBean()
 * runs. The PwdRequest's mFrom decides the branch: 3 sends the PC password and session key and
 * leaves out the bind fields; any other value, or no PwdRequest, sends the bind fields when a
 * BindFastRequest is cached.
 */
package com.baidu.wallet.base.controllers;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pay.SafePay;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.PwdRequest;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanRequestCache;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the six-digit mobile pay password (PasswordController.setPwd). The new password is sent
 * encrypted (the server keeps it); the flow is named by bind_from, with the card and SMS code of
 * a forgotten-password flow, or the PC password and its session key.
 */
class SetPwdBean extends BaseBean {

    static final int BEAN_ID = 260;

    SetPwdBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return BEAN_ID;
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/set_password";
    }

    @Override
    public List generateRequestParam() {
        SafePay safePay = SafePay.getInstance();
        BeanRequestCache cache = BeanRequestCache.getInstance();
        PwdRequest pwd = (PwdRequest) cache.getBeanRequestFromCache("key_pwd_request");
        BindFastRequest bind = (BindFastRequest) cache.getBeanRequestFromCache("key_bind_card_request");
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        if (pwd != null) {
            params.add(new BasicNameValuePair("new_pay_password", encrypt(pwd.mPayPass)));
            // With mFrom 3, the check below also skips the bind fields, even if a bind request is
            // still cached.
            if (pwd.mFrom == 3) {
                params.add(new BasicNameValuePair("pc_pass", encrypt(pwd.mPcPass)));
                params.add(new BasicNameValuePair("session_key", pwd.mSessionKey == null ? "" : pwd.mSessionKey));
            }
        }
        if (bind != null && (pwd == null || pwd.mFrom != 3)) {
            params.add(new BasicNameValuePair("bind_from", String.valueOf(bind.mBindFrom)));
            String cardNo = bind.getmBankCard();
            // A bound card being completed may have no typed card number, so the number of the
            // BondCard is used instead.
            if (TextUtils.isEmpty(cardNo) && bind.mBondCard != null) {
                cardNo = bind.mBondCard.account_no;
            }
            params.add(new BasicNameValuePair("card_no", encrypt(cardNo)));
            params.add(new BasicNameValuePair("sms_code", bind.mSmsVCode == null ? "" : bind.mSmsVCode));
        }
        // The key is added in every case; with neither request cached, it is the only parameter.
        params.add(new BasicNameValuePair("key", safePay.getpwProxy()));
        return params;
    }

    /**
     * Null or empty values go as "" and never reach encryptProxy.
     */
    private static String encrypt(String value) {
        return TextUtils.isEmpty(value) ? "" : SafePay.getInstance().encryptProxy(value);
    }

    @Override
    public void execBean() {
        execBean(null);
    }
}
