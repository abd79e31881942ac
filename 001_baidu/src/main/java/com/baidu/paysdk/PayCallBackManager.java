package com.baidu.paysdk;

import com.baidu.android.pay.PayCallBack;
import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanRequestCache;

/**
 * Ends the current SDK flow toward the client: clears the flow's requests, closes the SDK screens
 * and reports once to the callback BaiduPay holds (pay: 0 paid, 1 transfer accepted, 2 cancelled,
 * 3 failed; bind: cancelled / failed).
 */
public class PayCallBackManager {

    private PayCallBackManager() {
    }

    /** The user abandoned the flow. */
    public static void callBackClientCancel() {
        finish(2, "");
    }

    /** The payment succeeded; notify is the text of the pay answer. */
    public static void callBackClientSuccess(String notify) {
        PayRequest req = (PayRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_pay_request");
        finish(req != null && req.isZhuanZhang() ? 1 : 0, notify == null ? "" : notify);
    }

    /** The payment failed. */
    public static void callBackClientError() {
        finish(3, "");
    }

    private static void finish(int code, String desc) {
        BeanRequestCache.getInstance().clearPaySdkRequestCache();
        BaseActivity.exitEbpay();
        BaiduPay pay = BaiduPay.getInstance();
        PayCallBack cb = pay.getPayBack();
        if (cb != null) {
            pay.clearCallBacks();
            cb.onPayResult(code, desc);
            return;
        }
        pay.reportBind(code, "");
    }
}
