package com.baidu.wallet.core.restframework.client;

import java.io.IOException;

/**
 * Tells RestTemplate whether an answer is an error and reacts to it (it may throw).
 */
public interface ErrorHandler {

    boolean hasError(ResponseMessage response) throws IOException;

    void handleError(ResponseMessage response) throws IOException;
}
