/*
 * RestClient asks handlers in turn; the first that reports a failure gets onFailure.
 */
package com.baidu.wallet.core.restframework.client;

import java.io.IOException;

/**
 * RestClient's failure hook.
 */
public interface ResponseHandler {

    boolean isFailure(RestResponse response) throws IOException;

    void onFailure(RestResponse response) throws IOException;
}
