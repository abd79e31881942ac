package com.baidu.wallet.core.utils;

/**
 * Argument checks.
 */
public class Assert {

    /** Throws IllegalArgumentException with the message when the object is null. */
    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
