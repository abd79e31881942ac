/*
 * Fetches the user's recent payees from the history path with no request parameters and parses the
 * reply into TransferHistoryResponse. Its id, 5, matches the factory constant used to build it.
 */
package com.baidu.transfer.beans;

import android.content.Context;

import com.baidu.transfer.datamodel.TransferHistoryResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.List;

/** The user's recent payees. */
public class TransferHistoryBean extends BaseBean {

    public TransferHistoryBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return TransferBeanFactory.BEAN_ID_TRANSFER_HISTORY;
    }

    @Override
    public List generateRequestParam() {
        // The request carries no parameters of its own.
        return null;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/transfer/history";
    }

    @Override
    public void execBean() {
        execBean(TransferHistoryResponse.class);
    }
}
