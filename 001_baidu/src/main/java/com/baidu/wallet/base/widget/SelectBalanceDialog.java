/*
 * Shows a dialog where the user chooses to apply score and account balance to the payment cached
 * under "key_pay_request". Each toggle re-prices the order through PayRequest.countPayAmount for
 * the new combination and restyles both rows. It also writes the chosen amounts back into the
 * PayRequest and relabels the next button with the resulting price. Each row's state lives in an
 * ItemTag stored as the view's tag, and isChecked reads that tag. So a row must be restyled before
 * its new checked state is queried. The next button dismisses the dialog; the close button clears
 * the amounts and reports a client cancel.
 */
package com.baidu.wallet.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.paysdk.PayCallBackManager;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.datamodel.PayRequest.PayPrice;
import com.baidu.paysdk.ui.PwdPayActivity;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.math.BigDecimal;

/**
 * 选择积分与余额支付的对话框
 */
public class SelectBalanceDialog extends Dialog implements View.OnClickListener {

    protected Context mContext;

    private TextView scoreView;

    private TextView balanceView;

    private LayoutInflater inflater;

    private ImageButton closeButton;

    private Button nextButton;

    /**
     * Holds one row's state. enabled comes from the price flags, checked is the selection, and tip
     * is toasted when a disabled row is tapped.
     */
    private static class ItemTag {

        public boolean enabled;

        public boolean checked;

        public String tip;

    }

    /**
     * Loaded from BeanRequestCache in onCreate, and every pricing and click path reads it.
     */
    PayRequest payRequest;

    public SelectBalanceDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    public SelectBalanceDialog(Context context) {
        super(context, ResUtils.style(context, "EbpayPromptDialog"));
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which initViews calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        payRequest = (PayRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("key_pay_request");
        initViews();
        // Needs the views from initViews, and prices the order with neither option selected.
        refreshAmounts();
        // Outside touches and back do not cancel the dialog; the next button is the only path here
        // that dismisses it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void initViews() {
        if (null == inflater)
            inflater = LayoutInflater.from(mContext);
        setContentView(ResUtils.layout(mContext, "ebpay_select_balance_dialog"));

        closeButton = (ImageButton) findViewById(ResUtils.id(mContext, "dialog_title_close"));
        closeButton.setOnClickListener(this);

        scoreView = (TextView) findViewById(ResUtils.id(mContext, "score_tv"));
        scoreView.setOnClickListener(this);

        balanceView = (TextView) findViewById(ResUtils.id(mContext, "balance_tv"));
        balanceView.setOnClickListener(this);

        nextButton = (Button) findViewById(ResUtils.id(mContext, "btn_next"));
        nextButton.setOnClickListener(this);
    }

    private void refreshAmounts() {
        PayRequest.PayPrice payPrice = countPayAmount(payRequest, false, false);
        styleBalanceView(balanceView, false, payPrice);
        styleScoreView(scoreView, false, payPrice);
        updateNextButton(payPrice);
    }

    private void styleScoreView(TextView view, boolean checked, PayPrice price) {
        ItemTag tag = new ItemTag();
        // A disabled row always gets the disabled drawable, whatever checked says; otherwise
        // checked picks the selected or the plain background.
        int bkgResid = -1;
        if (price.scoreIsEnable) {
            if (checked)
                bkgResid = ResUtils.drawable(mContext, "ebpay_pwdpay_check_sel");
            else
                bkgResid = ResUtils.drawable(mContext, "ebpay_pwdpay_check_bg");
        } else {
            bkgResid = ResUtils.drawable(mContext, "ebpay_pwdpay_check_disable");
        }
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, bkgResid, 0);
        // setScore writes to the scoreView field, not to the view parameter.
        setScore(price.scoreTotalAmount, price.scoreTransAmount);
        if (price.scoreIsEnable) {
            tag.enabled = true;
            tag.checked = checked;
            view.setTextColor(ResUtils.getColor(mContext, "bd_wallet_dialog_contenttext"));
        } else {
            tag.enabled = false;
            tag.checked = false;
            // Only disabled rows carry a tip, and their checked flag is forced to false.
            tag.tip = price.scoreTip;
            view.setTextColor(ResUtils.getColor(mContext, "bd_wallet_text_gray2"));
        }
        // Replaces the old tag, so isChecked reflects this call from now on.
        view.setTag(tag);
    }

    private void styleBalanceView(TextView view, boolean checked, PayPrice price) {
        ItemTag tag = new ItemTag();
        int bkgResid = -1;
        if (price.balanceIsEnable) {
            if (checked)
                bkgResid = ResUtils.drawable(mContext, "ebpay_pwdpay_check_sel");
            else
                bkgResid = ResUtils.drawable(mContext, "ebpay_pwdpay_check_bg");
        } else {
            bkgResid = ResUtils.drawable(mContext, "ebpay_pwdpay_check_disable");
        }
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, bkgResid, 0);
        setBalance(price.balanceTotalAmount, price.balanceTransAmount);
        if (price.balanceIsEnable) {
            tag.enabled = true;
            tag.checked = checked;
            view.setTextColor(ResUtils.getColor(mContext, "bd_wallet_dialog_contenttext"));
        } else {
            tag.enabled = false;
            tag.checked = false;
            tag.tip = price.balanceTip;
            view.setTextColor(ResUtils.getColor(mContext, "bd_wallet_text_gray2"));
        }
        view.setTag(tag);
    }

    /**
     * Both amounts are converted with StringUtils.fen2YuanBigDecimal. Empty input becomes "0", and
     * a null conversion result is shown as "0".
     */
    public void setBalance(String total, String charge) {
        if (TextUtils.isEmpty(total)) {
            total = "0";
        }
        if (TextUtils.isEmpty(charge)) {
            charge = "0";
        }
        BigDecimal totalYuan = StringUtils.fen2YuanBigDecimal(total);
        total = totalYuan != null ? totalYuan.toString() : "0";
        BigDecimal chargeYuan = StringUtils.fen2YuanBigDecimal(charge);
        charge = chargeYuan != null ? chargeYuan.toString() : "0";
        String text = String.format(
                getContext().getString(ResUtils.string(getContext(), "ebpay_pwdpay_balance_pre")),
                total, charge);

        balanceView.setText(buildSpannable(text));
    }

    public void setScore(String total, String charge) {
        if (TextUtils.isEmpty(total)) {
            total = "0";
        }
        if (TextUtils.isEmpty(charge)) {
            charge = "0";
        }
        // The unconverted charge is kept and passed as the third format argument, after the total
        // and the converted charge.
        String score = charge;
        BigDecimal chargeYuan = StringUtils.fen2YuanBigDecimal(charge);
        charge = chargeYuan != null ? chargeYuan.toString() : "0";
        String text = String
                .format(getContext().getString(
                        ResUtils.string(getContext(), "ebpay_pwdpay_score_pre")), total, charge,
                        score);

        scoreView.setText(buildSpannable(text));
    }

    private SpannableStringBuilder buildSpannable(String text) {
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        // Draws everything from the first '(' to the end at 12 dip, so both format strings must
        // contain '('.
        int tps = text.indexOf('(');
        style.setSpan(new AbsoluteSizeSpan(12, true), tps, text.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return style;
    }

    /**
     * Changes only the text color; the ItemTag that onScoreClicked checks stays as it was.
     */
    public void setEnableScore(boolean enable, String msg) {
        if (enable) {
            scoreView.setTextColor(ResUtils.getColor(mContext, "bd_wallet_dialog_contenttext"));
        } else {
            scoreView.setTextColor(ResUtils.getColor(mContext, "bd_wallet_text_gray2"));
        }
    }

    public void setEnableScore(boolean b) {
        setEnableScore(b, "");
    }

    @Override
    public void onClick(View v) {
        // Maps each clickable view to its handler.
        if (v == nextButton)
            closeDialog();
        else if (v == scoreView)
            onScoreClicked();
        else if (v == balanceView)
            onBalanceClicked();
        else if (v == closeButton) {
            // The close button clears all chosen amounts before
            // PayCallBackManager.callBackClientCancel(); this branch does not dismiss the dialog.
            payRequest.setmBalancePayAmount(null);
            payRequest.setmScorePayAmount(null);
            payRequest.setmScoreBalanceAmount(null);
            PayCallBackManager.callBackClientCancel();
        }
    }

    private void closeDialog() {
        this.dismiss();
    }

    private void onScoreClicked() {
        ItemTag tag = (ItemTag) scoreView.getTag();
        // Tapping a disabled row shows its tip, if any, and changes nothing.
        if (!tag.enabled) {
            if (!TextUtils.isEmpty(tag.tip))
                GlobalUtils.toast(this.getContext(), tag.tip);
            return;
        }
        PayPrice payPrice = null;
        if (payRequest != null) {
            // Prices the order with score flipped and balance unchanged.
            payPrice = countPayAmount(payRequest, !isChecked(scoreView),
                    isChecked(balanceView));
            updateNextButton(payPrice);
        }

        // Restyling replaces the score tag, so the isChecked calls below return the new state.
        // Balance is restyled too, because the new price can change whether it is enabled.
        styleScoreView(scoreView, !isChecked(scoreView), payPrice);
        styleBalanceView(balanceView, isChecked(balanceView), payPrice);

        if (isChecked(scoreView))
            payRequest.setmScorePayAmount(payPrice.scoreTransAmount);
        else
            payRequest.setmScorePayAmount(null);

        // If the new price disables balance, styleBalanceView has already cleared its checked
        // flag, and the stored balance amount becomes null.
        if (payPrice.balanceIsEnable && isChecked(balanceView))
            payRequest.setmBalancePayAmount(payPrice.balanceTransAmount);
        else
            payRequest.setmBalancePayAmount(null);

    }

    /**
     * Mirrors onScoreClicked with balance toggled. The stored score amount follows the new score tag.
     */
    private void onBalanceClicked() {
        ItemTag tag = (ItemTag) balanceView.getTag();
        if (!tag.enabled) {
            if (!TextUtils.isEmpty(tag.tip))
                GlobalUtils.toast(this.getContext(), tag.tip);
            return;
        }
        PayPrice payPrice = null;
        if (payRequest != null) {
            payPrice = countPayAmount(payRequest, isChecked(scoreView),
                    !isChecked(balanceView));
            updateNextButton(payPrice);
        }

        styleBalanceView(balanceView, !isChecked(balanceView), payPrice);
        styleScoreView(scoreView, isChecked(scoreView), payPrice);

        if (isChecked(balanceView))
            payRequest.setmBalancePayAmount(payPrice.balanceTransAmount);
        else
            payRequest.setmBalancePayAmount(null);

        // Score is kept only if it is still enabled and checked under the new price.
        if (payPrice.scoreIsEnable && isChecked(scoreView))
            payRequest.setmScorePayAmount(payPrice.scoreTransAmount);
        else
            payRequest.setmScorePayAmount(null);
    }

    /**
     * Returns false for a view whose tag is missing or is not an ItemTag.
     */
    private boolean isChecked(TextView v) {
        ItemTag itag = null;
        if (v.getTag() instanceof ItemTag) {
            itag = (ItemTag) v.getTag();
        }
        if (itag == null)
            return false;
        return itag.checked;
    }

    private void updateNextButton(PayPrice price) {
        // The PayRequest stores the raw easyPrice; the button shows it converted, or "0" when
        // conversion returns null.
        payRequest.setmScoreBalanceAmount(price.easyPrice);
        BigDecimal easyYuan = StringUtils.fen2YuanBigDecimal(price.easyPrice);
        String easyPayPrice = easyYuan != null ? easyYuan.toString() : "0";
        nextButton.setText(String.format(
                ResUtils.getString(mContext, "ebpay_choose_score_balnace_dialog_btn"),
                easyPayPrice));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /** Prices the order with the chosen score and balance through PayRequest's Payment form. */
    private PayPrice countPayAmount(PayRequest request, boolean useScore, boolean useBalance) {
        PwdPayActivity.Payment payment = new PwdPayActivity.Payment();
        payment.scoreSelected = useScore;
        payment.balanceSelected = useBalance;
        return request.countPayAmount(mContext, payment);
    }
}
