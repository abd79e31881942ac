/*
 * Requests a bus card top-up order: it sends cardNo and amount as form pairs to the NFC host's
 * order path and parses the answer as BusCardOrderResponse.
 */
package com.baidu.nfc.beans;

import android.content.Context;

import com.baidu.nfc.datamodel.BusCardOrderResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a bus card top-up order: the card (its tag id) and the amount in fen.
 */
public class BusCardOrderBean extends BaseBean {

    public static final int BEAN_ID = 50177;

    /**
     * Empty until setParams, which must run before execBean for the request to carry a card and an
     * amount.
     */
    private String cardNo = "";
    private String amount = "";

    public BusCardOrderBean(Context context) {
        super(context);
    }

    public void setParams(String cardNo, String amount) {
        this.cardNo = cardNo;
        // amount is in fen; the caller converts it from yuan.
        this.amount = amount;
    }

    @Override
    public int getBeanId() {
        return BEAN_ID;
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("cardNo", cardNo));
        params.add(new BasicNameValuePair("amount", amount));
        return params;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletNfcHost() + "/ebbp/nfc/buscard/order";
    }

    @Override
    public void execBean() {
        super.execBean(BusCardOrderResponse.class);
    }
}
