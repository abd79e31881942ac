package com.baidu.paysdk.datamodel;

/** A cashier answer prepared by an LBS caller; BaiduPay uses it instead of asking the server. */
public class LBSDirectPayResponse extends DirectPayContentResponse {

    private static final long serialVersionUID = 1L;
}
