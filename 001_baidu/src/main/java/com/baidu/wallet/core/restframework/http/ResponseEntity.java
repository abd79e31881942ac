package com.baidu.wallet.core.restframework.http;

/**
 * Body and headers of an answer (the status is not kept: nothing reads it).
 */
public class ResponseEntity {

    private final Object body;

    private final HttpHeaders headers;

    public ResponseEntity(Object body, HttpHeaders headers, HttpStatus statusCode) {
        this.body = body;
        this.headers = headers;
    }

    public ResponseEntity(HttpHeaders headers, HttpStatus statusCode) {
        this(null, headers, statusCode);
    }

    public Object getBody() {
        return body;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }
}
