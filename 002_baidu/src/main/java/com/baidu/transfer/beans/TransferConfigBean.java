/*
 * Fetches the bank-card transfer config from the bankcard_config path and parses it into
 * TransferBankCardConfigResponse. The request carries no parameters of its own. Like the account
 * config bean, it wraps the caller's callback so that a valid response is stored before success is
 * passed on, while failures go through unchanged.
 */
package com.baidu.transfer.beans;

import android.content.Context;

import com.baidu.transfer.datamodel.TransferBankCardConfigResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.IBeanResponseCallback;

import java.util.List;

/**
 * The config of a transfer to a bank card (fee, arrival time, limits, notice). A valid answer is
 * stored (TransferDataManager) before the screen hears of it, so it is reused after recreation.
 */
public class TransferConfigBean extends BaseBean {

    public TransferConfigBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return TransferBeanFactory.BEAN_ID_TRANSFER_CONFIG;
    }

    @Override
    public List generateRequestParam() {
        return null;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/transfer/bankcard_config";
    }

    @Override
    public void setResponseCallback(final IBeanResponseCallback callback) {
        // A null callback is passed to super as null; otherwise the wrapper stands between
        // BaseBean and the caller.
        super.setResponseCallback(callback == null ? null : new IBeanResponseCallback() {
            @Override
            public void onBeanExecSuccess(int beanId, Object response, String rawData) {
                // Storing depends on the response type and on the response's own validity check. A
                // response that fails either test is still forwarded, just not stored.
                if (response instanceof TransferBankCardConfigResponse
                        && ((TransferBankCardConfigResponse) response).checkResponseValidity()) {
                    ((TransferBankCardConfigResponse) response).storeResponse(mContext);
                }
                callback.onBeanExecSuccess(beanId, response, rawData);
            }

            @Override
            public void onBeanExecFailure(int beanId, int errCode, String errMsg) {
                callback.onBeanExecFailure(beanId, errCode, errMsg);
            }
        });
    }

    @Override
    public void execBean() {
        execBean(TransferBankCardConfigResponse.class);
    }
}
