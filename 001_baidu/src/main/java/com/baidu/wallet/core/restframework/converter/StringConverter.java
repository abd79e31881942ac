/*
 * Reads an answer body as a String, for String targets only.
 */
package com.baidu.wallet.core.restframework.converter;

import com.baidu.wallet.core.restframework.client.ResponseMessage;
import com.baidu.wallet.core.restframework.http.HttpHeader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a String; the charset comes from the answer's Content-Type, else UTF-8.
 */
public class StringConverter extends ConverterEntry {

    private final List<HttpHeader> mediaTypes = new ArrayList<HttpHeader>();

    public StringConverter() {
        mediaTypes.add(new HttpHeader("text", "plain", Charset.forName("UTF-8")));
        mediaTypes.add(new HttpHeader("*", "*"));
    }

    @Override
    public boolean canRead(Class<?> clazz, HttpHeader mediaType) {
        return String.class.equals(clazz) && supports(mediaType);
    }

    @Override
    public List<HttpHeader> getSupportedMediaTypes() {
        return mediaTypes;
    }

    @Override
    public Object read(Class<?> clazz, ResponseMessage response) throws IOException {
        // A charset parameter in the answer's Content-Type wins. With no header, no parameter, or
        // a name that parse dropped, UTF-8 is used; e.g. text/html;charset=ISO-8859-1 decodes as
        // ISO-8859-1.
        HttpHeader type = response.getHeaders().getContentType();
        Charset charset = type != null && type.getCharset() != null ? type.getCharset() : Charset.forName("UTF-8");
        return new String(readBody(response), charset.name());
    }
}
