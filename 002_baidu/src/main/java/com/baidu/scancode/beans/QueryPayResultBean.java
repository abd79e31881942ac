/*
 * Request bean that looks up a transaction by its pay code. setPayCode supplies the single
 * "pay_code" parameter, and execBean sends it with method code 0 to the query_trans_by_paycode
 * path. The reply is parsed as QueryPayResultResponse.
 */
package com.baidu.scancode.beans;

import android.content.Context;

import com.baidu.scancode.datamodel.QueryPayResultResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class QueryPayResultBean extends BaseBean {
    /**
     * Null until setPayCode is called; the parameter is sent even when null.
     */
    private String payCode;

    public QueryPayResultBean(Context ctx) {
        super(ctx);
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    /**
     * Fixed to QUERY_SCAN_CODE_RESULT, unlike CreateScanCodeBean, whose id is set per request.
     */
    public int getBeanId() {
        return ScanCodeBeanFactory.QUERY_SCAN_CODE_RESULT;
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("pay_code", payCode));
        return params;
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(DebugConfig.getInstance(mContext).getWalletHttpsHost()).append("/o2o/0/b2c/0/query_trans_by_paycode/0");
        return sb.toString();
    }

    public void execBean() {
        super.execBean(QueryPayResultResponse.class);
    }

    @Override
    public int getHttpMethod() {
        return 0;
    }

}
