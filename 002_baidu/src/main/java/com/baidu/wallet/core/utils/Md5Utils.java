/*
 * Hashes text with MD5 into lowercase hex.
 */
package com.baidu.wallet.core.utils;

import java.security.MessageDigest;

/**
 * MD5 digests.
 */
public class Md5Utils {

    /** MD5 of the UTF-8 bytes as 32 lowercase hex characters. */
    public static String toMD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns negative bytes into 0 to 255, so -1 prints as ff; %02x keeps
                // leading zeros.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
