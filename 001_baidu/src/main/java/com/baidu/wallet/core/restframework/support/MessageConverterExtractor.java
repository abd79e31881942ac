/*
 * Reads a response body into an object of the requested type. It asks each converter, in list
 * order, whether it can read that type with the response's Content-Type, and uses the first one
 * that can. The list order therefore sets priority. When no converter matches, an IOException
 * naming both the type and the content type is thrown, and the body is left unread.
 */
package com.baidu.wallet.core.restframework.support;

import com.baidu.wallet.core.restframework.client.ResponseExtractor;
import com.baidu.wallet.core.restframework.client.ResponseMessage;
import com.baidu.wallet.core.restframework.converter.ConverterEntry;
import com.baidu.wallet.core.restframework.http.HttpHeader;

import java.io.IOException;
import java.util.List;

/**
 * Reads the body with the first converter that can read the type from the answer's Content-Type.
 */
public class MessageConverterExtractor implements ResponseExtractor {

    private final Class<?> responseType;

    private final List<ConverterEntry> converters;

    public MessageConverterExtractor(Class<?> responseType, List<ConverterEntry> converters) {
        this.responseType = responseType;
        this.converters = converters;
    }

    @Override
    public Object extractData(ResponseMessage response) throws IOException {
        HttpHeader contentType = response.getHeaders().getContentType();
        for (ConverterEntry converter : converters) {
            if (converter.canRead(responseType, contentType)) {
                return converter.read(responseType, response);
            }
        }
        throw new IOException("No converter for [" + responseType + "] and content type [" + contentType + "]");
    }
}
