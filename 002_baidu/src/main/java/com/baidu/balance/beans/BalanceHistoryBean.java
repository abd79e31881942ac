/*
 * Requests one page of balance history from account_list on the wallet HTTPS host, sending only
 * the page number as "pn", and parses the reply as BalanceTransResponse.
 */
package com.baidu.balance.beans;

import android.content.Context;

import com.baidu.balance.datamodel.BalanceTransResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class BalanceHistoryBean extends BaseBean {


    //对应着交易流水表pageIndex
    private int pageNumber;

    public BalanceHistoryBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        // Returns the literal 2 rather than a BalanceBeanFactory constant.
        // BalanceBeanFactory.BEAN_ID_WIDTHDRAW_LIMIT has the same value.
        return 2;
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("pn", String.valueOf(pageNumber)));
        return params;
    }

    @Override
    public String getUrl() {
        DebugConfig _config = DebugConfig.getInstance(mContext);
        return _config.getWalletHttpsHost() + "/_u/wireless/account_list";
    }

    @Override
    public void execBean() {
        execBean(BalanceTransResponse.class);
    }

    /**
     * Must be called before the bean runs, or "pn" goes out as 0.
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
}
