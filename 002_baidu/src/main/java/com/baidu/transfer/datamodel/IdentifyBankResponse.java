package com.baidu.transfer.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/** The bank that issued a card number. */
public class IdentifyBankResponse implements IBeanResponse {
    public CardInfo card_info;

    /** Name and code of the bank. */
    public static class CardInfo {
        public String bank_name;
        public String bank_code;
    }

    @Override
    public boolean checkResponseValidity() {
        return card_info != null;
    }

    @Override
    public void storeResponse(Context context) {
    }
}
