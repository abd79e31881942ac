/*
 * Stand-in for the native security library com.baidu.android.pay.SafePay (not the real one): a
 * plain-Java replacement. Values are protected with the fixed-key cipher of stubs.server.Crypto,
 * so they round-trip on the device and the stand-in server can read encryptProxy values back.
 */
package com.baidu.android.pay;

import android.util.SparseArray;

import stubs.server.Crypto;

/** Local and server-bound encryption, and the secure keyboard's input buffers. */
public class SafePay {
    /** The "key" value sent beside encrypted values: names the fixed key of the stand-in. */
    private static final String KEY_NAME = "c3RhbmQtaW4ta2V5";

    private static SafePay sInstance;

    private final SparseArray<StringBuilder> mBuffers = new SparseArray<StringBuilder>();

    private SafePay() {
    }

    /** The one instance. */
    public static synchronized SafePay getInstance() {
        if (sInstance == null) {
            sInstance = new SafePay();
        }
        return sInstance;
    }

    /** Protects a value stored on the device; null stays null. */
    public String localEncrypt(String plain) {
        return plain == null ? null : Crypto.encrypt(plain);
    }

    /** Reads back a value of localEncrypt; null stays null. */
    public String localDecrypt(String enc) {
        return enc == null ? null : Crypto.decrypt(enc);
    }

    /** Protects a value sent to the server (read back with getpwProxy's key); null gives null. */
    public String encryptProxy(String plain) {
        return plain == null ? null : Crypto.encrypt(plain);
    }

    /** The key parameter sent with encryptProxy values. */
    public String getpwProxy() {
        return KEY_NAME;
    }

    /** Older name of encryptProxy; null gives "" (callers URL-encode the result). */
    public String encrypt(String plain) {
        return plain == null ? "" : Crypto.encrypt(plain);
    }

    /** Older name of getpwProxy. */
    public String getpw() {
        return KEY_NAME;
    }

    /**
     * Adds one typed character to the buffer of a field type ('\b' removes the last one); a full
     * buffer (maxLen) takes no more. Returns the buffer's new length.
     */
    public synchronized int inputKeyboardChar(int type, char c, int maxLen) {
        StringBuilder buf = mBuffers.get(type);
        if (buf == null) {
            buf = new StringBuilder();
            mBuffers.put(type, buf);
        }
        if (c == '\b') {
            if (buf.length() > 0) {
                buf.setLength(buf.length() - 1);
            }
        } else if (buf.length() < maxLen) {
            buf.append(c);
        }
        return buf.length();
    }

    /** Empties the buffer of a field type. */
    public synchronized void clearKeyboard(int type) {
        mBuffers.remove(type);
    }
}
