/*
 * Fetches one page of transaction records from the trans_list path. The only parameter is the page
 * index, sent as pn, which is "0" unless setPageIndex changed it. The answer type is
 * TransRecordsResponse, which holds the page's records and total_count.
 */
package com.baidu.personal.beans;

import android.content.Context;

import com.baidu.personal.datamodel.TransRecordsResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * One page of the user's transaction records (page index sent as "pn").
 */
public class TransRecordsBean extends BaseBean {

    /**
     * Kept as text and sent unchanged. The value persists between executions, so a reused bean
     * asks again for the last page that was set.
     */
    private String pageIndex = "0";

    TransRecordsBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return PersonalBeanFactory.BEAN_ID_TRANS_RECORDS;
    }

    public void setPageIndex(String pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("pn", pageIndex));
        return params;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/wireless/trans_list";
    }

    @Override
    public void execBean() {
        execBean(TransRecordsResponse.class);
    }
}
