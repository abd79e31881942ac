package com.baidu.wallet.base.datamodel;

import android.text.TextUtils;

import com.baidu.android.pay.SafePay;
import com.baidu.wallet.core.NoProguard;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Holder of the user models sent by the server (cashier answer "user", home config).
 */
public class UserData {

    /** True when text is a number above zero. */
    private static boolean isPositive(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            return new BigDecimal(text.trim()).compareTo(BigDecimal.ZERO) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The wallet user of the cashier answer. Flags are "1" (true) / "0". true_name and
     * certificate_code come encrypted (SafePay.localEncrypt) until decrypt() runs.
     */
    public static class UserModel implements Serializable, NoProguard {

        private static final long serialVersionUID = 1L;

        public String uid;
        public String login_name;
        public String display_name;
        public String true_name;
        public String certificate_code;
        /** "1" when the user has a six-digit mobile pay password. */
        public String has_mobile_pwd;
        /** "0" when payments go without the password (pass-free); anything else needs it. */
        public String need_pay_pwd;
        public String passfree_msg;
        /** "1" when the pass-free box is ticked. */
        public String passfree_selected;
        public String recv_info;
        public String total_back_content;
        public String money_url;
        public Account account;
        public Score score;

        private boolean mDecrypted;

        /**
         * Decrypts the identity fields in place, once.
         */
        public void decrypt() {
            if (mDecrypted) {
                return;
            }
            SafePay safePay = SafePay.getInstance();
            if (!TextUtils.isEmpty(true_name)) {
                true_name = safePay.localDecrypt(true_name);
            }
            if (!TextUtils.isEmpty(certificate_code)) {
                certificate_code = safePay.localDecrypt(certificate_code);
            }
            mDecrypted = true;
        }

        public boolean hasMobilePwd() {
            return "1".equals(has_mobile_pwd);
        }

        public boolean isNeedPayPwdtoPay() {
            return !"0".equals(need_pay_pwd);
        }

        public String getPassfreeMsg() {
            return passfree_msg;
        }

        public boolean getPassfreeSelected() {
            return "1".equals(passfree_selected);
        }

        public String getRecvInfo() {
            return recv_info;
        }

        public String getTotalBackContent() {
            return total_back_content;
        }

        public String getMoneyUrl() {
            return money_url;
        }

        /**
         * The wallet balance (amounts in fen).
         */
        public static class Account implements Serializable, NoProguard {

            private static final long serialVersionUID = 1L;

            public String can_amount;
            /** Display text, shown as is. */
            public String can_amount3;
            public String virtual_amount;
            public String available_withdraw_amount;
            /** "yyyy-MM-dd HH:mm:ss" of the last money received. */
            public String recv_create_time;

            public boolean hasCanAmount() {
                return isPositive(can_amount);
            }

            public String getCanAmount() {
                return can_amount;
            }
        }

        /**
         * The user's points.
         */
        public static class Score implements Serializable, NoProguard {

            private static final long serialVersionUID = 1L;

            public String score_num;

            public boolean hasScore() {
                return isPositive(score_num);
            }
        }
    }
}
