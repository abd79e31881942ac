/*
 * Builds the request for the core_info endpoint on the wallet HTTPS host and parses the reply as
 * BaizhuanfenCoreInfoResponse. Apart from the index set through setIndex, every parameter is
 * fixed: name "all", log_type "0" and num "10".
 */
package com.baidu.balance.beans;

import android.content.Context;

import com.baidu.balance.datamodel.BaizhuanfenCoreInfoResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class BaizhuanfenCoreInfoBean extends BaseBean {

    /**
     * Starts at 0 unless setIndex is called before the parameters are generated, and is sent as
     * the "index" parameter.
     */
    private int  index;

    public BaizhuanfenCoreInfoBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return BalanceBeanFactory.BEAN_ID_BAIZHUANFEN_CORE_INFO;
    }

    public void setIndex(int index){
        this.index = index;
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("name", "all"));
        params.add(new BasicNameValuePair("log_type", "0"));
        params.add(new BasicNameValuePair("index", String.valueOf(index)));
        params.add(new BasicNameValuePair("num", "10"));
        return params;
    }

    @Override
    public int getHttpMethod() {
        // Overrides BaseBean's HTTP method selection with the value 1, as CashBackQueryBean does.
        return 1;
    }

    @Override
    public String getUrl() {
        DebugConfig _config = DebugConfig.getInstance(mContext);
        return _config.getWalletHttpsHost() + "/_u/wireless/core_info";
    }

    @Override
    public void execBean() {
        execBean(BaizhuanfenCoreInfoResponse.class);
    }
}
