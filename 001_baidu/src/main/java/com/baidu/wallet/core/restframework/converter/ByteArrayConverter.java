/*
 * Reads an answer body as a raw byte array, for byte[] targets only.
 */
package com.baidu.wallet.core.restframework.converter;

import com.baidu.wallet.core.restframework.client.ResponseMessage;
import com.baidu.wallet.core.restframework.http.HttpHeader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a byte[].
 */
public class ByteArrayConverter extends ConverterEntry {

    private final List<HttpHeader> mediaTypes = new ArrayList<HttpHeader>();

    public ByteArrayConverter() {
        mediaTypes.add(new HttpHeader("application", "octet-stream"));
        mediaTypes.add(new HttpHeader("*", "*"));
    }

    @Override
    public boolean canRead(Class<?> clazz, HttpHeader mediaType) {
        return byte[].class.equals(clazz) && supports(mediaType);
    }

    @Override
    public List<HttpHeader> getSupportedMediaTypes() {
        return mediaTypes;
    }

    @Override
    public Object read(Class<?> clazz, ResponseMessage response) throws IOException {
        // readBody returns an empty array when the answer has no body stream.
        return readBody(response);
    }
}
