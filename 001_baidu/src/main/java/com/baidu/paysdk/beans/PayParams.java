/*
 * Shared helpers that the pay beans call from generateRequestParam to append name-value pairs to a
 * request list. Order, bind and password data are read from BeanRequestCache by fixed keys each
 * time a helper runs, so the values sent are whatever was cached last before the request was
 * built. Card numbers, dates, CVV, identity codes and phone numbers pass through enc, and every
 * null value becomes an empty string.
 */
package com.baidu.paysdk.beans;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import android.text.TextUtils;

import com.baidu.android.pay.SafePay;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.datamodel.PwdRequest;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.core.beans.BeanRequestCache;

/** The request parameters the pay beans share (order, amounts, card, password). */
final class PayParams {

    private PayParams() {
    }

    static PayRequest payRequest() {
        return (PayRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_pay_request");
    }

    static BindFastRequest bindRequest() {
        return (BindFastRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_bind_card_request");
    }

    static PwdRequest pwdRequest() {
        return (PwdRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_pwd_request");
    }

    /**
     * Null values become empty strings, so once a name is added it is always present with some
     * value.
     */
    static void add(List params, String name, String value) {
        params.add(new BasicNameValuePair(name, value == null ? "" : value));
    }

    /**
     * Null or empty input returns the empty string without calling encryptProxy; any other value
     * is sent as the SafePay proxy result.
     */
    static String enc(String value) {
        return TextUtils.isEmpty(value) ? "" : SafePay.getInstance().encryptProxy(value);
    }

    /** sp_no, order_no, order_info, pay_from and the order price, when an order is cached. */
    static void addOrder(List params) {
        PayRequest req = payRequest();
        if (req == null) {
            return;
        }
        add(params, "sp_no", req.mSpNO);
        add(params, "order_no", req.mOrderNo);
        add(params, "order_info", req.mParams);
        add(params, "pay_from", req.mPayFrom);
        add(params, "total_amount", req.getOrderPrice());
    }

    /** The order plus the user's split of the amount and the chosen discounts. */
    static void addPayAmounts(List params) {
        // addOrder reads the cache itself, so a missing PayRequest leaves both helpers adding
        // nothing.
        addOrder(params);
        PayRequest req = payRequest();
        if (req == null) {
            return;
        }
        add(params, "balance_amount", req.getmBalancePayAmount());
        add(params, "score_amount", req.getmScorePayAmount());
        add(params, "score_balance_amount", req.getmScoreBalanceAmount());
        add(params, "channel_discount_ids", req.getmChannelDiscountIds());
        add(params, "easypay_amount", req.getEasyPayAmount());
        add(params, "activity_selected", req.getDiscountSelection(1));
        add(params, "coupon_selected", req.getDiscountSelection(2));
        add(params, "need_open_pass_free", req.mNeedOpenPassFree);
        // The marketing price is sent only when the request marks it as chosen; otherwise 13 pairs
        // are added in total.
        if (req.isPayByMktSolution) {
            add(params, "mkt_solution", req.mMktSolution);
        }
    }

    /** The card data typed in the bind screens (or of the bound card being completed). */
    static void addBindCard(List params, BindFastRequest bind) {
        if (bind == null) {
            return;
        }
        String cardNo = bind.getmBankCard();
        // A typed number takes priority; when none was typed, the bound card's account number is
        // used, as when a stored card is being completed.
        if (TextUtils.isEmpty(cardNo) && bind.mBondCard != null) {
            cardNo = bind.mBondCard.account_no;
        }
        add(params, "card_no", enc(cardNo));
        add(params, "card_type", String.valueOf(bind.getBankType()));
        add(params, "valid_date", enc(bind.getmValidDate()));
        add(params, "cvv2", enc(bind.getmCvv()));
        // The name, channel, sub-bank code and bank number are sent as they are, not through enc.
        add(params, "true_name", bind.getmName());
        add(params, "identity_code", enc(bind.getmIdCard()));
        add(params, "mobile", enc(bind.mPhone));
        add(params, "channel_no", bind.getChannelNo());
        add(params, "sub_bank_code", bind.getSubBankCode());
        add(params, "bank_no", bind.mBankNo);
        add(params, "bind_from", String.valueOf(bind.mBindFrom));
    }

    /** A bound card, by its number and phone. */
    static void addBondCard(List params, CardData.BondCard card) {
        // A null card adds nothing, while a non-null card always adds its three pairs.
        if (card == null) {
            return;
        }
        add(params, "card_no", enc(card.account_no));
        add(params, "mobile", enc(card.mobile));
        add(params, "bank_no", card.bank_code);
    }

    /** pay_password, seed and key from one getSeed(); nothing when no password is cached. */
    static void addPassword(List params, String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            return;
        }
        // The same seed goes into handlePwd and, encrypted, into the seed parameter, so both
        // values come from a single call.
        String seed = PasswordController.getSeed();
        add(params, "pay_password", PasswordController.handlePwd(pwd, seed));
        add(params, "seed", SafePay.getInstance().encryptProxy(seed));
    }

    /** The key of the encrypted values. */
    static void addKey(List params) {
        add(params, "key", SafePay.getInstance().getpwProxy());
    }

    static String cachedPwd() {
        // Null when no PwdRequest is cached; a cached request with an empty password also makes
        // addPassword add nothing.
        PwdRequest pwd = pwdRequest();
        return pwd == null ? null : pwd.mPayPass;
    }
}
