/*
 * A mutable holder, cached under key_bind_card_request, that collects what the bind and pay
 * screens gather about a card; PayParams.addBindCard later reads it to build requests. mBindFrom
 * selects the flow and decides validity, isRealPay and the request_type string. The SMS settings
 * from a card check are stored through the setters for the code screen. getBankType combines the
 * typed type with the bank info from a card-info answer.
 */
package com.baidu.paysdk.datamodel;

import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.core.beans.BeanRequestBase;

/**
 * Everything typed during a bind / complete / forgot-password flow.
 * mBindFrom: 0 add card and pay, 1 bind only, 2 complete a bound card during pay, 3 forgot
 * password, 5 complete a card only.
 */
public class BindFastRequest extends BeanRequestBase {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at -1, so a request is invalid until a flow sets it; the value is also sent as
     * bind_from.
     */
    public int mBindFrom = -1;
    public CardData.BondCard mBondCard;
    public boolean needSetPwd;
    /**
     * Public and read directly by addBindCard; setmPhone writes the same field.
     */
    public String mPhone;
    /**
     * The SMS code the user typed, which several beans send as sms_code.
     */
    public String mSmsVCode;
    public String mBankNo;
    public CardInfoUpdateContent mCardInfoUpdateContent;

    /**
     * The card-info answer saved by setmBankInfo; getBankType falls back to it.
     */
    private GetCardInfoResponse mBankInfo;
    private String mBankCard;
    /** 1 credit, 2 debit. */
    private int mBankType;
    private String mName;
    private String mIdCard;
    private String mCvv;
    private String mValidDate;
    private String mChannelNo;
    private String mSubBankCode;
    /**
     * These fields hold SMS settings as plain strings; only mNeedSms is interpreted, by
     * isNeedCheckSms.
     */
    private String mNeedSms;
    private String mRegEx;
    private String mSmsLength;
    private String mSmsType;
    private String mSendSmsphone;

    public BindFastRequest() {
    }

    @Override
    public String getRequestId() {
        return "key_bind_card_request";
    }

    @Override
    public boolean checkRequestValidity() {
        // Accepts 0, 1, 2, 3 and 5; 4 and the default -1 are rejected.
        return mBindFrom == 0 || mBindFrom == 1 || mBindFrom == 2 || mBindFrom == 3 || mBindFrom == 5;
    }

    public int getmBindFrom() {
        return mBindFrom;
    }

    public CardData.BondCard getmBondCard() {
        return mBondCard;
    }

    /** Bind-from 0 or 2: the bind ends in a payment. */
    public boolean isRealPay() {
        // Flows 1, 3 and 5 end without a payment.
        return mBindFrom == 0 || mBindFrom == 2;
    }

    /** The wallet sent the SMS code itself, so it must be verified (send_sms_by_bfb "1"). */
    public boolean isNeedCheckSms() {
        // Null or any other string, including "0", gives false.
        return "1".equals(mNeedSms);
    }

    public GetCardInfoResponse getmBankInfo() {
        return mBankInfo;
    }

    public void setmBankInfo(GetCardInfoResponse info) {
        mBankInfo = info;
    }

    public String getmBankCard() {
        return mBankCard;
    }

    public void setmBankCard(String card) {
        mBankCard = card;
    }

    public void setBankType(int type) {
        mBankType = type;
    }

    /** 1 credit, 2 debit: the typed card's type, else the bound card's. */
    public int getBankType() {
        // 0 means no type was set, and the type from the cached card-info answer is used instead;
        // 0 is returned when that answer or its card_info is missing. Example: if setBankType was
        // never called and card_info.card_type is 2, the result is 2.
        if (mBankType == 0 && mBankInfo != null && mBankInfo.card_info != null) {
            return mBankInfo.card_info.card_type;
        }
        return mBankType;
    }

    public void setmName(String v) {
        mName = v;
    }

    public String getmName() {
        return mName;
    }

    public void setmIdCard(String v) {
        mIdCard = v;
    }

    public String getmIdCard() {
        return mIdCard;
    }

    public void setmPhone(String v) {
        mPhone = v;
    }

    public void setmCvv(String v) {
        mCvv = v;
    }

    public String getmCvv() {
        return mCvv;
    }

    public void setmValidDate(String v) {
        mValidDate = v;
    }

    public String getmValidDate() {
        return mValidDate;
    }

    public void setChannelNo(String v) {
        mChannelNo = v;
    }

    public String getChannelNo() {
        return mChannelNo;
    }

    public void setSubBankCode(String v) {
        mSubBankCode = v;
    }

    public String getSubBankCode() {
        return mSubBankCode;
    }

    public void setmNeedSms(String v) {
        mNeedSms = v;
    }

    public void setRegEx(String v) {
        mRegEx = v;
    }

    public String getRegEx() {
        return mRegEx;
    }

    public void setSmsLength(String v) {
        mSmsLength = v;
    }

    public String getSmsLength() {
        return mSmsLength;
    }

    public void setSmsType(String v) {
        mSmsType = v;
    }

    public String getSmsType() {
        return mSmsType;
    }

    public void setSendSmsphone(String v) {
        mSendSmsphone = v;
    }

    public String getSendSmsphone() {
        return mSendSmsphone;
    }

    /** Flow code for the supported-cards page (request_type). */
    public String getCardRequestType() {
        // Before any flow is set, this returns "-1".
        return String.valueOf(mBindFrom);
    }
}
