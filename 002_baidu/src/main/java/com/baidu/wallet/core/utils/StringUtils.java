/*
 * Converts money between fen and yuan strings with BigDecimal, so no binary rounding creeps in,
 * and formats or checks phone, email and bank card text. Invalid input becomes "0", "0.00", 0 or
 * false instead of an exception.
 */
package com.baidu.wallet.core.utils;

import android.text.TextUtils;

import java.math.BigDecimal;

/**
 * Money (fen/yuan) and phone/account text helpers.
 */
public class StringUtils {

    /** Fen to yuan with two decimals ("200" → "2.00"); invalid → "0.00". */
    public static String fen2Yuan(String fen) {
        BigDecimal yuan = fen2YuanBigDecimal(fen);
        return yuan == null ? "0.00" : yuan.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** Fen to yuan; null when not a number. */
    public static BigDecimal fen2YuanBigDecimal(String fen) {
        if (TextUtils.isEmpty(fen)) {
            return null;
        }
        try {
            // Dividing by 100 always terminates, because 100's only factors are 2 and 5, so divide
            // cannot throw here. "1999" gives 19.99, and "1.5" gives 0.015, which fen2Yuan rounds
            // to "0.02".
            return new BigDecimal(fen.trim()).divide(new BigDecimal(100));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Yuan to fen ("12.5" → "1250"); invalid → "0". */
    public static String yuan2Fen(String yuan) {
        if (TextUtils.isEmpty(yuan)) {
            return "0";
        }
        try {
            // "12.345" yuan becomes 1234.5 fen and rounds half up to "1235"; toPlainString keeps
            // exponent notation out of the result.
            return new BigDecimal(yuan.trim()).multiply(new BigDecimal(100))
                    .setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    /** Yuan with two decimals ("2000.0" → "2000.00"). */
    public static String formatAmount(String yuan) {
        return formatMoneyAmount(yuan);
    }

    /** Yuan with two decimals ("2000.0" → "2000.00"); invalid → "0.00". */
    public static String formatMoneyAmount(String yuan) {
        if (TextUtils.isEmpty(yuan)) {
            return "0.00";
        }
        try {
            return new BigDecimal(yuan.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return "0.00";
        }
    }

    /** "13800000000" → "138 0000 0000"; null stays null. */
    public static String formatPhoneNumber(String phone) {
        if (phone == null) {
            return null;
        }
        String digits = trimAll(phone);
        if (digits.length() <= 3) {
            return digits;
        }
        // Seven digits or fewer make two groups, so "1380000" becomes "138 0000"; past 11 digits,
        // everything after the seventh stays in the last group.
        if (digits.length() <= 7) {
            return digits.substring(0, 3) + " " + digits.substring(3);
        }
        return digits.substring(0, 3) + " " + digits.substring(3, 7) + " " + digits.substring(7);
    }

    /** An 11-digit mobile number starting with 1 (spaces ignored). */
    public static boolean isPhoneNumber(String text) {
        // Whitespace is removed first, so "138 0000 0000" passes.
        return text != null && trimAll(text).matches("1\\d{10}");
    }

    public static boolean isEmail(String text) {
        return text != null && text.trim().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /** 12 to 19 digits, spaces ignored. */
    public static boolean isBankCardNumber(String text) {
        // For example, "6222 0212 3456 7890" has 16 digits and passes.
        return text != null && trimAll(text).matches("\\d{12,19}");
    }

    /** 0 for empty or non-numeric text. */
    public static float parseFloat(String text) {
        try {
            // A null argument throws NullPointerException at trim, and the catch also turns that
            // into 0.
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** 0 for empty or non-numeric text. */
    public static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Removes all whitespace. */
    public static String trimAll(String text) {
        // \\s matches spaces, tabs and line breaks anywhere in the text, not only at its ends.
        return text == null ? null : text.replaceAll("\\s", "");
    }
}
