package com.baidu.paysdk.datamodel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.ui.PwdPayActivity;
import com.baidu.wallet.base.datamodel.PayData;
import com.baidu.wallet.core.beans.BeanRequestBase;

/**
 * The order being paid and the user's current split of the amount; sent by every pay bean.
 * The order string is a query string ("k=v&..."), or a cashier URL whose query holds the keys
 * sp_no, order_no, goods_name, total_amount (fen), user_id and user_account_name.
 */
public class PayRequest extends BeanRequestBase {

    private static final long serialVersionUID = 1L;

    public String mSpNO;
    public String mOrderNo;
    public String mGoodName;
    public String mPayFrom;
    /** "0" not offered, "1" ticked, "2" offered and not ticked. */
    public String mNeedOpenPassFree;
    public String mAmountBeforeChannel;
    public boolean isPayByMktSolution;
    public String mMktSolution;
    public String mRemotePayUserId;
    public String mRemotePayUserAccountName;

    /** The order string as given by the caller. */
    public String mParams;
    /** Order price in fen, from the order string or the balance-charge amount. */
    private String mOrderPrice;

    private CalcPaymentResponse mCalcPayment;
    private String mBalancePayAmount;
    private String mScorePayAmount;
    private String mScoreBalanceAmount;
    private String mChannelDiscountIds;
    private String mChannelDiscountAmount;

    public PayRequest() {
    }

    @Override
    public String getRequestId() {
        return "key_pay_request";
    }

    @Override
    public boolean checkRequestValidity() {
        if (isBalanceCharge()) {
            return !TextUtils.isEmpty(mOrderPrice);
        }
        return !TextUtils.isEmpty(mParams) || !TextUtils.isEmpty(mSpNO) && !TextUtils.isEmpty(mOrderNo);
    }

    /** Keeps the order string and reads the order fields out of its query part. */
    public void setOrderInfo(String orderInfo) {
        mParams = orderInfo == null ? "" : orderInfo;
        Map<String, String> p = parseQuery(mParams);
        mSpNO = p.get("sp_no");
        mOrderNo = p.get("order_no");
        mGoodName = p.get("goods_name");
        mOrderPrice = p.get("total_amount");
        mRemotePayUserId = p.get("user_id");
        mRemotePayUserAccountName = p.get("user_account_name");
    }

    /** The key/value pairs of a query string or of the query part of a URL. */
    private static Map<String, String> parseQuery(String s) {
        Map<String, String> map = new HashMap<String, String>();
        if (TextUtils.isEmpty(s)) {
            return map;
        }
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(q + 1);
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    public void setPayFrom(String payFrom) {
        mPayFrom = payFrom;
    }

    /** Sets the order price in fen (balance charge). */
    public void setOrderPrice(String fen) {
        mOrderPrice = fen;
    }

    /** Order price in fen: the order's own, else the amount of the cashier answer. */
    public String getOrderPrice() {
        if (!TextUtils.isEmpty(mOrderPrice)) {
            return mOrderPrice;
        }
        DirectPayContentResponse resp = PayDataCache.getInstance().getPayResponse();
        if (resp != null && resp.pay != null && resp.pay.easypay != null) {
            return resp.pay.easypay.getAmount();
        }
        return "";
    }

    /** Fen left to pay after the discounts: calc answer, else order price. */
    private String getDiscountedPrice() {
        if (mCalcPayment != null && !TextUtils.isEmpty(mCalcPayment.easypay_amount)) {
            return mCalcPayment.easypay_amount;
        }
        return getOrderPrice();
    }

    /** Fen left for the card: the channel discount amount, else the calc amount, else the price. */
    public String getEasyPayAmount() {
        if (!TextUtils.isEmpty(mChannelDiscountAmount)) {
            return mChannelDiscountAmount;
        }
        return getDiscountedPrice();
    }

    public boolean isBalanceCharge() {
        return "pay_from_balance_charge".equals(mPayFrom);
    }

    public boolean isZhuanZhang() {
        return "pay_from_zhuanzhang".equals(mPayFrom);
    }

    public boolean isNFCCharge() {
        return "pay_from_nfc_buscard_charge".equals(mPayFrom);
    }

    /** A transfer paid through the cashier by an outside caller (the cashier marks the order). */
    public boolean isZhuanZhangCashier() {
        DirectPayContentResponse resp = PayDataCache.getInstance().getPayResponse();
        return !isZhuanZhang() && resp != null && resp.pay != null
                && "1".equals(resp.pay.is_transfer);
    }

    /** True when the stored price has a selected activity or coupon. */
    public boolean isSelectedActivitys() {
        if (mCalcPayment == null) {
            return false;
        }
        return hasSelected(mCalcPayment.activity_list) || hasSelected(mCalcPayment.coupon_list);
    }

    private static boolean hasSelected(PayData.BaseDiscount[] list) {
        if (list != null) {
            for (PayData.BaseDiscount d : list) {
                if (d != null && d.getSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isHasShowPassFreeCheckBox() {
        return "1".equals(mNeedOpenPassFree) || "2".equals(mNeedOpenPassFree);
    }

    public void clearMktSolution() {
        isPayByMktSolution = false;
        mMktSolution = null;
    }

    public void setCalcPayment(CalcPaymentResponse calc) {
        mCalcPayment = calc;
    }

    public CalcPaymentResponse getCalcPayment() {
        return mCalcPayment;
    }

    public void setmBalancePayAmount(String v) {
        mBalancePayAmount = v;
    }

    public void setmScorePayAmount(String v) {
        mScorePayAmount = v;
    }

    public void setmScoreBalanceAmount(String v) {
        mScoreBalanceAmount = v;
    }

    public void setmChannelDiscountIds(String v) {
        mChannelDiscountIds = v;
    }

    public void setmChannelDiscountAmount(String v) {
        mChannelDiscountAmount = v;
    }

    public String getmBalancePayAmount() {
        return mBalancePayAmount;
    }

    public String getmScorePayAmount() {
        return mScorePayAmount;
    }

    public String getmScoreBalanceAmount() {
        return mScoreBalanceAmount;
    }

    public String getmChannelDiscountIds() {
        return mChannelDiscountIds;
    }

    /** The selection flags ("1"/"0", comma separated) of the activities (type 1) or coupons (2). */
    public String getDiscountSelection(int discountType) {
        if (mCalcPayment == null) {
            return "";
        }
        return selectionOf(discountType == 2 ? mCalcPayment.coupon_list : mCalcPayment.activity_list);
    }

    /** The "1"/"0" flags of a discount list, comma separated. */
    public static String selectionOf(PayData.BaseDiscount[] list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(list[i] != null && list[i].getSelected() ? "1" : "0");
            }
        }
        return sb.toString();
    }

    /**
     * Local price of a payment choice: balance used = min(balance, amount) when chosen, then score
     * (one point is one fen) when chosen, the rest is left for the card; credit takes the whole
     * amount.
     */
    public PayPrice countPayAmount(Context ctx, PwdPayActivity.Payment payment) {
        PayDataCache cache = PayDataCache.getInstance();
        PayPrice price = new PayPrice();
        long total = toLong(getDiscountedPrice());
        long balance = toLong(cache.getCanBalance());
        long score = toLong(cache.getTotalScore());
        price.balanceTotalAmount = String.valueOf(balance);
        price.scoreTotalAmount = String.valueOf(score);
        price.availableCredit = cache.getAvailableCredit();
        PayDataCache.CalcBalanceTip tip = cache.getBalanceTip(ctx);
        price.balanceIsEnable = tip.usable;
        price.balanceTip = tip.tip;
        price.scoreIsEnable = score > 0;
        price.scoreTip = "";
        price.creditIsEnable = cache.isUseCreditOneKeyPay();
        price.creditTip = price.creditIsEnable ? "" : cache.getCreditDisableTips();
        long rest = total;
        long useBalance = Math.min(balance, rest);
        price.balanceTransAmount = String.valueOf(useBalance);
        if (payment != null && payment.balanceSelected && price.balanceIsEnable) {
            rest -= useBalance;
        }
        long useScore = Math.min(score, rest);
        price.scoreTransAmount = String.valueOf(useScore);
        price.scoreTransFen = String.valueOf(useScore);
        if (payment != null && payment.scoreSelected && price.scoreIsEnable) {
            rest -= useScore;
        }
        price.easyPrice = String.valueOf(rest);
        price.easyTip = "";
        price.creditAmount = String.valueOf(total);
        return price;
    }

    private static long toLong(String fen) {
        if (TextUtils.isEmpty(fen)) {
            return 0;
        }
        try {
            return new BigDecimal(fen).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** One priced payment split (fen unless noted), copied by the payment dialog before edits. */
    public static class PayPrice implements Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        public String balanceTotalAmount;
        public String balanceTransAmount;
        /** Points. */
        public String scoreTotalAmount;
        /** Points. */
        public String scoreTransAmount;
        public String scoreTransFen;
        public String easyPrice;
        public String creditAmount;
        public String availableCredit;
        public String balanceTip;
        public String scoreTip;
        public String easyTip;
        public String creditTip;
        public boolean balanceIsEnable;
        public boolean scoreIsEnable;
        public boolean creditIsEnable;

        public PayPrice() {
        }

        @Override
        public PayPrice clone() {
            try {
                return (PayPrice) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }
}
