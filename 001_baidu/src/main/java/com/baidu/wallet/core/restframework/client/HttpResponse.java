package com.baidu.wallet.core.restframework.client;

import com.baidu.wallet.core.restframework.http.HttpHeaders;

import java.io.IOException;

/**
 * The request being built: its headers can be changed until execute() sends it.
 */
public interface HttpResponse {

    /** The request headers. */
    HttpHeaders getHeaders();

    /** Sends the request and returns the answer. */
    ResponseMessage execute() throws IOException;

    /** Releases the connection. */
    void close();
}
