package com.baidu.android.pay;

/** Reports the end of BaiduPay.init: 0 on success, the error code and message otherwise. */
public interface InitCallBack {

    /** Called once when init is done. */
    void onInitResult(int statusCode, String desc);
}
