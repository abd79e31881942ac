/*
 * A media type with lower-cased type and subtype and an optional charset. parse reads header text,
 * includes tests wildcard coverage, and sort orders a list by specificity.
 */
package com.baidu.wallet.core.restframework.http;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A media type (used for Accept and Content-Type), e.g. text/plain;charset=utf-8.
 */
public class HttpHeader {

    private final String type;

    private final String subtype;

    private final Charset charset;

    public HttpHeader(String type, String subtype) {
        this(type, subtype, null);
    }

    /**
     * Lower-casing uses a fixed English locale, so matching does not vary with the device locale;
     * a null type or subtype throws.
     */
    public HttpHeader(String type, String subtype, Charset charset) {
        this.type = type.toLowerCase(Locale.ENGLISH);
        this.subtype = subtype.toLowerCase(Locale.ENGLISH);
        this.charset = charset;
    }

    /** Reads "type/subtype[; charset=x]"; null for empty or malformed text. */
    public static HttpHeader parse(String text) {
        if (text == null) {
            return null;
        }
        // Only the text before the first ';' is the type. A missing, leading or trailing slash
        // gives null, e.g. "text", "/plain" or "text/".
        String[] parts = text.split(";");
        String full = parts[0].trim();
        int slash = full.indexOf('/');
        if (slash <= 0 || slash == full.length() - 1) {
            return null;
        }
        Charset charset = null;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            // Only charset parameters count, with quotes removed. An unknown name leaves the
            // charset null rather than failing, and the last charset parameter decides.
            if (p.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
                try {
                    charset = Charset.forName(p.substring(8).trim().replace("\"", ""));
                } catch (RuntimeException e) {
                    charset = null;
                }
            }
        }
        return new HttpHeader(full.substring(0, slash), full.substring(slash + 1), charset);
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    /** The charset parameter, or null. */
    public Charset getCharset() {
        return charset;
    }

    /** Whether this type (possibly a wildcard) covers the other. */
    public boolean includes(HttpHeader other) {
        if (other == null) {
            return false;
        }
        if ("*".equals(type)) {
            return true;
        }
        return type.equals(other.type) && ("*".equals(subtype) || subtype.equals(other.subtype));
    }

    /** Sorts most specific first: concrete types before wildcards. */
    public static void sort(List<HttpHeader> list) {
        Collections.sort(list, new Comparator<HttpHeader>() {

            @Override
            public int compare(HttpHeader a, HttpHeader b) {
                return weight(a) - weight(b);
            }
        });
    }

    private static int weight(HttpHeader h) {
        if ("*".equals(h.type)) {
            return 2;
        }
        return "*".equals(h.subtype) ? 1 : 0;
    }

    @Override
    public String toString() {
        return type + "/" + subtype + (charset != null ? ";charset=" + charset.name() : "");
    }
}
