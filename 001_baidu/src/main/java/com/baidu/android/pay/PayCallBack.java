package com.baidu.android.pay;

/**
 * Result of one payment started through the SDK.
 * Codes: 0 paid, 1 accepted and still in progress (transfers), 2 cancelled, other values failed.
 */
public interface PayCallBack {

    /** Reports the end of the payment; desc is the notify text of the pay answer on success. */
    void onPayResult(int statusCode, String desc);

    /** True when the caller shows its own loading dialog while the order is fetched. */
    boolean isHideLoadingDialog();
}
