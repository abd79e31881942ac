package com.baidu.wallet.core.beans;

/**
 * The result channel of a bean.
 */
public interface IBeanResponseCallback {

    /** A success answer: the parsed content (may be null) and the raw answer text. */
    void onBeanExecSuccess(int beanId, Object response, String rawData);

    /** A failure: a client code (-2, -3, -4, -8) or the server's ret, with a message. */
    void onBeanExecFailure(int beanId, int errCode, String errMsg);
}
