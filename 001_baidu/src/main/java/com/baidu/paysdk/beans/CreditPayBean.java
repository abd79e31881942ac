/*
 * Sends the cached order with the user's split of the amount and the chosen discounts, the
 * password pair when a password is cached, and the key. The answer is read as BalancePayResponse,
 * with CardInfoUpdateContent passed as a second class.
 */
package com.baidu.paysdk.beans;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.baidu.paysdk.datamodel.BalancePayResponse;
import com.baidu.paysdk.datamodel.CardInfoUpdateContent;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

/** Pays the order with the credit product. */
public class CreditPayBean extends BaseBean {

    public CreditPayBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return PayBeanFactory.BEAN_ID_CREDIT_PAY;
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/credit_pay";
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        // Adds 13 pairs for a cached order, or 14 with a marketing solution, and none when no
        // PayRequest is cached.
        PayParams.addPayAmounts(params);
        PayParams.addPassword(params, PayParams.cachedPwd());
        PayParams.addKey(params);
        return params;
    }

    @Override
    public void execBean() {
        execBean(BalancePayResponse.class, CardInfoUpdateContent.class);
    }
}
