/*
 * Requests the score tip for the cached order, sending only the five order pairs from addOrder and
 * reading the answer as ScoreTipResponse.
 */
package com.baidu.paysdk.beans;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.baidu.paysdk.datamodel.ScoreTipResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

/** Asks for the score tip of the card number page. */
public class ScoreTipBean extends BaseBean {

    public ScoreTipBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return PayBeanFactory.BEAN_ID_SCORE_TIP;
    }

    @Override
    public int getHttpMethod() {
        return 0;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/score_tip";
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        // When no PayRequest is cached, the parameter list is empty; no key or password is added
        // because nothing here is encrypted.
        PayParams.addOrder(params);
        return params;
    }

    @Override
    public void execBean() {
        execBean(ScoreTipResponse.class);
    }
}
