package com.baidu.wallet.base.datamodel;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.utils.ResUtils;

import java.io.Serializable;

/**
 * Holder of the bound-card model.
 */
public class CardData {

    /**
     * A card bound to the user's wallet, parsed from the cashier answer
     * (pay.easypay.bind_card_arr). Sensitive fields are decrypted by pay.easypay.decrypt().
     */
    public static class BondCard implements Serializable, NoProguard {

        private static final long serialVersionUID = 1L;

        /** Card type of a credit card; any other value is a debit card. */
        public static final int CARD_TYPE_CREDIT = 1;

        /** Full card number. */
        public String account_no;
        /** Channel / bank code. */
        public String account_bank_code;
        public String bank_code;
        public String bank_name;
        /** Bank logo URL. */
        public String bank_url;
        /** Tip shown under a disabled card. */
        public String bank_card_msg;
        /** "1" usable, "0" disabled. */
        public String card_state;
        /** 1 credit, 2 debit. */
        public int card_type;
        /** ID number. */
        public String certificate_code;
        public String channel_activity_id;
        public String mobile;
        public String true_name;
        /** Expiry, MMYY. */
        public String valid_date;
        /** CVV2. */
        public String verify_code;
        /** "1" when paying with this card needs an SMS code. */
        public String pay_need_sms_code;

        /**
         * True when every item needed to pay is present (expiry and CVV2 too for a credit card).
         */
        public boolean isCompled() {
            if (!hasName() || !hasId() || TextUtils.isEmpty(mobile)) {
                return false;
            }
            if (card_type == CARD_TYPE_CREDIT) {
                return hasDate() && !TextUtils.isEmpty(verify_code);
            }
            return true;
        }

        public boolean payNeedSmsCode() {
            return "1".equals(pay_need_sms_code);
        }

        public boolean hasName() {
            return !TextUtils.isEmpty(true_name);
        }

        public boolean hasId() {
            return !TextUtils.isEmpty(certificate_code);
        }

        public boolean hasDate() {
            return !TextUtils.isEmpty(valid_date);
        }

        /**
         * The last four characters of the card number (all of it when shorter, "" when empty).
         */
        public String getLast4Num() {
            if (TextUtils.isEmpty(account_no)) {
                return "";
            }
            int len = account_no.length();
            return len > 4 ? account_no.substring(len - 4) : account_no;
        }

        /**
         * "bank credit/debit ****1234".
         */
        public String getCardDesc(Context ctx) {
            return getCardDesc(ctx, bank_name, account_no, card_type);
        }

        /**
         * The card text built from its parts: bank name, credit or debit label, and "****" with
         * the last four digits (nothing after the label when the number is empty).
         */
        public static String getCardDesc(Context ctx, String bankName, String cardNo, int cardType) {
            String label = ResUtils.getString(ctx, cardType == CARD_TYPE_CREDIT
                    ? "wallet_base_mode_credit" : "wallet_base_mode_debit");
            String tail = "";
            if (!TextUtils.isEmpty(cardNo)) {
                int len = cardNo.length();
                tail = "****" + (len > 3 ? cardNo.substring(len - 4) : cardNo);
            }
            return bankName + " " + label + " " + tail;
        }
    }
}
