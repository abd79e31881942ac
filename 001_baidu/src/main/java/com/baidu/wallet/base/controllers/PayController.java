package com.baidu.wallet.base.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.CardInfoUpdateContent;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.ui.BindCardInfoUpdateActivity;
import com.baidu.paysdk.ui.BindCardNoActivity;
import com.baidu.paysdk.ui.ConfirmPayOrderActivity;
import com.baidu.paysdk.ui.OrderHomeActivity;
import com.baidu.paysdk.ui.PayResultActivity;
import com.baidu.paysdk.ui.PwdPayActivity;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanRequestCache;

/**
 * Drives the cashier steps (which pay screen comes next) and the card flows started from them.
 * The state handed between screens goes through BeanRequestCache and PayDataCache; the bind
 * callbacks are the ones BaiduPay holds.
 */
public class PayController {

    /** Bind flow: add a card and pay. */
    static final int BIND_FROM_PAY = 0;
    /** Bind flow: complete a bound card during a payment. */
    static final int BIND_FROM_COMPLETE_PAY = 2;

    private static PayController sInstance;

    /** The context of the flow start, used when a step gets none. */
    private Context mContext;

    private PayController() {
    }

    public static synchronized PayController getInstance() {
        if (sInstance == null) {
            sInstance = new PayController();
        }
        return sInstance;
    }

    /**
     * The cashier content is stored: opens the first pay screen. A remote order is confirmed
     * first (ConfirmPayOrderActivity, whose button calls onConfirmPay()).
     */
    public void startPay(Context ctx) {
        mContext = ctx;
        if (PayDataCache.getInstance().isRemotePay()) {
            startActivity(ctx, new Intent(ctx, ConfirmPayOrderActivity.class));
        } else {
            next(ctx, true);
        }
    }

    /**
     * The order is confirmed (or had nothing to confirm): the discount page when the order has
     * discounts or coupons, else the payment.
     */
    public void onConfirmPay() {
        next(currentContext(), true);
    }

    /**
     * The discounts are chosen (or there were none): the password payment when one-key pay is
     * possible, else adding a card.
     */
    public void onDiscountConfirmed() {
        next(currentContext(), false);
    }

    private void next(Context ctx, boolean checkDiscount) {
        if (ctx == null) {
            return;
        }
        PayDataCache cache = PayDataCache.getInstance();
        DirectPayContentResponse response = cache.getPayResponse();
        if (checkDiscount && response != null && response.pay != null && response.pay.hasDiscountOrCoupon()) {
            startActivity(ctx, new Intent(ctx, OrderHomeActivity.class));
        } else if (cache.isUseOneKeyPay(ctx)) {
            startActivity(ctx, new Intent(ctx, PwdPayActivity.class));
        } else {
            bindCardPay(ctx, new Intent(), true);
        }
    }

    /**
     * Pays with a new card: caches a bind request (flow 0) and opens the card number screen.
     * The intent's extras travel through the bind screens.
     */
    public void bindCardPay(Context ctx, Intent intent, boolean isFirst) {
        BindFastRequest request = newBindRequest(BIND_FROM_PAY, null);
        request.needSetPwd = !PayDataCache.getInstance().hasMobilePwd();
        startBindCardNo(ctx, intent, isFirst);
    }

    /**
     * Completes the missing data of a bound card during a payment (flow 2).
     */
    public void completeCardPay(Context ctx, CardData.BondCard card) {
        newBindRequest(BIND_FROM_COMPLETE_PAY, card);
        startBindCardNo(ctx, new Intent(), false);
    }

    /**
     * Updates the data of the card the server refused; the update screen reads the content from
     * the cached bind request.
     */
    public void updateCardInfoPay(Context ctx, CardInfoUpdateContent content) {
        BindFastRequest request = (BindFastRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("key_bind_card_request");
        if (request == null) {
            request = newBindRequest(BIND_FROM_COMPLETE_PAY, null);
        }
        request.mCardInfoUpdateContent = content;
        startActivity(ctx, new Intent(ctx, BindCardInfoUpdateActivity.class));
    }

    /** A card was bound (flow 1): closes the bind screens and reports success. */
    public void bindSuccess() {
        endBind(0, "");
    }

    /** A bound card was completed (flow 5): closes the bind screens and reports success. */
    public void completeCardSuccess() {
        endBind(0, "");
    }

    /** The bind was abandoned: closes the bind screens and reports the failure. */
    public void bindFail(String msg) {
        endBind(2, msg);
    }

    private void endBind(int code, String msg) {
        BaseActivity.exitEbpay();
        BaiduPay.getInstance().reportBind(code, msg);
    }

    /**
     * The payment went through: stores the result and shows the result page. flag is false in
     * every call ("show the result page").
     */
    public void paySucess(Context ctx, PayResultActivity.PayResultContent content, boolean flag) {
        if (content != null) {
            content.isPaySuccess = true;
        }
        PayDataCache.getInstance().setPayStateContent(content);
        startActivity(ctx, new Intent(ctx, PayResultActivity.class));
    }

    private BindFastRequest newBindRequest(int bindFrom, CardData.BondCard card) {
        BindFastRequest request = new BindFastRequest();
        request.mBindFrom = bindFrom;
        request.mBondCard = card;
        BeanRequestCache.getInstance().addBeanRequestToCache(request.getRequestId(), request);
        return request;
    }

    private void startBindCardNo(Context ctx, Intent intent, boolean isFirst) {
        Intent start = intent == null ? new Intent() : new Intent(intent);
        start.setClass(ctx, BindCardNoActivity.class);
        start.putExtra("bind_is_first", isFirst);
        startActivity(ctx, start);
    }

    /** The top wallet screen, else the context of the flow start. */
    private Context currentContext() {
        Activity top = BaseActivity.getTopActivity();
        return top != null ? top : mContext;
    }

    static void startActivity(Context ctx, Intent intent) {
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }
}
