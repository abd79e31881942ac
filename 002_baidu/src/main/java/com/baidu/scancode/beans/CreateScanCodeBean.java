/*
 * Request bean that creates a scan code. setParams fixes the pay type, card number, current pay
 * code and the id that getBeanId reports. execBean sends them with HTTP method code 0 to the
 * create_code path and parses the reply as CreateScanCodeResponse.
 */
package com.baidu.scancode.beans;

import android.content.Context;

import com.baidu.scancode.datamodel.CreateScanCodeResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CreateScanCodeBean extends BaseBean {
    private String payType;
    private String cardNo;
    private String currentPayCode;
    /**
     * Returned by getBeanId, so one class serves several ids; WalletPlugin, for example, sets
     * CREATE_FIRST_SCAN_CODE.
     */
    private int beanType;
    /**
     * Used by getUrl; the other beans read mContext from the base class instead.
     */
    private Context context;

    public CreateScanCodeBean(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Must be called before execBean; otherwise every string is null and the id is 0.
     */
    public void setParams(String payType, String cardNo, String currentPayCode, int beanType) {
        this.payType = payType;
        this.cardNo = cardNo;
        this.currentPayCode = currentPayCode;
        this.beanType = beanType;
    }

    public int getBeanId() {
        return beanType;
    }

    @Override
    public List generateRequestParam() {
        // All three pairs are added even when a value is null, which is the case for card and pay
        // code in WalletPlugin's call.
        List params = new ArrayList();
        params.add(new BasicNameValuePair("pay_type", payType));
        params.add(new BasicNameValuePair("card_no", cardNo));
        params.add(new BasicNameValuePair("current_pay_code", currentPayCode));
        return params;
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(DebugConfig.getInstance(context).getWalletHttpsHost()).append("/o2o/0/b2c/0/create_code/0");
        return sb.toString();
    }

    public void execBean() {
        super.execBean(CreateScanCodeResponse.class);
    }

    @Override
    public int getHttpMethod() {
        return 0;
    }
}
