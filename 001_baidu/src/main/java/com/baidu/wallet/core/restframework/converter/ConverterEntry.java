package com.baidu.wallet.core.restframework.converter;

import com.baidu.wallet.core.restframework.client.ResponseMessage;
import com.baidu.wallet.core.restframework.http.HttpHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads an answer body into one Java type.
 */
public abstract class ConverterEntry {

    /** Whether this converter reads the class from the media type (null: any). */
    public abstract boolean canRead(Class<?> clazz, HttpHeader mediaType);

    public abstract List<HttpHeader> getSupportedMediaTypes();

    public abstract Object read(Class<?> clazz, ResponseMessage response) throws IOException;

    /** Whether one of the supported media types covers the given one (null: any). */
    protected boolean supports(HttpHeader mediaType) {
        if (mediaType == null) {
            return true;
        }
        for (HttpHeader supported : getSupportedMediaTypes()) {
            if (supported.includes(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /** Reads the whole body; an empty array when there is none. */
    protected static byte[] readBody(ResponseMessage response) throws IOException {
        InputStream in = response.getBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
