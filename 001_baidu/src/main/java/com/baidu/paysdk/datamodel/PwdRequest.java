package com.baidu.paysdk.datamodel;

import android.text.TextUtils;

import com.baidu.wallet.core.beans.BeanRequestBase;

/** The password the user just typed, for the beans that send it. */
public class PwdRequest extends BeanRequestBase {

    private static final long serialVersionUID = 1L;

    /** 1 pay, 3 PC password. */
    public int mFrom;
    /** 1 withdraw, 2 pay. */
    public int mRequestType;
    public String mPayPass;
    public String mPcPass;
    public String mSessionKey;
    public String mUseVcodeToPay;

    public PwdRequest() {
    }

    @Override
    public String getRequestId() {
        return "key_pwd_request";
    }

    @Override
    public boolean checkRequestValidity() {
        return !TextUtils.isEmpty(mPayPass) || !TextUtils.isEmpty(mPcPass);
    }
}
