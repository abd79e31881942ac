package com.baidu.wallet.core.restframework.http;

/**
 * Body, headers and status of an answer.
 */
public class ResponseEntity {

    private final Object body;

    private final HttpHeaders headers;

    private final HttpStatus statusCode;

    public ResponseEntity(Object body, HttpHeaders headers, HttpStatus statusCode) {
        this.body = body;
        this.headers = headers;
        this.statusCode = statusCode;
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

    public HttpStatus getStatusCode() {
        return statusCode;
    }
}
