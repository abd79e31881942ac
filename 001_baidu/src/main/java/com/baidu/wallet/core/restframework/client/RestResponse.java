package com.baidu.wallet.core.restframework.client;

import com.baidu.wallet.core.restframework.http.HttpStatus;

import java.io.IOException;

/**
 * An answer as RestClient's handlers see it.
 */
public interface RestResponse {

    HttpStatus getStatus() throws IOException;

    /** The body text. */
    String getBody() throws IOException;
}
