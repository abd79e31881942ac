package com.baidu.wallet.base.datamodel;

import android.text.TextUtils;

import com.baidu.wallet.core.beans.BeanRequestBase;

/**
 * The transfer order shared by the transfer screens and the pay result page.
 */
public class TransferRequest extends BeanRequestBase {

    private static final long serialVersionUID = 1L;

    /** Card number, phone or e-mail. */
    public String mAccount;
    /** Yuan, formatted. */
    public String mPayAmount;
    public String mPayeeName;
    public String mPayeeMobile;
    public String mPayeeReason;
    public String mPayeeBankCode;
    public String mPayeeBankName;
    public String mCosttimeDesp;
    public String mIdTpl;
    /** "1", "2" or "3"; "2" and "3" mean no pass id. */
    public String mPayee_type;
    /** 1 to a bank card, 2 to an account. */
    public int mTransferType;

    public TransferRequest() {
    }

    @Override
    public String getRequestId() {
        return "request_id_transfer";
    }

    /**
     * True when the payee account, name and amount are all filled in.
     */
    @Override
    public boolean checkRequestValidity() {
        return !TextUtils.isEmpty(mAccount) && !TextUtils.isEmpty(mPayeeName)
                && !TextUtils.isEmpty(mPayAmount);
    }
}
