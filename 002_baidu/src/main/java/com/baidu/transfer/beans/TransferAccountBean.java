/*
 * Places a transfer-to-account order from the TransferRequest cached under "request_id_transfer".
 * That request must be in BeanRequestCache before execBean runs. The reply is parsed into
 * TransferAccountOrderResponse.
 */
package com.baidu.transfer.beans;

import android.content.Context;

import com.baidu.android.pay.SafePay;
import com.baidu.transfer.datamodel.TransferAccountOrderResponse;
import com.baidu.wallet.base.datamodel.TransferRequest;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/** Places the order of a transfer to a wallet account, from the cached TransferRequest. */
public class TransferAccountBean extends BaseBean {

    public TransferAccountBean(Context context) {
        super(context);
    }

    @Override
    public int getBeanId() {
        return TransferBeanFactory.BEAN_ID_ACCOUNT_ORDER;
    }

    @Override
    public int getHttpMethod() {
        // Returns method code 1, like the bank-card order bean; the lookup beans in this package
        // keep the inherited method.
        return 1;
    }

    @Override
    public List generateRequestParam() {
        TransferRequest request = (TransferRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("request_id_transfer");
        // Without a cached request there is nothing to build from, so null is returned in place of
        // a parameter list.
        if (request == null) {
            return null;
        }
        SafePay safePay = SafePay.getInstance();
        List params = new ArrayList();
        // Only the account and the payee mobile pass through encryptProxy. Name, reason and payee
        // type are sent as stored in the request.
        params.add(new BasicNameValuePair("payee_account", safePay.encryptProxy(request.mAccount)));
        // mPayAmount is kept in yuan in the request and converted to fen only here.
        params.add(new BasicNameValuePair("amount", StringUtils.yuan2Fen(request.mPayAmount)));
        params.add(new BasicNameValuePair("payee_mobile", safePay.encryptProxy(request.mPayeeMobile)));
        params.add(new BasicNameValuePair("payee_name", request.mPayeeName));
        params.add(new BasicNameValuePair("reason", request.mPayeeReason));
        params.add(new BasicNameValuePair("payee_type", request.mPayee_type));
        params.add(new BasicNameValuePair("key", safePay.getpwProxy()));
        return params;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/transfer/account_order";
    }

    @Override
    public void execBean() {
        execBean(TransferAccountOrderResponse.class);
    }
}
