package com.baidu.paysdk.datamodel;

import java.io.Serializable;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pay.SafePay;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.storage.PayPreferences;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.datamodel.PayData;
import com.baidu.wallet.base.datamodel.UserData;
import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * The cashier / user-info answer (bean 6): the order's payment options, the user, the merchant.
 */
public class DirectPayContentResponse implements IBeanResponse, Serializable, NoProguard {

    private static final long serialVersionUID = 1L;

    public Pay pay;
    public UserData.UserModel user;
    public Misc misc;
    public Sp sp;
    public String add_bank_card_enabled;

    /** Valid when both the payment part and the user are present. */
    @Override
    public boolean checkResponseValidity() {
        return pay != null && user != null;
    }

    /** Makes this the current answer and writes the user id and the bound-card flag. */
    @Override
    public void storeResponse(Context context) {
        PayDataCache.getInstance().setPayResponse(this);
        if (context != null && user != null) {
            PayPreferences.setUser(context, user.uid, getBondCards() != null && getBondCards().length > 0);
        }
    }

    /** The bound cards, or null. */
    public CardData.BondCard[] getBondCards() {
        return pay != null && pay.easypay != null ? pay.easypay.bind_card_arr : null;
    }

    public String getSpName() {
        return sp != null ? sp.sp_name : "";
    }

    /** The user's display name, else the login name. */
    public String getDisplayName() {
        if (user == null) {
            return "";
        }
        return TextUtils.isEmpty(user.display_name) ? user.login_name : user.display_name;
    }

    /** Replaces a protected value with its plain text; a value that is not protected stays. */
    static String plain(String v) {
        if (TextUtils.isEmpty(v)) {
            return v;
        }
        String d = SafePay.getInstance().localDecrypt(v);
        return TextUtils.isEmpty(d) ? v : d;
    }

    /** The payment part of the cashier. */
    public static class Pay implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public EasyPay easypay;
        /** The order's discounts and their price; only when there are discounts. */
        public CalcPaymentResponse composite;
        public Balance balance;
        public Credit credit;
        public String default_pay_type;
        public String cashback_desc;
        public String inside_trans_order;
        /** "1" when the order is a transfer. */
        public String is_transfer;

        /** True when the composite holds an activity or a coupon. */
        public boolean hasDiscountOrCoupon() {
            return composite != null && (notEmpty(composite.activity_list) || notEmpty(composite.coupon_list));
        }

        private static boolean notEmpty(PayData.BaseDiscount[] list) {
            return list != null && list.length > 0;
        }
    }

    /** Quick pay with bound cards. */
    public static class EasyPay implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public CardData.BondCard[] bind_card_arr;
        /** Order amount in fen. */
        public String amount;
        public String buyer_user_id;
        public String service;
        private boolean decrypted;

        /** Decrypts the protected card fields, once. */
        public void decrypt() {
            if (decrypted || bind_card_arr == null) {
                return;
            }
            decrypted = true;
            for (CardData.BondCard c : bind_card_arr) {
                if (c != null) {
                    c.account_no = plain(c.account_no);
                    c.mobile = plain(c.mobile);
                    c.certificate_code = plain(c.certificate_code);
                    c.true_name = plain(c.true_name);
                    c.valid_date = plain(c.valid_date);
                    c.verify_code = plain(c.verify_code);
                }
            }
        }

        public String getAmount() {
            return amount;
        }

        public String getBuyerUserId() {
            return buyer_user_id;
        }

        public String getService() {
            return service;
        }
    }

    /** Balance pay offer: enable "1"; tip when not usable. */
    public static class Balance implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public String enable;
        public String tip;
    }

    /** Credit pay offer. */
    public static class Credit implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public String enable;
        public String display_name;
        public String disable_tips;
        /** Fen. */
        public String available_credit;
    }

    /** Other texts. */
    public static class Misc implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public String nopass_msg;
    }

    /** The merchant. */
    public static class Sp implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;
        public String sp_name;
        public String seller_user_id;
    }
}
