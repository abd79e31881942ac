/*
 * Asks the waiting_count path for the number of transfers waiting to be received. The request
 * carries no parameters, and the answer type WaitingRecvCountResponse holds the count as text.
 */
package com.baidu.personal.beans;

import android.content.Context;

import com.baidu.personal.datamodel.WaitingRecvCountResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.List;

/**
 * Number of transfers waiting for the user to receive them.
 */
public class WaitingRecvCountBean extends BaseBean {

    WaitingRecvCountBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return PersonalBeanFactory.BEAN_ID_WAITING_RECV_COUNT;
    }

    @Override
    public List generateRequestParam() {
        // The request has no fields, so this returns null rather than a list.
        return null;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/wireless/transfer/waiting_count";
    }

    @Override
    public void execBean() {
        execBean(WaitingRecvCountResponse.class);
    }
}
