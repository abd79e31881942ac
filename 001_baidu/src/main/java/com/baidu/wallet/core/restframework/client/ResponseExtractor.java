package com.baidu.wallet.core.restframework.client;

import java.io.IOException;

/**
 * Turns an answer into a result object.
 */
public interface ResponseExtractor {

    Object extractData(ResponseMessage response) throws IOException;
}
