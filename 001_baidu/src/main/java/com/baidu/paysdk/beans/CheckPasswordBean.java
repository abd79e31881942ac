/*
 * Request bean that checks the pay password: it sends the order, the password cached for the flow
 * and the key. The answer goes to BaseBean.execBean with CheckCardInfoResponse and
 * CardInfoUpdateContent, as in CardCheckBean.
 */
package com.baidu.paysdk.beans;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.baidu.paysdk.datamodel.CardInfoUpdateContent;
import com.baidu.paysdk.datamodel.CheckCardInfoResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

/** Checks the typed pay password before the SMS step of a card payment. */
public class CheckPasswordBean extends BaseBean {

    public CheckPasswordBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return PayBeanFactory.BEAN_ID_CHECK_PASSWORD;
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/check_password";
    }

    @Override
    public List generateRequestParam() {
        // Nothing is held on the bean: the order and password come from the flow's cache at build
        // time, so both must be cached before execBean.
        List params = new ArrayList();
        PayParams.addOrder(params);
        PayParams.addPassword(params, PayParams.cachedPwd());
        PayParams.addKey(params);
        return params;
    }

    @Override
    public void execBean() {
        execBean(CheckCardInfoResponse.class, CardInfoUpdateContent.class);
    }
}
