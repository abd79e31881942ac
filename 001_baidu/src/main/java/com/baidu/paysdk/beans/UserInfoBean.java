/*
 * Asks for the user data, adding the five order pairs when a PayRequest is cached and no
 * parameters otherwise. The answer is read as DirectPayContentResponse.
 */
package com.baidu.paysdk.beans;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

/** Fetches the user's wallet data; with a cached order it is the cashier content of the order. */
public class UserInfoBean extends BaseBean {

    public UserInfoBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return PayBeanFactory.BEAN_ID_USER_INFO;
    }

    @Override
    public int getHttpMethod() {
        return 0;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/user_info";
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        // Adds the same order pairs as ScoreTipBean; no key is sent.
        PayParams.addOrder(params);
        return params;
    }

    @Override
    public void execBean() {
        execBean(DirectPayContentResponse.class);
    }
}
