/*
 * Builds the card check that has the SMS code sent. A BondPayRequest loaded by initRequest sends
 * that bound card with the order; otherwise the cached BindFastRequest's card is sent, with the
 * order only for a real payment. The answer goes to BaseBean.execBean with CheckCardInfoResponse
 * and CardInfoUpdateContent.
 */
package com.baidu.paysdk.beans;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.BondPayRequest;
import com.baidu.paysdk.datamodel.CardInfoUpdateContent;
import com.baidu.paysdk.datamodel.CheckCardInfoResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanRequestCache;

/**
 * Sends the entered card data (or, for an SMS payment with a bound card, that card) and has the
 * SMS code sent.
 */
public class CardCheckBean extends BaseBean {

    /**
     * Re-read from the cache on each build.
     */
    private BindFastRequest mBindReq;
    /**
     * Set only by initRequest and never reset here, so later runs of the same instance keep the
     * bound-card branch while the request holds a card.
     */
    private BondPayRequest mBondPayReq;

    public CardCheckBean(Context context) {
        super(context);
    }

    /**
     * Re-reads the cached requests before a run for an SMS payment with a bound card
     * (PwdPaySmsActivity): the cached BondPayRequest's card is sent.
     */
    public void initRequest() {
        mBondPayReq = (BondPayRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("request_id_bond_pay");
    }

    @Override
    public int getBeanId() {
        return PayBeanFactory.BEAN_ID_CARD_CHECK;
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/card_check";
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        mBindReq = PayParams.bindRequest();
        // A bound pay request without a card falls through to the bind-card branch.
        if (mBondPayReq != null && mBondPayReq.mBondCard != null) {
            PayParams.addBondCard(params, mBondPayReq.mBondCard);
            // bind_from is sent as "6" on this branch only.
            PayParams.add(params, "bind_from", "6");
            PayParams.addOrder(params);
        } else {
            PayParams.addBindCard(params, mBindReq);
            // Order fields are sent only for a real payment; a plain bind sends the card alone.
            if (mBindReq != null && mBindReq.isRealPay()) {
                PayParams.addOrder(params);
                PayRequest req = PayParams.payRequest();
                // mkt_solution is added only when the pay request is marked as paid by a marketing
                // solution.
                if (req != null && req.isPayByMktSolution) {
                    PayParams.add(params, "mkt_solution", req.mMktSolution);
                }
            }
        }
        PayParams.addKey(params);
        return params;
    }

    @Override
    public void execBean() {
        execBean(CheckCardInfoResponse.class, CardInfoUpdateContent.class);
    }
}
