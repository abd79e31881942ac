/*
 * Keeps the current PayRequest through a recreation of the screen. It is saved in
 * onSaveInstanceState. On create it is restored and put back into BeanRequestCache before
 * super.onCreate runs; otherwise it is read from the cache under key_pay_request.
 */
package com.baidu.paysdk.ui;

import java.io.Serializable;

import android.os.Bundle;

import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.GlobalUtils;

/** Base of the screens shown before the payment method is chosen (order confirm, discounts). */
public abstract class SelectPayActivity extends PayBaseActivity {

    protected PayRequest mPayReq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Serializable saved = savedInstanceState.getSerializable("mPayReq");
            if (saved instanceof PayRequest) {
                mPayReq = (PayRequest) saved;
                // The restored request goes back into the shared cache under its own request id,
                // so later lookups of the cache find it again.
                BeanRequestCache.getInstance().addBeanRequestToCache(mPayReq.getRequestId(), mPayReq);
            }
        }
        if (mPayReq == null) {
            mPayReq = (PayRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_pay_request");
        }
        // mPayReq is already set when super.onCreate runs.
        super.onCreate(savedInstanceState);
        setFlagPaySdk();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mPayReq may be null; then the restore fails the instanceof check and falls back to the
        // cache.
        outState.putSerializable("mPayReq", mPayReq);
        super.onSaveInstanceState(outState);
    }

    /** Shows a shared dialog (4: abandon the payment?). */
    protected void showBaseDialog(int id, String msg) {
        GlobalUtils.safeShowDialog(this, id, msg);
    }
}
