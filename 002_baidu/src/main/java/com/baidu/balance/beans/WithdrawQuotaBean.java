/*
 * Fetches the withdrawal quota from withdraw_quota on the wallet HTTPS host with no request
 * parameters, and parses the reply as WithDrawQuotaResponse.
 */
package com.baidu.balance.beans;

import android.content.Context;

import com.baidu.balance.datamodel.WithDrawQuotaResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.List;

public class WithdrawQuotaBean  extends BaseBean{


    public WithdrawQuotaBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return BalanceBeanFactory.BEAN_ID_WIDTHDRAW_LIMIT;
    }

    @Override
    public List generateRequestParam() {

        // The quota request needs no parameters, so this returns null instead of a list.
        return null;
    }

    @Override
    public String getUrl() {

        DebugConfig _config = DebugConfig.getInstance(mContext);
        return _config.getWalletHttpsHost() + "/_u/wireless/withdraw_quota";
    }

    @Override
    public void execBean() {
        execBean(WithDrawQuotaResponse.class);
    }
}
