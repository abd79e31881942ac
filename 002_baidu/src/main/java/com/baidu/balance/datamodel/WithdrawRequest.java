package com.baidu.balance.datamodel;

import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.core.beans.BeanRequestBase;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Card and amount of a withdrawal, handed from the withdraw screen to the password screen and
 * WithdrawBean through BeanRequestCache.
 */
public class WithdrawRequest extends BeanRequestBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Yuan text as typed. */
    public String mAmount;

    public CardData.BondCard mSelectedCard;

    public WithdrawRequest() {
    }

    @Override
    public String getRequestId() {
        return "request_id_withdraw";
    }

    /**
     * Valid when a card is set and the amount is a number above zero.
     */
    @Override
    public boolean checkRequestValidity() {
        if (mSelectedCard == null || mAmount == null) {
            return false;
        }
        try {
            return new BigDecimal(mAmount.trim()).compareTo(BigDecimal.ZERO) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
