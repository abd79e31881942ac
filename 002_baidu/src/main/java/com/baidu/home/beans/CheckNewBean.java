/*
 * Describes the check-new request for the bean framework: its id in WalletHomeBeanFactory, a URL
 * on the wallet HTTPS host, no request parameters, and CheckNewResponse as the response class
 * passed to the base execBean.
 */
package com.baidu.home.beans;

import android.content.Context;

import com.baidu.home.datamodel.CheckNewResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.List;

public class CheckNewBean extends BaseBean {
    public CheckNewBean(Context ctx) {
        super(ctx);
    }
    
    @Override
    public int getBeanId() {
        return WalletHomeBeanFactory.BEAN_ID_CHECK_NEW;
    }

    @Override
    public List generateRequestParam() {
        // Returns null rather than an empty list, so this request supplies no name-value pairs of
        // its own.
        return null;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/wireless/0/check_new/0/";
    }

    @Override
    public int getHttpMethod() {
        return 0;
    }
    
    @Override
    public void execBean() {
        super.execBean(CheckNewResponse.class);
    }
    
}
