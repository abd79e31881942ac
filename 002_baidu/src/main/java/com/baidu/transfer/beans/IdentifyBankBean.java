/*
 * Asks the wallet host which bank issued cardNo. generateRequestParam sends the card number
 * through SafePay's encryptProxy together with the key from getpwProxy, and execBean parses the
 * reply into IdentifyBankResponse. cardNo has to hold the number before execBean runs.
 */
package com.baidu.transfer.beans;

import android.content.Context;

import com.baidu.android.pay.SafePay;
import com.baidu.transfer.datamodel.IdentifyBankResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/** The bank that issued a card number. */
public class IdentifyBankBean extends BaseBean {

    /** The card number, set before execBean(). */
    public String cardNo;

    public IdentifyBankBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return TransferBeanFactory.BEAN_ID_IDENTIFY_BANK;
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        // The card number goes out through encryptProxy, never as typed.
        params.add(new BasicNameValuePair("card_no", SafePay.getInstance().encryptProxy(cardNo)));
        params.add(new BasicNameValuePair("key", SafePay.getInstance().getpwProxy()));
        return params;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/transfer/identify_bank";
    }

    @Override
    public void execBean() {
        execBean(IdentifyBankResponse.class);
    }
}
