package com.baidu.wallet.core.restframework.http;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Header names and values, names compared without case.
 */
public class HttpHeaders {

    private final Map<String, String> names = new LinkedHashMap<String, String>();

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void set(String name, String value) {
        String key = name.toLowerCase(Locale.ENGLISH);
        names.put(key, name);
        values.put(key, value);
    }

    /** The value of the header, or null. */
    public String getFirst(String name) {
        return values.get(name.toLowerCase(Locale.ENGLISH));
    }

    public void setAccept(List<HttpHeader> mediaTypes) {
        StringBuilder sb = new StringBuilder();
        for (HttpHeader type : mediaTypes) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(type);
        }
        set("Accept", sb.toString());
    }

    /** The Content-Type header as a media type, or null. */
    public HttpHeader getContentType() {
        return HttpHeader.parse(getFirst("Content-Type"));
    }

    /** Every header as name to value, with the names as set. */
    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            map.put(names.get(e.getKey()), e.getValue());
        }
        return map;
    }
}
