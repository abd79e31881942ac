/*
 * Wraps the platform Base64 with NO_WRAP, so encoded text has no line breaks, and turns the
 * platform's IllegalArgumentException on malformed input into an IOException.
 */
package com.baidu.wallet.core.utils.support;

import java.io.IOException;

/**
 * Base64 without line breaks.
 */
public class Base64 {

    public static String encodeBytes(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /** Decodes the text; IOException on bad input. */
    public static byte[] decode(String text) throws IOException {
        try {
            return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
