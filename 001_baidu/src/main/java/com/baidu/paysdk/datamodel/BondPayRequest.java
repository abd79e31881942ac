package com.baidu.paysdk.datamodel;

import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.core.beans.BeanRequestBase;

/** A payment with an already bound card: the card, the SMS code and the channel from bean 5. */
public class BondPayRequest extends BeanRequestBase {

    private static final long serialVersionUID = 1L;

    public CardData.BondCard mBondCard;
    public String mSmsCode;
    public String mChannelNo;

    public BondPayRequest() {
    }

    @Override
    public String getRequestId() {
        return "request_id_bond_pay";
    }

    @Override
    public boolean checkRequestValidity() {
        return mBondCard != null;
    }
}
