/*
 * Request methods; RestClient's send always uses POST.
 */
package com.baidu.wallet.core.restframework.http;

/**
 * Request method.
 */
public enum HttpMethod {
    GET,
    POST
}
