package com.baidu.wallet.core.utils;

import android.util.Base64;

/**
 * Standard Base64 without line breaks.
 */
public class Base64Utils {

    /** Encodes the bytes as text. */
    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Encodes the bytes as Base64 bytes. */
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /** Decodes Base64 bytes; IllegalArgumentException on bad input. */
    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
