/*
 * Queries cashback_query on the wallet HTTPS host for one page and parses the reply as
 * CashBackAccumulateInfoResponse. The page sent as "pn" is derived from a count of items.
 */
package com.baidu.balance.beans;

import android.content.Context;

import com.baidu.balance.datamodel.CashBackAccumulateInfoResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CashBackQueryBean extends BaseBean {

    private int pageIndex;

    public CashBackQueryBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return BalanceBeanFactory.BEAN_ID_CASHBACK_CORE_INFO;
    }

    /**
     * Integer division by 10 turns an item offset into a page number: 25 gives 2, and anything
     * from 0 to 9 gives 0.
     */
    public void setPageIndex(int pageIndex){
        this.pageIndex  = pageIndex/10;
    }
    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("pn", String.valueOf(pageIndex)));
        return params;
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getUrl() {
        DebugConfig _config = DebugConfig.getInstance(mContext);
        return _config.getWalletHttpsHost() + "/_u/wap/cashback_query";
    }

    @Override
    public void execBean() {
        execBean(CashBackAccumulateInfoResponse.class);
    }
}
