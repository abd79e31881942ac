package com.baidu.paysdk.storage;

import java.math.BigDecimal;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.LBSDirectPayResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.ui.PayResultActivity;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * Process-wide state of the current pay flow and user. Every getter derives from the last stored
 * cashier answer and is null-safe ("" / false when nothing is stored).
 */
public class PayDataCache {

    private static PayDataCache sInstance;

    private DirectPayContentResponse mPayResponse;
    private PayResultActivity.PayResultContent mPayStateContent;
    private LBSDirectPayResponse mLBSDirectPayResponse;
    private Object mTransferAccountConfig;
    private boolean mIsRemotePay;
    private boolean mHasPwd;
    /** True until the user passes a privacy check after leaving the wallet. */
    private boolean mPpHome = true;

    /** Whether balance is usable for the current choice, and the tip when it is not. */
    public static class CalcBalanceTip {
        public boolean usable;
        public String tip;
    }

    private PayDataCache() {
    }

    public static synchronized PayDataCache getInstance() {
        if (sInstance == null) {
            sInstance = new PayDataCache();
        }
        return sInstance;
    }

    public DirectPayContentResponse getPayResponse() {
        return mPayResponse;
    }

    /**
     * Makes an answer the current one (called by DirectPayContentResponse.storeResponse); null drops
     * the user's data, with the password noted by setHasPwd (logout, another login).
     */
    public void setPayResponse(DirectPayContentResponse response) {
        mPayResponse = response;
        if (response == null) {
            mHasPwd = false;
        }
    }

    public PayResultActivity.PayResultContent getPayStateContent() {
        return mPayStateContent;
    }

    public void setPayStateContent(PayResultActivity.PayResultContent content) {
        mPayStateContent = content;
    }

    /** True when the user has a mobile pay password. */
    public boolean hasMobilePwd() {
        if (mHasPwd) {
            return true;
        }
        return mPayResponse != null && mPayResponse.user != null && mPayResponse.user.hasMobilePwd();
    }

    /** Notes that the user has just set a mobile pay password. */
    public void setHasPwd() {
        mHasPwd = true;
    }

    /** The user's true name. */
    public String getUserName() {
        return mPayResponse != null && mPayResponse.user != null && mPayResponse.user.true_name != null
                ? mPayResponse.user.true_name : "";
    }

    /** The user's ID number. */
    public String getUserId() {
        return mPayResponse != null && mPayResponse.user != null && mPayResponse.user.certificate_code != null
                ? mPayResponse.user.certificate_code : "";
    }

    /** The true name masked for display: every character but the last is a star. */
    public String getFormatUserName() {
        String name = getUserName();
        if (name.length() <= 1) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length() - 1; i++) {
            sb.append('*');
        }
        return sb.append(name.charAt(name.length() - 1)).toString();
    }

    public String getSpName() {
        return mPayResponse != null ? mPayResponse.getSpName() : "";
    }

    public String getSellerUserId() {
        return mPayResponse != null && mPayResponse.sp != null && mPayResponse.sp.seller_user_id != null
                ? mPayResponse.sp.seller_user_id : "";
    }

    public String getInsideTransOrder() {
        return hasPay() && mPayResponse.pay.inside_trans_order != null ? mPayResponse.pay.inside_trans_order : "";
    }

    public String getCashBackDesc() {
        return hasPay() && mPayResponse.pay.cashback_desc != null ? mPayResponse.pay.cashback_desc : "";
    }

    /** Usable balance in fen. */
    public String getCanBalance() {
        if (mPayResponse != null && mPayResponse.user != null && mPayResponse.user.account != null
                && mPayResponse.user.account.can_amount != null) {
            return mPayResponse.user.account.can_amount;
        }
        return "";
    }

    /** Total score in points. */
    public String getTotalScore() {
        if (mPayResponse != null && mPayResponse.user != null && mPayResponse.user.score != null
                && mPayResponse.user.score.score_num != null) {
            return mPayResponse.user.score.score_num;
        }
        return "";
    }

    /** Mobile password set and a card, the balance or credit can pay. */
    public boolean isUseOneKeyPay(Context ctx) {
        return hasMobilePwd() && (isUseCardOneKeyPay() || isUseBalanceOneKeyPay(ctx) || isUseCreditOneKeyPay());
    }

    /** Balance offered by the cashier and enough for the order (never for a balance charge). */
    public boolean isUseBalanceOneKeyPay(Context ctx) {
        PayRequest req = (PayRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_pay_request");
        if (req != null && req.isBalanceCharge()) {
            return false;
        }
        if (!getBalanceTip(ctx).usable) {
            return false;
        }
        String price = req != null ? req.getEasyPayAmount() : "";
        return toFen(getCanBalance()).compareTo(toFen(price)) >= 0;
    }

    /** A bound card is usable (card_state "1"). */
    public boolean isUseCardOneKeyPay() {
        CardData.BondCard[] cards = mPayResponse != null ? mPayResponse.getBondCards() : null;
        if (cards != null) {
            for (CardData.BondCard c : cards) {
                if (c != null && "1".equals(c.card_state)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isUseCreditOneKeyPay() {
        return hasCreditPay() && "1".equals(mPayResponse.pay.credit.enable);
    }

    public boolean hasCreditPay() {
        return hasPay() && mPayResponse.pay.credit != null;
    }

    public String getCreditPayDispayName() {
        return hasCreditPay() && mPayResponse.pay.credit.display_name != null
                ? mPayResponse.pay.credit.display_name : "";
    }

    public String getCreditDisableTips() {
        return hasCreditPay() && mPayResponse.pay.credit.disable_tips != null
                ? mPayResponse.pay.credit.disable_tips : "";
    }

    /** Available credit in fen. */
    public String getAvailableCredit() {
        return hasCreditPay() && mPayResponse.pay.credit.available_credit != null
                ? mPayResponse.pay.credit.available_credit : "";
    }

    public String getDefaultPayType() {
        return hasPay() && mPayResponse.pay.default_pay_type != null ? mPayResponse.pay.default_pay_type : "";
    }

    /** Balance usable: offered by the cashier and above zero; else the cashier's or a default tip. */
    public CalcBalanceTip getBalanceTip(Context ctx) {
        CalcBalanceTip tip = new CalcBalanceTip();
        boolean offered = hasPay() && mPayResponse.pay.balance != null && "1".equals(mPayResponse.pay.balance.enable);
        tip.usable = offered && toFen(getCanBalance()).signum() > 0;
        tip.tip = "";
        if (!tip.usable) {
            if (hasPay() && mPayResponse.pay.balance != null && !TextUtils.isEmpty(mPayResponse.pay.balance.tip)) {
                tip.tip = mPayResponse.pay.balance.tip;
            } else if (ctx != null) {
                tip.tip = ResUtils.getString(ctx, "ebpay_balance_not_enough");
            }
        }
        return tip;
    }

    private boolean hasPay() {
        return mPayResponse != null && mPayResponse.pay != null;
    }

    private static BigDecimal toFen(String v) {
        try {
            return TextUtils.isEmpty(v) ? BigDecimal.ZERO : new BigDecimal(v);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public boolean isRemotePay() {
        return mIsRemotePay;
    }

    public void setIsRemotePay(boolean remote) {
        mIsRemotePay = remote;
    }

    /** Told that the wallet's own login signed the user in; nothing is stored. */
    public void setIsOwnLogin(boolean own) {
    }

    public void setmPpHome(boolean ppHome) {
        mPpHome = ppHome;
    }

    public boolean getmPpHome() {
        return mPpHome;
    }

    public void setLBSDirectPayResponse(LBSDirectPayResponse response) {
        mLBSDirectPayResponse = response;
    }

    public LBSDirectPayResponse getLBSDirectPayResponse() {
        return mLBSDirectPayResponse;
    }

    public Object getTransferAccountConfig() {
        return mTransferAccountConfig;
    }

    public void setTransferAccountConfig(Object config) {
        mTransferAccountConfig = config;
    }
}
