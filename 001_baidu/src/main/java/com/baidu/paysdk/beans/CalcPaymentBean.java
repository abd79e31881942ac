/*
 * Builds a pricing request in one of two modes, chosen by whichever setter ran last. Discount mode
 * toggles one flag in the activity or coupon selection; payment mode sends the chosen card,
 * balance and score flags. Both modes start from the selections in the PayRequest's cached
 * CalcPaymentResponse, so the server gets the earlier selection with at most one flag changed. The
 * answer is parsed as CalcPaymentResponse.
 */
package com.baidu.paysdk.beans;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.baidu.paysdk.datamodel.CalcPaymentResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

/**
 * Asks the server to price the order: in discount mode with the activity / coupon selection (one
 * toggled), in payment mode with the chosen card, balance and score.
 */
public class CalcPaymentBean extends BaseBean {

    /**
     * False by default: with neither setter called the bean runs in payment mode with no card, so
     * card_no is "".
     */
    private boolean mDiscountMode;
    private int mDiscountType;
    private int mIndex;
    private String mSelected;

    private CardData.BondCard mCard;
    private boolean mBalanceSelected;
    private boolean mScoreSelected;

    public CalcPaymentBean(Context context) {
        super(context);
    }

    /** Discount mode: type 1 activity, 2 coupon; selected "1" / "0". */
    public void setDiscountSelection(int discountType, int index, String selected) {
        // Only the last setter counts; the fields of the other mode stay but are not sent.
        mDiscountMode = true;
        mDiscountType = discountType;
        mIndex = index;
        mSelected = selected;
    }

    /** Payment mode; returns whether the balance is usable for this choice, with its tip. */
    public PayDataCache.CalcBalanceTip setCalcParams(CardData.BondCard selectedCard, boolean balanceSelected,
            boolean scoreSelected) {
        mDiscountMode = false;
        mCard = selectedCard;
        mBalanceSelected = balanceSelected;
        mScoreSelected = scoreSelected;
        // The tip comes from cached data before this request is sent, not from its answer.
        return PayDataCache.getInstance().getBalanceTip(mContext);
    }

    @Override
    public int getBeanId() {
        return PayBeanFactory.BEAN_ID_CALC_PAYMENT;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/calc_payment";
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        PayParams.addOrder(params);
        PayRequest req = PayParams.payRequest();
        CalcPaymentResponse calc = req != null ? req.getCalcPayment() : null;
        String activity = PayRequest.selectionOf(calc != null ? calc.activity_list : null);
        String coupon = PayRequest.selectionOf(calc != null ? calc.coupon_list : null);
        if (mDiscountMode) {
            // Any type other than 2 toggles the activity flags, not only 1.
            if (mDiscountType == 2) {
                coupon = toggle(coupon, mIndex, mSelected);
            } else {
                activity = toggle(activity, mIndex, mSelected);
            }
            PayParams.add(params, "calc_mode", "discount");
        } else {
            PayParams.add(params, "calc_mode", "payment");
            // The card number goes through PayParams.enc; without a card "" is sent.
            PayParams.add(params, "card_no", mCard != null ? PayParams.enc(mCard.account_no) : "");
            PayParams.add(params, "balance_selected", mBalanceSelected ? "1" : "0");
            PayParams.add(params, "score_selected", mScoreSelected ? "1" : "0");
        }
        PayParams.add(params, "activity_selected", activity);
        PayParams.add(params, "coupon_selected", coupon);
        PayParams.addKey(params);
        return params;
    }

    /** The selection flags with the flag at index replaced. */
    private static String toggle(String flags, int index, String selected) {
        // "1,0,1" with index 1 and selected "1" splits into three parts and gives "1,1,1".
        String[] parts = flags.length() == 0 ? new String[0] : flags.split(",");
        // An empty selection has no parts, so like any out-of-range index it comes back unchanged.
        if (index < 0 || index >= parts.length) {
            return flags;
        }
        // Any value other than "1", including null, writes "0".
        parts[index] = "1".equals(selected) ? "1" : "0";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    @Override
    public void execBean() {
        execBean(CalcPaymentResponse.class);
    }
}
