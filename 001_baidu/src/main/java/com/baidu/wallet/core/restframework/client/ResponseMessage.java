/*
 * A received HTTP answer; converters and RestClient read its status, headers and body, and the
 * body stream is consumed and closed once.
 */
package com.baidu.wallet.core.restframework.client;

import com.baidu.wallet.core.restframework.http.HttpHeaders;
import com.baidu.wallet.core.restframework.http.HttpStatus;

import java.io.IOException;
import java.io.InputStream;

/**
 * A received answer.
 */
public interface ResponseMessage {

    HttpStatus getStatusCode() throws IOException;

    String getStatusText() throws IOException;

    HttpHeaders getHeaders();

    InputStream getBody() throws IOException;

    void close();
}
