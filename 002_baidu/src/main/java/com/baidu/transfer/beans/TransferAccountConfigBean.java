/*
 * Looks up a payee account. The request sends the encrypted account and the key, and execBean
 * parses the reply into TransferAccountConfigResponse. setResponseCallback wraps the caller's
 * callback: on success the wrapper stores a valid response first, then passes every response on.
 * Failures pass through unchanged.
 */
package com.baidu.transfer.beans;

import android.content.Context;

import com.baidu.android.pay.SafePay;
import com.baidu.transfer.datamodel.TransferAccountConfigResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.IBeanResponseCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * What the server knows of a payee account (phone or e-mail) and the user's limits. A valid
 * answer is stored (PayDataCache) before the screen hears of it, since the account transfer
 * screen reads it from there.
 */
public class TransferAccountConfigBean extends BaseBean {

    /** The payee account, set before each execBean(). */
    public String account;

    public TransferAccountConfigBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return TransferBeanFactory.BEAN_ID_ACCOUNT_CONFIG;
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("account", SafePay.getInstance().encryptProxy(account)));
        params.add(new BasicNameValuePair("key", SafePay.getInstance().getpwProxy()));
        return params;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/transfer/account_config";
    }

    @Override
    public void setResponseCallback(final IBeanResponseCallback callback) {
        // A null callback stays null rather than being wrapped, so the wrapper never calls through
        // a null reference.
        super.setResponseCallback(callback == null ? null : new IBeanResponseCallback() {
            @Override
            public void onBeanExecSuccess(int beanId, Object response, String rawData) {
                // The response is stored only if it is a TransferAccountConfigResponse with a
                // user_quota. Any other success is still forwarded, so the caller must check
                // validity itself.
                if (response instanceof TransferAccountConfigResponse
                        && ((TransferAccountConfigResponse) response).checkResponseValidity()) {
                    ((TransferAccountConfigResponse) response).storeResponse(mContext);
                }
                callback.onBeanExecSuccess(beanId, response, rawData);
            }

            @Override
            public void onBeanExecFailure(int beanId, int errCode, String errMsg) {
                // Failures are forwarded unchanged; nothing is stored or cleared, so a config
                // stored earlier stays in PayDataCache.
                callback.onBeanExecFailure(beanId, errCode, errMsg);
            }
        });
    }

    @Override
    public void execBean() {
        execBean(TransferAccountConfigResponse.class);
    }
}
