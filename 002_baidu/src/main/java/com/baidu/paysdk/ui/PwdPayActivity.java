/*
 * Runs a one-key payment screen where the user confirms an order with the preselected method,
 * either by typing a six-digit password or, for password-free users, by tapping a pay button.
 * onCreate restores or builds the shared Payment (what is chosen) and PayPrice (what each method
 * would cover), picks a default method, then asks calcPaymentAmount for prices.
 * PaymentSelectDialog lets the user re-pick balance, score, credit or a bound card; each toggle
 * goes through calcPaymentAmount, which either calls PayRequest.countPayAmount locally or sends a
 * CalcPaymentBean whose reply comes back through handleResponse. doPay then fills the PayRequest
 * and starts a balance, credit, password-check or SMS pay bean, and handleResponse and
 * handleFailure route the outcome to a result screen, the SMS screen or an error dialog.
 */
package com.baidu.paysdk.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.paysdk.PayCallBackManager;
import com.baidu.paysdk.beans.BalancePayBean;
import com.baidu.paysdk.beans.CalcPaymentBean;
import com.baidu.paysdk.beans.CheckPasswordBean;
import com.baidu.paysdk.beans.CreditPayBean;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.SmsPayBean;
import com.baidu.paysdk.datamodel.BalancePayResponse;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.BondPayRequest;
import com.baidu.paysdk.datamodel.CalcPaymentResponse;
import com.baidu.paysdk.datamodel.CardInfoUpdateContent;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.datamodel.PayRequest.PayPrice;
import com.baidu.paysdk.datamodel.PwdRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.storage.PayPreferences;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.NetImageView;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.base.widget.SafeKeyBoardEditText;
import com.baidu.wallet.base.widget.SafeScrollView;
import com.baidu.wallet.base.widget.SixNumberPwdView;
import com.baidu.wallet.base.widget.SixNumberPwdView.OnPwdChangedListener;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.DisplayUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;
import com.baidu.wallet.core.utils.support.ViewHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class PwdPayActivity extends PayBaseActivity implements OnClickListener, OnPwdChangedListener {

    public static final int PWD_PAY_RESULT_CANCEL = 0;

    public static final int PWD_PAY_RESULT_NEED_SELECT_CARD = 1;

    /**
     * Static helpers shared by the selection dialog and the activity; none of them keep state, and
     * isCardLimitReached reads the bound cards from the PayDataCache singleton rather than taking
     * them as an argument.
     */
    public static class PayUtils2 {

        /**
         * Returns the index of the first card whose card_state is "1" and whose isCompled() is
         * true. If at least one card has state "1" but none of those is complete, the loop runs to
         * the end, so idx equals cards.length and the result falls back to 0. It returns -1 when
         * the array is null or empty, or when no card has state "1". Example: states {"0", "1"
         * incomplete, "1" complete} give 2, while states {"0", "1" incomplete} give 0.
         */
        public static int findFirstEnabledCard(final CardData.BondCard[] cards) {
            if (cards == null || cards.length == 0) {
                return -1;
            }

            boolean isAllDisabled = true;
            int idx = 0;
            int ret = 0;
            for (CardData.BondCard c : cards) {
                if ("1".equals(c.card_state)) {
                    isAllDisabled = false;
                    if (c.isCompled()) {
                        ret = idx;
                        break;
                    }
                }
                idx++;
            }

            if (isAllDisabled) {
                ret = -1;
            } else {
                // idx only stays below cards.length when the loop stopped at a complete enabled
                // card, so this branch tells the early break apart from a full pass.
                if (idx >= cards.length) {
                    ret = 0;
                } else {
                    ret = idx;
                }
            }

            return ret;
        }

        /**
         * Lets a blank amount still be formatted into a format string; the text "0" is substituted
         * for both null and "".
         */
        public static String zeroIfEmpty(final String amt) {
            return TextUtils.isEmpty(amt) ? "0" : amt;
        }

        /**
         * Null or empty counts as zero. Otherwise the text is parsed as a BigDecimal and compared
         * with compareTo, which ignores scale, so "0.00" is also zero. A non-numeric string makes
         * the BigDecimal constructor throw NumberFormatException.
         */
        public static boolean isZeroAmount(final String amt) {
            if (TextUtils.isEmpty(amt)) {
                return true;
            }
            final BigDecimal a = new BigDecimal(amt);
            return a.compareTo(BigDecimal.ZERO) == 0;
        }

        public static void showToastIfNotEmpty(final Context c, final CharSequence msg) {
            if (!TextUtils.isEmpty(msg)) {
                GlobalUtils.toast(c, msg);
            }
        }

        /**
         * Treats five or more bound cards as the limit. The selection dialog then dims the
         * add-card row and refuses to open the bind flow.
         */
        public static boolean isCardLimitReached() {
            CardData.BondCard[] cards = PayDataCache.getInstance().getPayResponse().getBondCards();
            if (cards != null && cards.length >= 5) {
                return true;
            }
            return false;
        }

        /**
         * True as soon as any card carries a non-null channel_activity_id. calcPaymentAmount uses
         * this to decide whether the first local price must be followed by a remote calculation
         * that applies card activities.
         */
        public static boolean hasActivityCard(final CardData.BondCard[] cards) {
            if (cards != null) {
                for (CardData.BondCard c : cards) {
                    if (c.channel_activity_id != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Records the user's choice of funding sources: balance, score, credit and at most one bound
     * card by index into the bond-card array, plus the card-activity ids and text returned by the
     * last calculation. It is Serializable so that onSaveInstanceState can store it in the Bundle.
     */
    public static class Payment implements Serializable, Cloneable {

        private static final long serialVersionUID = 5803112233141910015L;

        public static final int NOT_SELECTED = -1;

        public boolean balanceSelected = false;

        public boolean scoreSelected = false;

        public boolean creditSelected = false;

        public int bankCardSelectedIdx = NOT_SELECTED;

        public String channelActivityIds = null;

        public String channelActivityDesc = null;

        /**
         * Uses the shallow Object.clone. Every field is a primitive or an immutable String, so a
         * clone can be edited without changing the source. selectPayment relies on this to try out
         * a change on tempPayment while the committed payment stays intact.
         */
        @Override
        protected Payment clone() {
            Payment cloned = null;
            try {
                cloned = (Payment) super.clone();
            } catch (CloneNotSupportedException e) {
                Log.e("PwdPayActivity", e.toString());
            }
            return cloned;
        }
    }

    /**
     * Renders one row per bound card inside the dialog's card container and tracks which row is
     * selected. The BondCard is stored as the row's tag and a CardTag as the inner layout's tag,
     * so later passes can read each row's state without a separate list. Clicks are forwarded to a
     * BankCardSelectListener.
     */
    private class BankCardListView implements OnClickListener {

        /**
         * Per-row state kept on the clickable inner layout: the card's position in the array and
         * whether its radio image should show as selected.
         */
        private class CardTag {

            int index;

            boolean selected;

            public CardTag(int idx, boolean sel) {
                index = idx;
                selected = sel;
            }
        }

        private Context context;

        private ViewGroup bankCardContainer;

        private int selectedIndex;

        private BankCardSelectListener selectListener;

        private String channelActivityDesc;

        /**
         * When false, the card list is inactive as a whole: radio images are cleared and clicks
         * show disableToast instead of selecting.
         */
        private boolean enabled = true;

        private String disableToast;

        private RelativeLayout findCardLayout(LinearLayout parent) {
            return (RelativeLayout) parent.findViewById(ResUtils.id(context, "bankcard_layout"));
        }

        private TextView findCardName(LinearLayout parent) {
            return (TextView) parent.findViewById(ResUtils.id(context, "bankcard_name"));
        }

        private ImageView findCardSelect(LinearLayout parent) {
            return (ImageView) parent.findViewById(ResUtils.id(context, "bankcard_select"));
        }

        private TextView findCardDiscount(LinearLayout parent) {
            return (TextView) parent.findViewById(ResUtils.id(context, "bankcard_discount"));
        }

        private CardTag getCardTag(LinearLayout parent) {
            return (CardTag) findCardLayout(parent).getTag();
        }

        private void setCardSelected(LinearLayout parent, boolean sel) {
            CardTag t = getCardTag(parent);
            t.selected = sel;
            refreshCardSelect(parent);
        }

        /**
         * The selected image is drawn only while the list is enabled and this row is marked
         * selected; otherwise the image resource is cleared with 0, so a disabled list never shows
         * a checked card.
         */
        private void refreshCardSelect(LinearLayout parent) {
            ImageView cardSelect = findCardSelect(parent);
            if (enabled && getCardTag(parent).selected) {
                cardSelect.setImageResource(ResUtils.drawable(context, "ebpay_pwdpay_radio_sel"));
            } else {
                cardSelect.setImageResource(0);
            }
        }

        public BankCardListView(final LinearLayout bankCardLayout, final int selectedCardIdx,
                String cardActivityDesc, BankCardSelectListener listener) {
            context = bankCardLayout.getContext();
            bankCardContainer = bankCardLayout;
            selectedIndex = selectedCardIdx;
            channelActivityDesc = cardActivityDesc;
            selectListener = listener;

            if (selectedIndex >= 0) {
                enabled = true;
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Enables or disables the whole list and remembers the toast to show on clicks while it is
         * disabled. Only rows whose card_state is "1" change alpha here, because rows with state
         * "0" were dimmed once in renderCards and must stay at 0.4. Each row's name colour is
         * reset, and its radio image is redrawn against the new enabled flag.
         */
        public void updateEnabled(final boolean en, final String toast) {
            int len = bankCardContainer.getChildCount();
            final int color = ResUtils.getColor(context, "bd_wallet_dialog_contenttext");
            disableToast = toast;
            enabled = en;
            for (int i = 0; i < len; i++) {
                LinearLayout lv = (LinearLayout) bankCardContainer.getChildAt(i);
                Object t = lv.getTag();
                CardData.BondCard bc = null;
                if (t != null && (t instanceof CardData.BondCard)) {
                    bc = (CardData.BondCard) t;
                }
                if (bc != null) {
                    if ("1".equals(bc.card_state)) {
                        ViewHelper.setAlpha(lv, en ? 1.0f : 0.4f);
                    }
                }
                TextView name = findCardName(lv);
                name.setTextColor(color);
                refreshCardSelect(lv);
            }
        }

        /**
         * Moves the selection to selectedCardIdx and shows the activity description under that row
         * only. Every other row's discount text is hidden. Passing Payment.NOT_SELECTED (-1)
         * matches no row, so all radio images and discount texts are cleared.
         */
        public void updateSelection(final int selectedCardIdx, String cardActivityDesc) {
            int len = bankCardContainer.getChildCount();
            selectedIndex = selectedCardIdx;
            channelActivityDesc = cardActivityDesc;
            for (int i = 0; i < len; i++) {
                LinearLayout lv = (LinearLayout) bankCardContainer.getChildAt(i);
                TextView tv = findCardDiscount(lv);
                setCardSelected(lv, i == selectedCardIdx);
                tv.setVisibility(View.GONE);
                if (i == selectedCardIdx) {
                    if (cardActivityDesc != null) {
                        tv.setText(cardActivityDesc);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Inflates and appends one item per card, tagging each item for updateEnabled and onClick.
         * Cards with state "0" are dimmed and get no click listener, so only other states can be
         * picked. The closing updateSelection call applies the discount text that the per-row loop
         * does not set.
         */
        public void renderCards(CardData.BondCard[] cards) {
            if (cards == null) {
                return;
            }

            for (int i = 0; i < cards.length; i++) {
                CardData.BondCard c = cards[i];
                LinearLayout cardItem = (LinearLayout)
                        LayoutInflater.from(context).inflate(
                                ResUtils.layout(context, "ebpay_pwdpay_payment_select_item"), null);
                RelativeLayout cardLayout = findCardLayout(cardItem);
                cardItem.setTag(c);
                cardLayout.setTag(new CardTag(i, i == selectedIndex));

                // A non-empty bank_card_msg is shown under the card whatever its state.
                if (!TextUtils.isEmpty(c.bank_card_msg)) {
                    TextView disable_tip = (TextView) cardItem.findViewById(ResUtils.id(context, "disable_tip"));
                    disable_tip.setVisibility(View.VISIBLE);
                    disable_tip.setText(c.bank_card_msg);
                }
                if ("0".equals(c.card_state)) {
                    ViewHelper.setAlpha(cardItem, 0.4f);
                } else {
                    cardLayout.setOnClickListener(this);
                }

                TextView name = findCardName(cardItem);
                name.setText(c.getCardDesc(context));

                NetImageView cardLogo = (NetImageView) cardItem.findViewById(ResUtils.id(context, "bankcard_logo"));
                cardLogo.setImageUrl(c.bank_url);

                refreshCardSelect(cardItem);
                bankCardContainer.addView(cardItem);
            }

            updateSelection(selectedIndex, channelActivityDesc);
        }

        /**
         * The view here is the inner card layout, so its tag is the CardTag set in renderCards.
         * Clicking the row that is already selected does nothing, which avoids a calculation that
         * would not change anything. While disabled, the toast explains why cards cannot be
         * chosen.
         */
        @Override
        public void onClick(View v) {
            if (enabled) {
                final CardTag t = (CardTag) v.getTag();
                if (t.index == selectedIndex) {
                    return;
                }

                if (selectListener.onBankCardSelected(t.index)) {
                    return;
                }
            } else {
                PayUtils2.showToastIfNotEmpty(context, disableToast);
            }
        }
    }

    /**
     * Called by BankCardListView with the tapped card's array index.
     */
    interface BankCardSelectListener {

        boolean onBankCardSelected(int idx);
    }

    /**
     * Receives a price calculation. errCode 0 means payPrice is valid; handleFailure passes -1
     * together with all-null arguments when the remote calculation fails.
     */
    interface CalcResultListener {

        public void onCalcResult(int errCode, PayPrice payPrice, String channelActivityIds,
                String channelActivityDesc);
    }

    /**
     * Lets the selection dialog hand decisions back to the activity: confirming a payment, asking
     * for a price for a trial Payment, or starting the add-card flow.
     */
    interface PaymentListener {

        public void onPaymentConfirmed(Payment payment, PayRequest.PayPrice payPrice);

        public void onCalcRequested(Payment payment, PwdPayActivity.CalcResultListener r);

        public void onBindCardRequested(Payment payment, PayRequest.PayPrice payPrice);
    }

    /**
     * Stored as the tag of the balance, score and credit rows so that the matching update*View
     * method can draw each row from its enabled and selected flags.
     */
    private static class PayOptionTag {

        boolean enabled;

        boolean selected;

        public PayOptionTag(boolean isEnabled, boolean isSelected) {
            enabled = isEnabled;
            selected = isSelected;
        }
    }

    /**
     * Modal dialog for changing funding sources. It keeps its own payment and payPrice, and it
     * reaches the outer tempPayment field, which holds the trial choice while a calculation is
     * pending. Each tap builds a trial in selectPayment; onCalcResult either commits it or drops
     * it and then redraws every row through refreshAll.
     */
    private class PaymentSelectDialog extends Dialog implements OnClickListener,
            PwdPayActivity.BankCardSelectListener, PwdPayActivity.CalcResultListener {

        private Context context;

        private CardData.BondCard[] cards;

        private Payment payment;

        private PayRequest.PayPrice payPrice;

        private TextView scoreNameView;

        private TextView scoreTipView;

        private RelativeLayout scoreLayout;

        private TextView balanceNameView;

        private TextView balanceTipView;

        private RelativeLayout balanceLayout;

        private TextView creditNameView;

        private TextView creditTipView;

        private RelativeLayout creditLayout;

        private LinearLayout bankCardLayout;

        private PwdPayActivity.PaymentListener paymentListener;

        private LinearLayout confirmLayout;

        private RelativeLayout newCardLayout;

        private Button confirmButton;

        private BankCardListView bankCardListView;

        /**
         * The Payment passed in is kept by reference, not copied, so giving it a default card
         * index here also changes the caller's object. payPrice is copied with clone so that
         * recalculations inside the dialog do not overwrite the activity's price until the user
         * confirms.
         */
        PaymentSelectDialog(Context context, CardData.BondCard[] cards, Payment payment,
                PayRequest.PayPrice payPrice, PwdPayActivity.PaymentListener listener) {
            super(context, ResUtils.style(context, "EbpayPromptDialog"));
            this.context = context;
            this.cards = cards;

            this.payment = payment;
            this.payPrice = payPrice.clone();
            paymentListener = listener;

            if (this.payment.bankCardSelectedIdx == Payment.NOT_SELECTED) {
                this.payment.bankCardSelectedIdx
                        = PwdPayActivity.PayUtils2.findFirstEnabledCard(this.cards);
            }
        }

        /**
         * The dialog cannot be cancelled by back or by an outside touch; it only closes through
         * the listener callbacks that dismiss it.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            setContentView(ResUtils.layout(context, "ebpay_pwdpay_payment_select"));

            initViews();
        }

        /**
         * Draws the score row from its PayOptionTag: a disabled row is dimmed, shows the disabled
         * logo and is never shown selected; an enabled row shows full opacity with its selection.
         * The credit and balance variants below follow the same rule.
         */
        private void updateScoreView(RelativeLayout scoreLayout) {
            ImageView scoreSelect = (ImageView) scoreLayout.findViewById(ResUtils.id(context, "score_select"));
            ImageView scoreLogo = (ImageView) scoreLayout.findViewById(ResUtils.id(context, "score_logo"));

            PayOptionTag t = (PayOptionTag) scoreLayout.getTag();
            if (!t.enabled) {
                ViewHelper.setAlpha(scoreLayout, 0.4f);
                scoreLogo.setImageDrawable(ResUtils.getDrawable(context, "ebpay_score_logo_disable"));
                scoreSelect.setSelected(false);
            } else {
                ViewHelper.setAlpha(scoreLayout, 1.0f);
                scoreLogo.setImageDrawable(ResUtils.getDrawable(context, "ebpay_score_logo"));
                if (t.selected) {
                    scoreSelect.setSelected(true);
                } else {
                    scoreSelect.setSelected(false);
                }
            }
        }

        private void updateCreditView(RelativeLayout creditLayout) {
            ImageView creditSelect = (ImageView) creditLayout.findViewById(ResUtils.id(context, "umoney_credit_select"));
            ImageView creditLogo = (ImageView) creditLayout.findViewById(ResUtils.id(context, "umoney_credit_logo"));

            PayOptionTag t = (PayOptionTag) creditLayout.getTag();
            if (!t.enabled) {
                ViewHelper.setAlpha(creditLayout, 0.4f);
                creditLogo.setImageDrawable(ResUtils.getDrawable(context, "ebpay_umoneypay_disable"));
                creditSelect.setSelected(false);
            } else {
                ViewHelper.setAlpha(creditLayout, 1.0f);
                creditLogo.setImageDrawable(ResUtils.getDrawable(context, "ebpay_umoneypay_normal"));
                if (t.selected) {
                    creditSelect.setSelected(true);
                } else {
                    creditSelect.setSelected(false);
                }
            }
        }

        private void updateBalanceView(RelativeLayout balanceLayout) {
            ImageView balanceSelect = (ImageView) balanceLayout.findViewById(ResUtils.id(context, "balance_select"));
            ImageView balanceLogo = (ImageView) balanceLayout.findViewById(ResUtils.id(context, "balance_logo"));

            PayOptionTag t = (PayOptionTag) balanceLayout.getTag();
            if (!t.enabled) {
                ViewHelper.setAlpha(balanceLayout, 0.4f);
                balanceLogo.setImageDrawable(ResUtils.getDrawable(context, "ebpay_balance_logo_disable"));
                balanceSelect.setSelected(false);
            } else {
                ViewHelper.setAlpha(balanceLayout, 1.0f);
                balanceLogo.setImageDrawable(ResUtils.getDrawable(context, "ebpay_balance_logo"));
                if (t.selected) {
                    balanceSelect.setSelected(true);
                } else {
                    balanceSelect.setSelected(false);
                }
            }
        }

        /**
         * Fills the balance row with the total balance and the part of it this order would use,
         * both formatted with StringUtils.fen2Yuan. The server's balanceTip replaces the default
         * tip only when the cached pay request has selected activities and balance is disabled
         * with a non-empty tip. The row's tag is rebuilt from the current price and payment before
         * it is redrawn.
         */
        private void bindBalanceRow() {
            String balanceTxt = String.format(
                    ResUtils.getString(context, "ebpay_pwdpay_balance_txt"),
                    StringUtils.fen2Yuan(payPrice.balanceTotalAmount));
            balanceNameView.setText(balanceTxt);

            String balanceTip = String.format(
                    ResUtils.getString(context, "ebpay_pwdpay_balance_tips"),
                    StringUtils.fen2Yuan(payPrice.balanceTransAmount));

            final PayRequest payRequest = (PayRequest) BeanRequestCache.getInstance()
                    .getBeanRequestFromCache("key_pay_request");
            if (payRequest != null && payRequest.isSelectedActivitys()) {
                if (!payPrice.balanceIsEnable && !TextUtils.isEmpty(payPrice.balanceTip)) {
                    balanceTip = payPrice.balanceTip;
                }
            }

            balanceTipView.setText(balanceTip);

            balanceLayout.setTag(new PayOptionTag(payPrice.balanceIsEnable, payment.balanceSelected));
            updateBalanceView(balanceLayout);
        }

        /**
         * Score amounts may be empty, so zeroIfEmpty keeps the format arguments non-blank. Enabled
         * state comes from payPrice.scoreIsEnable, selection from payment.scoreSelected.
         */
        private void bindScoreRow() {
            String scoreTxt = String.format(
                    ResUtils.getString(context, "ebpay_pwdpay_score_txt"),
                    PayUtils2.zeroIfEmpty(payPrice.scoreTotalAmount));
            scoreNameView.setText(scoreTxt);

            String scoreTip = String.format(
                    ResUtils.getString(context, "ebpay_pwdpay_score_tips"),
                    StringUtils.fen2Yuan(payPrice.scoreTransFen),
                    PayUtils2.zeroIfEmpty(payPrice.scoreTransAmount));
            scoreTipView.setText(scoreTip);

            scoreLayout.setTag(new PayOptionTag(payPrice.scoreIsEnable, payment.scoreSelected));
            updateScoreView(scoreLayout);
        }

        /**
         * The credit tip defaults to the available credit. It switches to payPrice.creditTip when
         * activities are selected and credit is disabled, and always when credit one-key pay is
         * not in use; the second check runs later, so it wins over the first.
         */
        private void bindCreditRow() {
            final String creditPayName = PayDataCache.getInstance().getCreditPayDispayName();
            creditNameView.setText(creditPayName);

            String creditTip = String.format(
                    ResUtils.getString(context, "ebpay_pwdpay_credit_tips"),
                    StringUtils.fen2Yuan(payPrice.availableCredit));

            final PayRequest payRequest = (PayRequest) BeanRequestCache.getInstance()
                    .getBeanRequestFromCache("key_pay_request");
            if (payRequest != null && payRequest.isSelectedActivitys()) {
                if (!payPrice.creditIsEnable && !TextUtils.isEmpty(payPrice.creditTip)) {
                    creditTip = payPrice.creditTip;
                }
            }

            if (!PayDataCache.getInstance().isUseCreditOneKeyPay()) {
                creditTip = payPrice.creditTip;
            }

            creditTipView.setText(creditTip);

            creditLayout.setTag(new PayOptionTag(payPrice.creditIsEnable, payment.creditSelected));
            updateCreditView(creditLayout);
        }

        /**
         * Updates the row for the amount left to pay by card and decides whether confirm is
         * allowed. When easyPrice is zero the other sources cover the order, so the card list is
         * disabled with easyTip as its toast and confirm is enabled. Otherwise the list is enabled
         * and confirm needs at least one card with state "1"; with no cards confirm stays
         * disabled.
         */
        private void bindAnotherBankRow() {
            boolean enabled = false;

            TextView tv = (TextView) findViewById(ResUtils.id(context, "another_needtopay_text"));
            String needToPay = String.format(
                    ResUtils.getString(context, "ebpay_another_bank_to_pay"),
                    StringUtils.fen2Yuan(payPrice.easyPrice));
            // Colours the text from offset 7 up to, but not including, its last character; the
            // range is fixed and does not depend on the string's content, so the format string
            // must keep that layout.
            SpannableStringBuilder ssb = new SpannableStringBuilder(needToPay);
            ssb.setSpan(new ForegroundColorSpan(ResUtils.getColor(context, "ebpay_text_orange")),
                    7, ssb.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            tv.setText(ssb);

            if (PayUtils2.isZeroAmount(payPrice.easyPrice)) {
                bankCardListView.updateEnabled(false, payPrice.easyTip);
                ViewHelper.setAlpha(newCardLayout, 0.4f);
                enabled = true;
            } else {
                bankCardListView.updateEnabled(true, null);
                if (PayUtils2.isCardLimitReached()) {
                    ViewHelper.setAlpha(newCardLayout, 0.4f);
                } else {
                    ViewHelper.setAlpha(newCardLayout, 1.0f);
                }

                if (cards == null || cards.length == 0) {
                    enabled = false;
                }
                if (cards != null) {
                    for (CardData.BondCard c : cards) {
                        if ("1".equals(c.card_state)) {
                            enabled = true;
                            break;
                        }
                    }
                }
            }
            // refreshAll ends here after every calculation result, so clearing tempPayment ensures
            // a stale trial choice is not read later by buildPayPrice.
            if (tempPayment != null) {
                tempPayment = null;
            }

            bankCardListView.updateSelection(payment.bankCardSelectedIdx, payment.channelActivityDesc);
            setConfirmEnabled(enabled);
        }

        private void setConfirmEnabled(boolean enabled) {
            confirmButton.setEnabled(enabled);
            if (enabled) {
                confirmButton
                        .setTextColor(ResUtils.getColor(context, "ebpay_white"));
            } else {
                confirmButton
                        .setTextColor(ResUtils.getColor(context, "ebpay_gray_disable"));
            }
        }

        /**
         * The card list must be built before refreshAll, since bindAnotherBankRow calls into
         * bankCardListView. confirmButton and newCardLayout must be looked up for the same reason.
         * The credit row is hidden and gets no click listener when PayDataCache reports no credit
         * pay.
         */
        private void initViews() {
            bankCardLayout = (LinearLayout) findViewById(ResUtils.id(context, "bankcard_layout"));
            bankCardListView = new BankCardListView(bankCardLayout, payment.bankCardSelectedIdx,
                    payment.channelActivityDesc, this);
            bankCardListView.renderCards(cards);

            scoreNameView = (TextView) findViewById(ResUtils.id(context, "score_name"));
            scoreTipView = (TextView) findViewById(ResUtils.id(context, "score_tip"));

            balanceNameView = (TextView) findViewById(ResUtils.id(context, "balance_name"));
            balanceTipView = (TextView) findViewById(ResUtils.id(context, "balance_tip"));

            creditNameView = (TextView) findViewById(ResUtils.id(context, "umoney_credit_name"));
            creditTipView = (TextView) findViewById(ResUtils.id(context, "umoney_credit_tip"));

            balanceLayout = (RelativeLayout) findViewById(ResUtils.id(context, "balance_layout"));
            balanceLayout.setOnClickListener(this);

            scoreLayout = (RelativeLayout) findViewById(ResUtils.id(context, "score_layout"));
            scoreLayout.setOnClickListener(this);

            creditLayout = (RelativeLayout) findViewById(ResUtils.id(context, "umoney_credit_layout"));
            if (PayDataCache.getInstance().hasCreditPay()) {
                creditLayout.setVisibility(View.VISIBLE);
                creditLayout.setOnClickListener(this);
            } else {
                creditLayout.setVisibility(View.GONE);
            }

            confirmLayout = (LinearLayout) findViewById(ResUtils.id(context, "confirm_layout"));
            confirmLayout.setOnClickListener(this);
            confirmButton = (Button) findViewById(ResUtils.id(context, "confirm"));

            newCardLayout = (RelativeLayout) findViewById(ResUtils.id(context, "new_card_layout"));
            newCardLayout.setOnClickListener(this);
            if (PayUtils2.isCardLimitReached()) {
                ViewHelper.setAlpha(newCardLayout, 0.4f);
            }

            refreshAll();
        }

        private void refreshAll() {
            bindScoreRow();
            bindBalanceRow();
            bindCreditRow();
            bindAnotherBankRow();
        }

        /**
         * Clones the committed payment into the outer tempPayment and applies only the non-null
         * arguments, so one call changes a single source. The dialog's own state does not change
         * until onCalcResult. Example: tapping an enabled balance row while balanceSelected is
         * false asks for a price with balanceSelected true; a failed calculation leaves the row
         * unticked.
         */
        private void selectPayment(Boolean isBalanceSelected, Boolean isScoreSelected,
                Boolean isCreditSelected, Integer index) {
            tempPayment = payment.clone();
            if (isBalanceSelected != null) {
                tempPayment.balanceSelected = isBalanceSelected.booleanValue();
            }
            if (isScoreSelected != null) {
                tempPayment.scoreSelected = isScoreSelected.booleanValue();
            }
            if (isCreditSelected != null) {
                tempPayment.creditSelected = isCreditSelected.booleanValue();
            }
            if (index != null) {
                tempPayment.bankCardSelectedIdx = index.intValue();
            }
            paymentListener.onCalcRequested(tempPayment, this);
        }

        /**
         * Disabled balance, score or credit rows only show their server tip. For an enabled row
         * the current selection is inverted and a recalculation is requested. Confirm and new-card
         * are refused with easyTip when their conditions fail; the continue statistic is sent
         * whether or not confirm was enabled.
         */
        @Override
        public void onClick(View v) {
            if (v == balanceLayout) {
                if (!payPrice.balanceIsEnable) {
                    PayUtils2.showToastIfNotEmpty(context, payPrice.balanceTip);
                    return;
                }
                PayStatisticsUtil.onEvent(context, "onekeyClickBalance", "");
                selectPayment(Boolean.valueOf(!payment.balanceSelected), null, null,
                        null);
            } else if (v == scoreLayout) {
                if (!payPrice.scoreIsEnable) {
                    PayUtils2.showToastIfNotEmpty(context, payPrice.scoreTip);
                    return;
                }
                PayStatisticsUtil.onEvent(context, "onekeyClickScore", "");
                selectPayment(null, Boolean.valueOf(!payment.scoreSelected), null, null);
            } else if (v == creditLayout) {
                if (!payPrice.creditIsEnable) {
                    PayUtils2.showToastIfNotEmpty(context, payPrice.creditTip);
                    return;
                }
                PayStatisticsUtil.onEvent(context, "onekeyClickCredit", "");
                selectPayment(null, null, Boolean.valueOf(!payment.creditSelected), null);
            } else if (v == confirmLayout) {
                if (confirmButton.isEnabled()) {

                    // A disabled card list means easyPrice was zero, so no card is needed;
                    // clearing the index and activity fields stops a card from being charged or
                    // reported as selected.
                    if (!bankCardListView.isEnabled()) {
                        payment.bankCardSelectedIdx = Payment.NOT_SELECTED;
                        payment.channelActivityDesc = null;
                        payment.channelActivityIds = null;
                    }

                    paymentListener.onPaymentConfirmed(payment, payPrice);
                } else {
                    PayUtils2.showToastIfNotEmpty(context, payPrice.easyTip);
                }
                PayStatisticsUtil.onEvent(context, "onekeyClickContinue", "");
            } else if (v == newCardLayout) {
                PayStatisticsUtil.onEvent(context, "onekeyClickNewcard", "");
                // The card limit is checked before the enabled state, so at five cards the limit
                // message wins even when the card list is disabled.
                if (PayUtils2.isCardLimitReached()) {
                    GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_bank_count_beyond"));
                    return;
                }

                if (bankCardListView.isEnabled()) {
                    paymentListener.onBindCardRequested(payment, payPrice);
                } else {
                    PayUtils2.showToastIfNotEmpty(context, payPrice.easyTip);
                }
            }
        }

        @Override
        public boolean onBankCardSelected(int idx) {
            selectPayment(null, null, null, idx);
            return true;
        }

        /**
         * On success with a pending trial, the new price is adopted and the trial becomes the
         * committed payment. Any source the new price disables is unticked, so a row cannot stay
         * selected while greyed out. Success without a trial only refreshes the price and activity
         * text. Failure drops the trial, and refreshAll redraws the last committed state.
         */
        @Override
        public void onCalcResult(int errCode, PayPrice payPrice, String channelActivityIds,
                String channelActivityDesc) {
            if (tempPayment != null && errCode == 0) {
                this.payPrice = payPrice;
                tempPayment.channelActivityDesc = channelActivityDesc;
                tempPayment.channelActivityIds = channelActivityIds;

                // 产生了支付限制的支付方式，自动取消勾选。
                if (!this.payPrice.balanceIsEnable) {
                    tempPayment.balanceSelected = false;
                }
                if (!this.payPrice.scoreIsEnable) {
                    tempPayment.scoreSelected = false;
                }

                payment = tempPayment.clone();
            } else {
                if (errCode == 0) {
                    this.payPrice = payPrice;
                    payment.channelActivityDesc = channelActivityDesc;
                    payment.channelActivityIds = channelActivityIds;
                }
                tempPayment = null;
            }

            refreshAll();
        }
    }

    private TextView payAmountView;

    private TextView amountBeforeChannelView;

    private RelativeLayout paymentLayout;

    private TextView paymentView;

    private TextView paymentDiscountView;

    private TextView scoreTipView;

    private View forgetPwdView;

    /**
     * Holds the main payment content; it is hidden while the selection dialog or an error dialog
     * is on screen and shown again when those close.
     */
    LinearLayout mainLayout;

    private SixNumberPwdView pwdInputBox;

    private SafeKeyBoardEditText pwdInput;

    private Button payButton;

    private LinearLayout payLayout;

    private ImageButton closeButton;

    private TextView errorTipView;

    private View errorLayout;

    private SafeScrollView scrollView;

    private TextView mianmiTipsView;

    private LinearLayout protocolArea;

    private CheckBox protocolCheckBox;

    private TextView protocolTextView;

    /**
     * Bound cards from the pay response; Payment.bankCardSelectedIdx indexes into this array, so
     * it must not change order while a payment is alive.
     */
    CardData.BondCard[] bondCards;

    CardData.BondCard selectedBondCard;

    /**
     * Server response for this payment; its user field decides between password entry and
     * password-free mode.
     */
    public DirectPayContentResponse mPayResponse;

    /**
     * Created in doPay for each pay attempt and cached by request id so that the SMS screen and
     * the password-check bean can read it.
     */
    private PwdRequest pwdRequest;

    /**
     * Carries the chosen bound card to the card pay and SMS flows; it is placed in
     * BeanRequestCache under its request id.
     */
    BondPayRequest bondPayRequest;

    private PayRequest payRequest;

    private CheckPasswordBean checkPasswordBean;

    private SmsPayBean timePayBean;

    /**
     * Returned by CalcPaymentBean.setCalcParams when a remote calculation starts, and read by
     * buildPayPrice to override the balance tip when its usable flag is false.
     */
    private PayDataCache.CalcBalanceTip calcBalanceTip;

    /**
     * Committed choice used for pricing and payment; PaymentSelectDialog may replace it on confirm
     * or on add-card.
     */
    PwdPayActivity.Payment payment;

    /**
     * Trial choice built by the dialog's selectPayment. buildPayPrice prefers it over payment, so
     * remote credit rules follow the choice being priced rather than the committed one.
     */
    private PwdPayActivity.Payment tempPayment;

    private PwdPayActivity.PaymentSelectDialog paymentSelectDialog;

    private String cashBackDesc;

    /**
     * Price for the committed payment; it is null until the first calculation result arrives, and
     * refreshPaymentView needs it.
     */
    PayPrice payPrice;

    Context activityContext;

    /**
     * Single slot for the listener of the pending remote calculation; a newer requestCalcPayment
     * call replaces it, so only the latest caller receives the result.
     */
    private CalcResultListener calcResultListener;

    /**
     * When true, prices come from PayRequest.countPayAmount on the device. It turns false after
     * the first remote calculation succeeds, or when one is started because a card has an
     * activity.
     */
    private boolean useLocalCalculate = true;

    /**
     * True until the first remote calculation returns or fails. That outcome fixes
     * useLocalCalculate for the rest of the screen: success selects remote pricing, failure falls
     * back to local.
     */
    private boolean firstRemoteCalculate = true;

    /**
     * Kept from the last failure that carried a CardInfoUpdateContent; later failures without one
     * leave the earlier value in place.
     */
    private CardInfoUpdateContent cardInfoUpdate;

    /**
     * Order matters: requests are restored or created, registered in BeanRequestCache, and checked
     * for validity before any view exists. A default source is then chosen, the layout is bound,
     * and finally a price is computed. Every early callBackClientCancel returns before
     * setContentView, so no views are touched on those paths.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFlagPaySdk();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activityContext = getActivity();
        isOneKeyPay = true;
        // After process recreation the requests, response, payment, price and calculation flags
        // come from the keys written in onSaveInstanceState. The restored response is handed to
        // storeResponse before the cache is read again further down.
        if (savedInstanceState != null) {
            Serializable wSerializable = savedInstanceState.getSerializable("mBondRequest");
            if (wSerializable != null && wSerializable instanceof BondPayRequest) {
                bondPayRequest = (BondPayRequest) wSerializable;
            }

            wSerializable = savedInstanceState.getSerializable("mPayRequest");
            if (wSerializable != null && wSerializable instanceof PayRequest) {
                payRequest = (PayRequest) wSerializable;
            }

            wSerializable = savedInstanceState.getSerializable("mPayResponse");
            if (wSerializable != null && wSerializable instanceof DirectPayContentResponse) {
                mPayResponse = (DirectPayContentResponse) wSerializable;

                mPayResponse.storeResponse(activityContext);
            }
            wSerializable = savedInstanceState.getSerializable("mPayment");
            if (wSerializable != null && wSerializable instanceof PwdPayActivity.Payment) {
                payment = (PwdPayActivity.Payment) wSerializable;
            }
            wSerializable = savedInstanceState.getSerializable("mPayPrice");
            if (wSerializable != null && wSerializable instanceof PayPrice) {
                payPrice = (PayPrice) wSerializable;
            }
            useLocalCalculate = savedInstanceState.getBoolean("mUseLocalCalculate");
            firstRemoteCalculate = savedInstanceState.getBoolean("mFirstRemoteCalculate");
        } else {
            bondPayRequest = new BondPayRequest();
            payRequest = (PayRequest) BeanRequestCache.getInstance()
                    .getBeanRequestFromCache("key_pay_request");
            payment = new PwdPayActivity.Payment();
        }

        // Without both requests there is nothing to pay, so the client is told the payment was
        // cancelled.
        if (bondPayRequest == null || payRequest == null) {
            PayCallBackManager.callBackClientCancel();
            return;
        }

        BeanRequestCache.getInstance()
                .addBeanRequestToCache(bondPayRequest.getRequestId(), bondPayRequest);
        BeanRequestCache.getInstance()
                .addBeanRequestToCache(payRequest.getRequestId(), payRequest);

        if (pwdRequest != null) {
            BeanRequestCache.getInstance().addBeanRequestToCache(pwdRequest.getRequestId(), pwdRequest);
        }

        mPayResponse = PayDataCache.getInstance().getPayResponse();
        if (mPayResponse == null || !mPayResponse.checkResponseValidity()) {
            PayCallBackManager.callBackClientCancel();
            return;
        }

        cashBackDesc = PayDataCache.getInstance().getCashBackDesc();
        bondCards = mPayResponse.getBondCards();
        // The card index is reset even for a restored payment, so the default choice below is
        // always recomputed. Priority: credit when credit one-key pay is on and the default pay
        // type is "credit_pay"; then balance; then the first usable card; then credit; otherwise
        // cancel. The card branch cancels when there are no bound cards.
        payment.bankCardSelectedIdx = PwdPayActivity.Payment.NOT_SELECTED;
        if (PayDataCache.getInstance().isUseCreditOneKeyPay()
                && !TextUtils.isEmpty(PayDataCache.getInstance().getDefaultPayType())
                && "credit_pay".equals(PayDataCache.getInstance().getDefaultPayType())) {
            payment.creditSelected = true;
        } else if (PayDataCache.getInstance().isUseBalanceOneKeyPay(this)) {
            payment.balanceSelected = true;
            payment.bankCardSelectedIdx = PwdPayActivity.Payment.NOT_SELECTED;
        } else if (PayDataCache.getInstance().isUseCardOneKeyPay()) {
            if (bondCards == null || bondCards.length == 0) {
                PayCallBackManager.callBackClientCancel();
                return;
            }
            payment.bankCardSelectedIdx = PwdPayActivity.PayUtils2.findFirstEnabledCard(bondCards);
        } else if (PayDataCache.getInstance().isUseCreditOneKeyPay()) {
            payment.creditSelected = true;
        } else {
            PayCallBackManager.callBackClientCancel();
            return;
        }

        setContentView(ResUtils.layout(activityContext, "wallet_base_ebpay_pwdpay_activity"));
        scrollView = (SafeScrollView) findViewById(ResUtils.id(getActivity(),
                "scrollview"));
        mainLayout = (LinearLayout) findViewById(ResUtils.id(activityContext, "pwd_pay_layout"));
        payAmountView = (TextView) findViewById(ResUtils.id(activityContext, "pay_amount"));
        closeButton = (ImageButton) findViewById(ResUtils.id(activityContext, "btn_close"));
        closeButton.setOnClickListener(this);

        amountBeforeChannelView = (TextView) findViewById(ResUtils.id(activityContext, "pay_amount_before_channel"));

        paymentLayout = (RelativeLayout) findViewById(ResUtils.id(activityContext, "payment_layout"));
        paymentLayout.setOnClickListener(this);
        paymentView = (TextView) findViewById(ResUtils.id(activityContext, "payment"));

        paymentDiscountView = (TextView) findViewById(ResUtils.id(activityContext, "payment_discount"));

        scoreTipView = (TextView) findViewById(ResUtils.id(activityContext, "score_tip_first_launch"));
        if (!TextUtils.isEmpty(cashBackDesc)) {
            scoreTipView.setVisibility(View.VISIBLE);
            scoreTipView.setText(cashBackDesc);
        }

        pwdInputBox = (SixNumberPwdView) findViewById(ResUtils.id(activityContext, "pwd_input_box"));
        pwdInputBox.addSixNumberPwdChangedListenter(this);

        errorLayout = findViewById(ResUtils.id(activityContext, "error_layout"));
        errorLayout.setVisibility(View.GONE);
        errorTipView = (TextView) findViewById(ResUtils.id(activityContext, "error_tip"));
        forgetPwdView = findViewById(ResUtils.id(activityContext, "forget_pwd"));
        forgetPwdView.setOnClickListener(this);

        mianmiTipsView = (TextView) findViewById(ResUtils.id(activityContext, "mianmi_tips"));

        protocolArea = (LinearLayout) findViewById(ResUtils.id(getActivity(), "protocol_area"));
        protocolCheckBox = (CheckBox) findViewById(ResUtils.id(getActivity(), "ebpay_protocol"));
        protocolTextView = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_protocol_text"));
        initProtocolText();

        payButton = (Button) findViewById(ResUtils.id(activityContext, "pay_btn"));

        payLayout = (LinearLayout) findViewById(ResUtils.id(activityContext, "pay_layout"));

        // With no user data, or a user who must enter a password, only the six-digit box is shown
        // and payment starts when it is full. Otherwise the pay button replaces the box and the
        // password-free note is shown, with the server's nopass_msg when present.
        if (mPayResponse.user == null || mPayResponse.user.isNeedPayPwdtoPay()) {
            payLayout.setVisibility(View.GONE);
            mianmiTipsView.setVisibility(View.GONE);
        } else {
            payLayout.setVisibility(View.VISIBLE);
            payLayout.setOnClickListener(this);
            errorLayout.setVisibility(View.GONE);
            pwdInputBox.setVisibility(View.GONE);
            mianmiTipsView.setVisibility(View.VISIBLE);
            if (mPayResponse.misc != null && !TextUtils.isEmpty(mPayResponse.misc.nopass_msg)) {
                mianmiTipsView.setText(mPayResponse.misc.nopass_msg);
            }
        }
        pwdInput = (SafeKeyBoardEditText) pwdInputBox.findViewById(ResUtils.id(getActivity(),
                "pwd_input"));
        pwdInput.initSafeKeyBoardParams(scrollView, scrollView, payButton, false);
        pwdInput.setGap(20);
        // The reported flag lives in this watcher instance, so the "clickPayPwd" event is sent
        // once for the first keystroke, not for every digit.
        pwdInput.addTextChangedListener(new TextWatcher() {

            private boolean reported = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!reported) {
                    PayStatisticsUtil.onEvent(PwdPayActivity.this, "clickPayPwd", "", buildPayStatParams());
                    reported = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A fresh screen computes the first price; a restored one already has payPrice from the
        // Bundle. Only a successful result is applied, and on failure the screen keeps payPrice
        // null.
        if (savedInstanceState == null) {
            calcPaymentAmount(payment, new CalcResultListener() {
                @Override
                public void onCalcResult(int errCode, PayPrice payPrice,
                        String channelActivityIds, String channelActivityDesc) {
                    if (errCode == 0) {
                        PwdPayActivity.this.payPrice = payPrice;
                        payment.channelActivityDesc = channelActivityDesc;
                        payment.channelActivityIds = channelActivityIds;
                        refreshPaymentView();
                    }
                }

            });
        } else {
            refreshPaymentView();
        }
    }

    /**
     * Copies the committed choice into the PayRequest before any pay or bind flow. Local pricing
     * sends easyPrice as the score-and-balance amount. Remote pricing sends the activity ids and
     * easyPrice as the discounted card amount. Balance and score amounts are set only for selected
     * sources and cleared otherwise, so earlier choices do not leak into the request.
     */
    final void fillPayRequest() {
        if (useLocalCalculate) {
            payRequest.setmScoreBalanceAmount(payPrice.easyPrice);
        } else {
            payRequest.setmChannelDiscountIds(payment.channelActivityIds);
            payRequest.setmChannelDiscountAmount(payPrice.easyPrice);
        }

        if (payment.balanceSelected) {
            payRequest.setmBalancePayAmount(payPrice.balanceTransAmount);
        } else {
            payRequest.setmBalancePayAmount(null);
        }

        if (payment.scoreSelected) {
            payRequest.setmScorePayAmount(payPrice.scoreTransAmount);
        } else {
            payRequest.setmScorePayAmount(null);
        }
    }

    /**
     * Counts as the balance path whenever no card and no credit are chosen, whatever
     * balanceSelected holds; doPay and refreshPaymentView use this to choose the balance branch.
     */
    final boolean isBalanceSelected() {
        return payment.bankCardSelectedIdx == Payment.NOT_SELECTED && !payment.creditSelected;
    }

    final boolean isCreditSelected() {
        return payment.creditSelected;
    }

    /**
     * Local pricing is used while useLocalCalculate is true and always for credit. The local
     * result is posted to the password box's queue, so listeners run after the caller returns; the
     * dialog has already stored tempPayment by then. On the first pass, if a card carries an
     * activity and credit is not chosen, pricing switches to remote and a server calculation
     * follows. Example: a card with channel_activity_id and balance chosen delivers a local price
     * first, then the server price.
     */
    final void calcPaymentAmount(final Payment payment,
            final CalcResultListener listener) {

        if (useLocalCalculate || payment.creditSelected) {
            if (payment.creditSelected) {
                amountBeforeChannelView.setVisibility(View.GONE);
            }
            final PayRequest.PayPrice price = payRequest.countPayAmount(activityContext, payment);

            pwdInputBox.post(new Runnable() {

                @Override
                public void run() {
                    listener.onCalcResult(0,
                            price, null, null);
                    if (firstRemoteCalculate) {
                        if (PayUtils2.hasActivityCard(bondCards) && !payment.creditSelected) {
                            useLocalCalculate = false;
                            requestCalcPayment(payment, listener);
                        }
                    }
                }
            });
        } else {
            requestCalcPayment(payment, listener);
        }
    }

    /**
     * An index of NOT_SELECTED sends a null card, meaning balance or score only. A wait dialog is
     * shown on the top activity because the selection dialog may be in front. The returned
     * CalcBalanceTip is kept for buildPayPrice, and the reply arrives in handleResponse or
     * handleFailure under BEAN_ID_CALC_PAYMENT.
     */
    private void requestCalcPayment(final Payment payment,
            final CalcResultListener listener) {
        CardData.BondCard selectedBankCard = null;
        if (payment.bankCardSelectedIdx != Payment.NOT_SELECTED) {
            selectedBankCard = bondCards[payment.bankCardSelectedIdx];
        }
        calcResultListener = listener;
        GlobalUtils.safeShowDialog(getTopActivity(), DIALOG_WAIT_S0,
                ResUtils.getString(this, "ebpay_calc_payment_loading"));
        CalcPaymentBean bean = (CalcPaymentBean) PayBeanFactory
                .getInstance().getBean(activityContext,
                PayBeanFactory.BEAN_ID_CALC_PAYMENT, "PwdPayActivity");
        PayStatisticsUtil.onEventStart(getActivity(), "calcuCoupon", "");
        bean.setResponseCallback(this);
        calcBalanceTip = bean.setCalcParams(selectedBankCard,
                payment.balanceSelected,
                payment.scoreSelected);
        bean.execBean();
    }

    /**
     * Shows the chosen method and the amount it will charge: balanceTransAmount for balance,
     * creditAmount for credit, easyPrice for a card. The card branch indexes bondCards, so it
     * needs a valid index. The tip view shows the cash-back text when present; otherwise it shows
     * the first-launch tip until the preference is cleared by opening the payment dialog.
     */
    final void refreshPaymentView() {
        if (isBalanceSelected()) {
            paymentView
                    .setText(String.format(
                            ResUtils.getString(activityContext, "ebpay_pwdpay_payment_pre"),
                            ResUtils.getString(activityContext, "ebpay_pwdpay_balance_pay")));
            paymentDiscountView.setVisibility(View.GONE);
        } else if (isCreditSelected()) {
            final String creditPayName = PayDataCache.getInstance().getCreditPayDispayName();
            paymentView
                    .setText(String.format(
                            ResUtils.getString(activityContext, "ebpay_pwdpay_payment_pre"),
                            creditPayName));
            paymentDiscountView.setVisibility(View.GONE);
        } else {
            paymentView
                    .setText(String
                            .format(ResUtils.getString(activityContext, "ebpay_pwdpay_payment_pre"),
                                    bondCards[payment.bankCardSelectedIdx].getCardDesc(activityContext)));

            if (payment.channelActivityDesc == null) {
                paymentDiscountView.setVisibility(View.GONE);
            } else {
                paymentDiscountView.setVisibility(View.VISIBLE);
                paymentDiscountView.setText(payment.channelActivityDesc);
            }
        }

        String easypay_amount = "";
        if (isBalanceSelected()) {
            easypay_amount = StringUtils.fen2Yuan(payPrice.balanceTransAmount);
        } else if (isCreditSelected()) {
            easypay_amount = StringUtils.fen2Yuan(payPrice.creditAmount);
        } else {
            easypay_amount = StringUtils.fen2Yuan(payPrice.easyPrice);
        }
        payAmountView.setText(String.format(
                ResUtils.getString(activityContext, "bd_wallet_yuan"), easypay_amount));
        if (!TextUtils.isEmpty(cashBackDesc)) {
            scoreTipView.setVisibility(View.VISIBLE);
            scoreTipView.setText(cashBackDesc);
        } else {
            final boolean scoreTipFirstLaunch = PayPreferences.getBoolean(activityContext,
                    "pwdpay_display_score_tip", true);
            if (scoreTipFirstLaunch) {
                scoreTipView.setVisibility(View.VISIBLE);
                scoreTipView.setText(ResUtils.getString(activityContext, "ebpay_pwdpay_first_launch_tip"));
            } else {
                scoreTipView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An empty message hides the tip view rather than leaving a blank line.
     */
    private void showErrorTip(String msg) {

        if (errorTipView != null) {
            errorTipView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
            errorTipView.setText(msg);
        }
    }

    /**
     * Re-showing is gated by isPassFreeAvailable, so clearing an error does not bring the protocol
     * back for users who cannot enable password-free pay.
     */
    private void showProtocolArea() {
        if (isPassFreeAvailable()) {
            protocolArea.setVisibility(View.VISIBLE);
        }
    }

    private void hideProtocolArea() {
        protocolArea.setVisibility(View.GONE);
    }

    /**
     * The whole pass-free message is one clickable span that opens the protocol page in
     * WebViewActivity. LinkMovementMethod is needed for the span to receive taps. The check box
     * starts from the user's stored pass-free choice.
     */
    private void initProtocolText() {
        if (isPassFreeAvailable()) {
            DirectPayContentResponse payResponse = PayDataCache.getInstance().getPayResponse();
            if (payResponse != null && payResponse.user != null) {
                protocolArea.setVisibility(View.VISIBLE);
                final SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(payResponse.user.getPassfreeMsg());
                ssb.setSpan(new ClickableSpan() {

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(ResUtils.getColor(getActivity(), "bd_wallet_pwdfree_gray"));
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("jump_url",
                                "https://pay.example/content/mywallet/h5/xemm_eptos.html");
                        intent.putExtra("webview_title_string", "免密支付协议");
                        startActivity(intent);
                    }
                }, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                protocolTextView.setEnabled(true);
                protocolTextView.setMovementMethod(LinkMovementMethod.getInstance());
                protocolTextView.setText(ssb);
                if (payResponse.user.getPassfreeSelected()) {
                    protocolCheckBox.setChecked(true);
                } else {
                    protocolCheckBox.setChecked(false);
                }
            } else {
                protocolArea.setVisibility(View.GONE);
            }
        } else {
            protocolArea.setVisibility(View.GONE);
        }
    }

    /**
     * Users who already pay without a password never see the opt-in. Otherwise the opt-in is
     * offered only when the server sent a pass-free message and the pay request has not already
     * shown the check box.
     */
    private boolean isPassFreeAvailable() {
        DirectPayContentResponse payResponse = PayDataCache.getInstance().getPayResponse();
        if (payResponse != null && payResponse.user != null && !payResponse.user.isNeedPayPwdtoPay()) {
            return false;
        }

        if (payResponse != null && payResponse.user != null && !TextUtils.isEmpty(payResponse.user.getPassfreeMsg())
                && payRequest != null && !payRequest.isHasShowPassFreeCheckBox()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Guards against double taps, records the typed password in a new PwdRequest, and marks the
     * pass-free choice on the PayRequest: "1" when the shown box is ticked, "2" when shown but
     * unticked, "0" when the opt-in is unavailable and was never shown. Balance and credit each
     * start their pay bean directly. A card that needs an SMS code either goes straight to the SMS
     * screen for password-free users or first checks the password; other cards pay at once through
     * SmsPayBean.
     */
    private void doPay() {
        if (CheckUtils.isFastDoubleClick()) {
            return;
        }

        pwdRequest = new PwdRequest();
        pwdRequest.mFrom = 1;
        pwdRequest.mRequestType = 2;
        pwdRequest.mPayPass = pwdInputBox.getPwd();

        if (payRequest == null) {
            PayCallBackManager.callBackClientCancel();
            return;
        }

        if (isPassFreeAvailable()) {
            if (protocolArea.getVisibility() == View.VISIBLE && protocolCheckBox != null
                    && protocolCheckBox.isChecked()) {
                payRequest.mNeedOpenPassFree = "1";
            } else {
                payRequest.mNeedOpenPassFree = "2";
            }
        } else if (!payRequest.isHasShowPassFreeCheckBox()) {
            payRequest.mNeedOpenPassFree = "0";
        }

        // The PwdRequest is cached before any bean runs, because the check-password, pay and SMS
        // flows read it by request id.
        BeanRequestCache.getInstance()
                .addBeanRequestToCache(pwdRequest.getRequestId(), pwdRequest);

        fillPayRequest();
        PayStatisticsUtil.onEvent(PwdPayActivity.this, "onekeyClickpay", "", buildBankPayStatParams());
        PayStatisticsUtil.onEvent(PwdPayActivity.this, "oldCustomerSetPassFree", "", buildPassFreeStatParams());
        if (isBalanceSelected()) {
            GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0,
                    ResUtils.getString(this, "ebpay_paying"));
            BalancePayBean bean = (BalancePayBean) PayBeanFactory
                    .getInstance().getBean(this,
                            PayBeanFactory.BEAN_ID_BALANCE_PAY, "PwdPayActivity");
            PayStatisticsUtil.onEventStart(getActivity(), "balancePay", "");
            bean.setResponseCallback(this);
            bean.execBean();
        } else if (isCreditSelected()) {
            GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0,
                    ResUtils.getString(this, "ebpay_paying"));
            CreditPayBean bean = (CreditPayBean) PayBeanFactory
                    .getInstance().getBean(this,
                            PayBeanFactory.BEAN_ID_CREDIT_PAY, "PwdPayActivity");
            PayStatisticsUtil.onEventStart(getActivity(), "creditPay", "");
            bean.setResponseCallback(this);
            bean.execBean();
        } else {
            // Both the null check and the index below assume a card is selected; NOT_SELECTED
            // would fail with an out-of-range index.
            if (bondCards == null || bondCards[payment.bankCardSelectedIdx] == null) {
                return;
            }

            bondPayRequest.mBondCard = bondCards[payment.bankCardSelectedIdx];

            checkPasswordBean = (CheckPasswordBean) PayBeanFactory
                    .getInstance().getBean(this,
                            PayBeanFactory.BEAN_ID_CHECK_PASSWORD, "PwdPayActivity");

            if (bondPayRequest.mBondCard.payNeedSmsCode()) {
                if (mPayResponse.user != null && !mPayResponse.user.isNeedPayPwdtoPay()) {
                    goToSmsActivity();
                } else {
                    GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0,
                            ResUtils.getString(this, "ebpay_safe_handle"));
                    checkPasswordBean.setResponseCallback(this);
                    checkPasswordBean.execBean();
                }
            } else {
                GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0,
                        ResUtils.getString(this, "ebpay_paying"));
                PayStatisticsUtil.onEventStart(activityContext, "timePay", "");
                timePayBean = (SmsPayBean) PayBeanFactory
                        .getInstance().getBean(this,
                                PayBeanFactory.BEAN_ID_SMS_PAY, "PwdPayActivity");
                timePayBean.setFromPwdPay(true);
                timePayBean.setResponseCallback(this);
                timePayBean.execBean();
            }
        }
    }

    /**
     * Close cancels the whole payment. The pay button exists only in password-free mode.
     * Forgot-password clears the error on success and pops screens above this one. The payment row
     * opens selection dialog 32 and hides the main layout; it also permanently turns off the
     * first-launch tip when no cash-back text is shown.
     */
    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            GlobalUtils.hideKeyboard(getActivity());
            PayCallBackManager.callBackClientCancel();
        } else if (v == payLayout) {
            doPay();
        } else if (v == forgetPwdView) {
            PasswordController.getPassWordInstance().fogetPasswd(activityContext,
                    new PasswordController.IPwdListener() {
                        @Override
                        public void onSucceed(String succMsg) {
                            if (errorLayout != null) {
                                errorLayout.setVisibility(View.GONE);
                                showProtocolArea();
                            }
                            clearTasksTopOf(PwdPayActivity.this);
                            GlobalUtils.toast(activityContext,
                                    ResUtils.getString(activityContext, "ebpay_set_pwd_success"));
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                        }
                    });
        } else if (v == paymentLayout) {
            if (scoreTipView.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(cashBackDesc)) {
                    scoreTipView.setVisibility(View.GONE);
                    PayPreferences.putBoolean(activityContext, "pwdpay_display_score_tip",
                            false);
                }
            }
            GlobalUtils.safeShowDialog(this, 32, "");
            mainLayout.setVisibility(View.GONE);
            PayStatisticsUtil.onEvent(PwdPayActivity.this, "clickPayType", "", buildPayStatParams());
        }
    }

    /**
     * Acts only in password mode, where the pay layout is hidden. Entering the sixth digit starts
     * payment right away; any shorter length, such as after a deletion, clears the previous error
     * and brings back the pass-free opt-in.
     */
    @Override
    public void onPwdChanged(int pwdLength) {
        if (payLayout.getVisibility() == View.GONE) {
            if (pwdLength == SixNumberPwdView.PWD_LEN) {
                doPay();
            } else {
                errorLayout.setVisibility(View.GONE);
                showProtocolArea();
            }
        }
    }

    /**
     * Dialog 32 is the selection dialog built from the current payment, price and cards.
     * Confirming adopts the dialog's choice: an incomplete card goes to completeCardPayment,
     * anything else closes the dialog and refreshes the main screen, with the card also copied
     * into bondPayRequest. Add-card adopts the choice without card activity ids, fills the
     * request, and verifies the mobile password first when one exists.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case 32:
                paymentSelectDialog = new PwdPayActivity.PaymentSelectDialog(
                        activityContext, bondCards, payment, payPrice, new PwdPayActivity.PaymentListener() {
                            @Override
                            public void onPaymentConfirmed(Payment payment, PayRequest.PayPrice payPrice) {
                                if (payment == null || payPrice == null) {
                                    // 支付内容校验失败
                                    return;
                                }

                                PwdPayActivity.this.payment = payment;
                                PwdPayActivity.this.payPrice = payPrice;

                                if (PwdPayActivity.this.payment.bankCardSelectedIdx != Payment.NOT_SELECTED &&
                                        !bondCards[PwdPayActivity.this.payment.bankCardSelectedIdx].isCompled()) {
                                    selectedBondCard = bondCards[PwdPayActivity.this.payment.bankCardSelectedIdx];

                                    completeCardPayment();
                                } else {
                                    GlobalUtils.safeDismissDialog(PwdPayActivity.this, 32);
                                    if (isBalanceSelected() || isCreditSelected()) {
                                        mainLayout.setVisibility(View.VISIBLE);
                                        refreshPaymentView();
                                    } else {
                                        mainLayout.setVisibility(View.VISIBLE);
                                        bondPayRequest.mBondCard = bondCards[PwdPayActivity.this.payment.bankCardSelectedIdx];
                                        refreshPaymentView();
                                    }
                                }
                            }

                            @Override
                            public void onCalcRequested(Payment payment, CalcResultListener listener) {
                                calcPaymentAmount(payment, listener);
                            }

                            @Override
                            public void onBindCardRequested(Payment payment, PayRequest.PayPrice payPrice) {
                                PwdPayActivity.this.payment = payment;
                                PwdPayActivity.this.payment.channelActivityIds = null;
                                PwdPayActivity.this.payPrice = payPrice;

                                fillPayRequest();

                                if (PayDataCache.getInstance().hasMobilePwd()) {
                                    PasswordController.getPassWordInstance().checkPwd(
                                            activityContext, new PasswordController.IPwdListener() {
                                                @Override
                                                public void onSucceed(String succMsg) {
                                                    PayController.getInstance().bindCardPay(activityContext,
                                                            getIntent(), false);
                                                }

                                                @Override
                                                public void onFail(int errCode, String errMsg) {
                                                }
                                            }
                                    );
                                } else {
                                    PayController.getInstance().bindCardPay(activityContext, getIntent(), false);
                                }
                            }
                        });
                return paymentSelectDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Sets up the prompt dialogs before display. Cancel and confirm buttons restore the main
     * layout; the settings button opens system settings with an unused request code. Dialog 17
     * offers a call to the help number, 18 confirms abandoning with wording for a balance charge,
     * 36 offers to abandon or re-pick a method by reopening 32, 32 is sized to the screen, and 34
     * hides the main layout.
     */
    @Override
    @SuppressLint("NewApi")
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_NO_NETWORK:
                PromptDialog promptDialog = (PromptDialog) dialog;
                promptDialog.setMessage(getString(ResUtils.string(this, "ebpay_no_network")));
                promptDialog.setCanceledOnTouchOutside(false);
                promptDialog.setNegativeBtn(ResUtils.string(this, "ebpay_cancel"),
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(PwdPayActivity.this,
                                        DIALOG_NO_NETWORK);
                                mainLayout.setVisibility(View.VISIBLE);
                            }
                        });
                promptDialog.setPositiveBtn(ResUtils.string(this, "ebpay_setting"),
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(PwdPayActivity.this,
                                        DIALOG_NO_NETWORK);
                                try {
                                    // goto system setting page.
                                    Intent i = new Intent(Settings.ACTION_SETTINGS);
                                    final int requestNoneDefined = 0;
                                    startActivityForResult(i, requestNoneDefined);
                                } catch (Exception e) {
                                    // Cannot access the system
                                    // setting, maybe it's disabled.
                                    Log.e("PwdPayActivity",
                                            "onPrepareDialog. DIALOG_NO_NETWORK. onClick", e);
                                }
                                mainLayout.setVisibility(View.VISIBLE);
                            }
                        });
                break;
            case DIALOG_TIP_CLOSE: {
                PromptDialog hintDlg = (PromptDialog) dialog;
                hintDlg.setMessage(mDialogMsg);
                hintDlg.setCanceledOnTouchOutside(false);
                hintDlg.setPositiveBtn(ResUtils.string(this, "ebpay_confirm"),
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(PwdPayActivity.this,
                                        DIALOG_TIP_CLOSE);
                                mainLayout.setVisibility(View.VISIBLE);
                            }
                        });
                hintDlg.hideNegativeButton();
            }
            break;

            case 17: {
                PromptDialog hintDlg = (PromptDialog) dialog;
                hintDlg.setMessage(mDialogMsg);
                hintDlg.setCanceledOnTouchOutside(false);
                hintDlg.setNegativeBtn(ResUtils.string(activityContext, "ebpay_cancel"),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(PwdPayActivity.this,
                                        17);
                            }
                        });
                hintDlg.setPositiveBtn(ResUtils.getString(activityContext, "ebpay_call_kefu"),
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(PwdPayActivity.this,
                                        17);

                                Intent kefuIntent = new Intent(
                                        Intent.ACTION_DIAL,
                                        Uri.parse("tel:"
                                                + ResUtils.getString(activityContext,
                                                "wallet_base_help_phone_no")));
                                startActivity(kefuIntent);
                                mainLayout.setVisibility(View.VISIBLE);
                            }
                        });
                break;
            }
            case 18: {
                PromptDialog confirmDlg = (PromptDialog) dialog;
                confirmDlg.setCanceledOnTouchOutside(false);

                // A balance-charge request uses charge wording for both the message and the
                // abandon button; other requests use the plain abandon-pay wording.
                if (payRequest.isBalanceCharge()) {
                    confirmDlg.setMessage(ResUtils.getString(
                            activityContext, "ebpay_confirm_abandon_balance_charge"));
                } else {
                    confirmDlg.setMessage(ResUtils.getString(
                            activityContext, "ebpay_confirm_abandon_pay"));
                }
                confirmDlg.setNegativeBtn(ResUtils.string(activityContext, "ebpay_cancel"),
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(
                                        PwdPayActivity.this,
                                        18);
                                mainLayout.setVisibility(View.VISIBLE);
                            }
                        }
                );

                int abandonPayOrCharge = ResUtils.string(activityContext, "ebpay_abandon_pay");
                if (payRequest.isBalanceCharge()) {
                    abandonPayOrCharge = ResUtils.string(activityContext,
                            "ebpay_abandon_balance_charge");
                }

                confirmDlg.setPositiveBtn(abandonPayOrCharge,
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(
                                        PwdPayActivity.this,
                                        18);
                                PayCallBackManager.callBackClientCancel();
                            }
                        }
                );
            }
            break;
            case 36: {
                mainLayout.setVisibility(View.GONE);
                PromptDialog dlg = (PromptDialog) dialog;
                dlg.setMessage(mDialogMsg);

                dlg.setNegativeBtn(
                        ResUtils.getString(this, "ebpay_pwdpay_abandon_pay"),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PayCallBackManager.callBackClientCancel();
                            }
                        }
                );
                dlg.setPositiveBtn(ResUtils.getString(this, "ebpay_pwdpay_continue_pay"),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(PwdPayActivity.this,
                                        36);
                                mainLayout.setVisibility(View.GONE);
                                GlobalUtils.safeShowDialog(PwdPayActivity.this, 32, "");
                            }
                        }
                );

                break;
            }
            // Example: on a 1080-pixel-wide display where 20 dp is 60 pixels, the dialog is laid
            // out 1020 pixels wide with wrapped height.
            case 32:
                // set payment dialog width to match device.
                int w = DisplayUtils.getDisplayWidth(activityContext);
                final int margin = DisplayUtils.dip2px(activityContext, 20.0f);
                w -= margin;
                dialog.getWindow()
                        .setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
            case 34:
                mainLayout.setVisibility(View.GONE);
                super.onPrepareDialog(id, dialog);
                break;

            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    /**
     * Fills the PayRequest, then hands the incomplete card to PayController.completeCardPay, after
     * a password check when a mobile password exists. The selection dialog is shown again at once,
     * without waiting for the password check to finish.
     */
    final void completeCardPayment() {
        fillPayRequest();
        if (PayDataCache.getInstance().hasMobilePwd()) {
            PasswordController.getPassWordInstance().checkPwd(PwdPayActivity.this, new PasswordController.IPwdListener() {
                        @Override
                        public void onSucceed(String succMsg) {
                            mPayResponse.storeResponse(activityContext);
                            PayController.getInstance().completeCardPay(activityContext, selectedBondCard);
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                        }
                    }
            );
        } else {
            mPayResponse.storeResponse(activityContext);
            PayController.getInstance().completeCardPay(activityContext, selectedBondCard);
        }
        paymentSelectDialog.show();
    }

    /**
     * Negative button of the update-tip dialog (34): closes it and returns the user to the
     * selection dialog.
     */
    @Override
    protected TipDialogAction getNegBtnFuncOfUpdateTipDlg() {
        return new TipDialogAction() {
            @Override
            public void execute() {
                GlobalUtils.safeDismissDialog(PwdPayActivity.this,
                        34);
                GlobalUtils.safeShowDialog(PwdPayActivity.this, 32, "");
            }
        };
    }

    /**
     * Positive button: caches a BindFastRequest with mBindFrom 2 for the current bondPayRequest
     * card, so the following bind flow can look it up by request id.
     */
    @Override
    protected TipDialogAction getPosBtnFuncOfUpdateTipDlg() {
        return new TipDialogAction() {
            @Override
            public void execute() {
                BindFastRequest bindFastRequest = new BindFastRequest();
                bindFastRequest.mBindFrom = 2;
                bindFastRequest.mBondCard = bondPayRequest.mBondCard;
                BeanRequestCache.getInstance().addBeanRequestToCache(
                        bindFastRequest.getRequestId(), bindFastRequest);
            }
        };
    }

    /**
     * Turns a server calculation into a PayPrice. Balance and score are enabled only when their
     * transfer amount is non-zero, and a failed calcBalanceTip replaces the balance tip. Credit
     * rules read the trial payment when one is pending: credit is off without credit one-key pay,
     * off with score, and with balance it is on only when easyPrice is zero or no card is chosen.
     * Example: balance plus card with 10.00 left gives credit disabled.
     */
    private PayPrice buildPayPrice(CalcPaymentResponse payments) {
        PayPrice price = new PayPrice();

        price.balanceTotalAmount = PayDataCache.getInstance().getCanBalance();
        price.balanceTransAmount = payments.balance_trans_amount;
        price.balanceIsEnable = !PayUtils2.isZeroAmount(payments.balance_trans_amount);
        price.balanceTip = payments.balance_select_desc;

        if (!(Boolean) calcBalanceTip.usable) {
            price.balanceTip = calcBalanceTip.tip;
        }

        price.scoreIsEnable = !PayUtils2.isZeroAmount(payments.score_trans_amount);
        price.scoreTotalAmount = PayDataCache.getInstance().getTotalScore();
        price.scoreTransAmount = payments.score_trans_amount;
        price.scoreTransFen = payments.score_trans_fen;
        price.scoreTip = payments.score_select_desc;

        price.easyPrice = payments.easypay_amount;
        price.easyTip = payments.easypay_select_desc;

        final PayRequest payRequest = (PayRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("key_pay_request");
        final Payment p = tempPayment != null ? tempPayment : payment;
        if (!PayDataCache.getInstance().isUseCreditOneKeyPay()) {
            if (payRequest != null && payRequest.isSelectedActivitys()) {
                price.creditIsEnable = false;
                price.creditTip = ResUtils.getString(this, "ebpay_unsupport_paywith_coupon");
            } else {
                price.creditIsEnable = false;
                price.creditTip = PayDataCache.getInstance().getCreditDisableTips();
            }
        } else if (p.scoreSelected) {
            price.creditIsEnable = false;
            price.creditTip = ResUtils.getString(this, "ebpay_select_credit_unsupport_others");
        } else if (p.balanceSelected) {
            if (PayUtils2.isZeroAmount(price.easyPrice)) {
                price.creditIsEnable = true;
                price.creditTip = "";
            } else if (p.bankCardSelectedIdx == Payment.NOT_SELECTED) {
                price.creditIsEnable = true;
                price.creditTip = "";
            } else {
                price.creditIsEnable = false;
                price.creditTip = ResUtils.getString(this, "ebpay_select_credit_unsupport_others");
            }
        } else {
            price.creditIsEnable = true;
            price.creditTip = "";
        }

        return price;
    }

    /**
     * Error code 100015 with use_vcode_to_pay "1" on the card path resets the password and sends
     * the user to the SMS screen with pay_by_smscode set, so the card is verified by code instead
     * of password. need_other_pay_method "1" opens dialog 36 with the server message. Any other
     * failure goes to the base class.
     */
    @Override
    protected void onBeanExecFailureWithErrContent(int beanId, int errorCode, String errMsg,
            Object errorObject) {
        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);

        if (errorObject != null && errorObject instanceof CardInfoUpdateContent) {
            cardInfoUpdate = (CardInfoUpdateContent) errorObject;
        }

        if (errorCode == 100015 && cardInfoUpdate != null
                && "1".equals(cardInfoUpdate.use_vcode_to_pay)
                && !this.isBalanceSelected()
                && !this.isCreditSelected()) {
            pwdInputBox.resetPwd();
            showErrorTip(errMsg);
            errorLayout.setVisibility(View.VISIBLE);
            hideProtocolArea();
            forgetPwdView.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
            bondPayRequest.mBondCard = bondCards[PwdPayActivity.this.payment.bankCardSelectedIdx];
            pwdRequest.mPayPass = null;
            pwdRequest.mUseVcodeToPay = cardInfoUpdate.use_vcode_to_pay;

            Intent toPwdPayIntent = new Intent();
            toPwdPayIntent.setClass(this, PwdPaySmsActivity.class);
            BeanRequestCache.getInstance()
                    .addBeanRequestToCache(bondPayRequest.getRequestId(),
                            bondPayRequest);
            BeanRequestCache.getInstance()
                    .addBeanRequestToCache(pwdRequest.getRequestId(), pwdRequest);
            toPwdPayIntent.putExtra("pay_by_smscode", true);
            startActivityForResultWithoutAnim(toPwdPayIntent, 0x64);
        } else if (cardInfoUpdate != null && "1".equals(cardInfoUpdate.need_other_pay_method)) {
            mDialogMsg = errMsg;

            pwdInputBox.resetPwd();
            GlobalUtils.safeShowDialog(this, 36, "");
        } else {
            super.onBeanExecFailureWithErrContent(beanId, errorCode, errMsg, errorObject);
        }
    }

    /**
     * Caches the selected card and the typed password for PwdPaySmsActivity and starts it with
     * request code 0x64, which is 100, the value onActivityResult checks. In password mode the box
     * is cleared so a return shows an empty entry.
     */
    private void goToSmsActivity() {
        bondPayRequest.mBondCard = bondCards[payment.bankCardSelectedIdx];
        pwdRequest.mPayPass = pwdInputBox.getPwd();
        Intent sms_intent = new Intent();
        sms_intent.setClass(this, PwdPaySmsActivity.class);
        BeanRequestCache.getInstance()
                .addBeanRequestToCache(bondPayRequest.getRequestId(), bondPayRequest);
        BeanRequestCache.getInstance()
                .addBeanRequestToCache(pwdRequest.getRequestId(), pwdRequest);
        startActivityForResultWithoutAnim(sms_intent, 0x64);
        if (payLayout.getVisibility() == View.GONE) {
            pwdInputBox.resetPwd();
        }
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * The password-check reply leads to the SMS screen. A valid balance-pay reply is copied field
     * by field into a PayResultContent for paySucess. A calculation reply settles the pricing
     * mode, records the activity ids on the PayRequest, shows the pre-activity amount struck
     * through when an activity applies, and passes the price to the pending listener. Other beans
     * go to the base class.
     */
    @Override
    public void handleResponse(int beanId, Object response, String message) {
        if (checkPasswordBean != null && beanId == checkPasswordBean.getBeanId()) {
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            goToSmsActivity();
        } else if (beanId == PayBeanFactory.BEAN_ID_BALANCE_PAY) {
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            BalancePayResponse pwdResponse = (BalancePayResponse) response;
            if (pwdResponse != null && pwdResponse.checkResponseValidity()) {

                PayStatisticsUtil.onEventEnd(getActivity(), "balancePay", "", "success");
                PayResultActivity.PayResultContent result = new PayResultActivity.PayResultContent();
                result.notify = pwdResponse.notify;
                result.paytype_desc = pwdResponse.paytype_desc;
                result.coupon_msg = pwdResponse.coupon_msg;
                if (pwdResponse.business != null) {
                    if (pwdResponse.business.stream_recharge_msg != null) {
                        result.stream_recharge_msg = pwdResponse.business.stream_recharge_msg;
                    }
                    if (pwdResponse.business.expected_time != null) {
                        result.expected_time = pwdResponse.business.expected_time;
                    }
                }
                result.coupon_find_prompt = pwdResponse.coupon_find_prompt;
                result.total_amount = pwdResponse.total_amount;
                result.cash_amount = pwdResponse.cash_amount;
                result.discount_amount = pwdResponse.discount_amount;
                result.pay_detail_info = pwdResponse.pay_detail_info;
                result.paytype_info = pwdResponse.paytype_info;

                PayController.getInstance().paySucess(this, result,
                        false);
            }
        } else if (beanId == PayBeanFactory.BEAN_ID_CALC_PAYMENT) {
            GlobalUtils.safeDismissDialog(getTopActivity(), DIALOG_WAIT_S0);
            PayStatisticsUtil.onEventEnd(getActivity(), "calcuCoupon", "", "success");
            // A successful first remote calculation makes every later calculation remote, unless
            // credit is chosen.
            if (firstRemoteCalculate) {
                useLocalCalculate = false;
                firstRemoteCalculate = false;
            }
            final CalcPaymentResponse calcPaymentResponse
                    = (CalcPaymentResponse) response;

            if (!TextUtils.isEmpty(calcPaymentResponse.attended_bank_activity_list_id)) {
                payRequest.setmChannelDiscountIds(calcPaymentResponse.attended_bank_activity_list_id);
            } else {
                payRequest.setmChannelDiscountIds(null);
            }

            PayPrice payPrice = buildPayPrice(calcPaymentResponse);

            if (calcPaymentResponse.attended_bank_activity_list_id != null) {
                amountBeforeChannelView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                amountBeforeChannelView.getPaint().setAntiAlias(true);
                amountBeforeChannelView.setText(String.format(ResUtils.getString(activityContext,
                                "bd_wallet_yuan"),
                        StringUtils.fen2Yuan(calcPaymentResponse
                                .amount_before_channel)));
                amountBeforeChannelView.setVisibility(View.VISIBLE);
            } else {
                amountBeforeChannelView.setVisibility(View.GONE);
            }

            calcResultListener.onCalcResult(0,
                    payPrice,
                    calcPaymentResponse.attended_bank_activity_list_id,
                    calcPaymentResponse.channel_activity_desc);
        } else {
            super.handleResponse(beanId, response, message);
        }
    }

    /**
     * Failures of a pay or password-check bean reset the password entry. Codes 100015 and 100018
     * show an inline error with forgot-password, -8 shows the no-network dialog, and anything else
     * shows a tip dialog with a fallback message when none was given. A failed first remote
     * calculation falls back to local pricing and reports -1 to the pending listener. Any other
     * bean shows the inline error.
     */
    @Override
    public void handleFailure(int beanId, int errorCode, String errorMessage) {
        LogUtil.d("PwdPayActivity", "handleFailure. beanId = " + beanId + ", errcode = "
                + errorCode + ", err msg = " + errorMessage);
        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
        if (beanId == PayBeanFactory.BEAN_ID_BALANCE_PAY ||
                (checkPasswordBean != null && beanId == checkPasswordBean.getBeanId()) ||
                beanId == PayBeanFactory.BEAN_ID_SMS_PAY ||
                beanId == PayBeanFactory.BEAN_ID_CREDIT_PAY) {
            if (payLayout.getVisibility() == View.GONE) {
                pwdInputBox.resetPwd();
            }
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            if (errorCode == 100015) {
                pwdInputBox.resetPwd();
                showErrorTip(errorMessage);
                errorLayout.setVisibility(View.VISIBLE);
                hideProtocolArea();
                forgetPwdView.setVisibility(View.VISIBLE);
            } else if (errorCode == 100018) {
                pwdInputBox.resetPwd();
                showErrorTip(errorMessage);
                errorLayout.setVisibility(View.VISIBLE);
                hideProtocolArea();
                forgetPwdView.setVisibility(View.VISIBLE);
            } else if (errorCode == -8) {
                GlobalUtils.safeShowDialog(this, DIALOG_NO_NETWORK, "");
                mainLayout.setVisibility(View.GONE);
            } else {
                mDialogMsg = TextUtils.isEmpty(errorMessage) ? ResUtils.getString(activityContext,
                        "fp_get_data_fail") : errorMessage;
                GlobalUtils.safeShowDialog(this, DIALOG_TIP_CLOSE, "");
                mainLayout.setVisibility(View.GONE);
            }

            if (beanId == PayBeanFactory.BEAN_ID_SMS_PAY) {
                PayStatisticsUtil.onEvent(activityContext, "onekeyPayAcceptFail",
                        String.valueOf(errorCode));
            } else if (beanId == PayBeanFactory.BEAN_ID_BALANCE_PAY) {
                PayStatisticsUtil.onEventEnd(getActivity(), "balancePay", "", "failure");
            } else if (checkPasswordBean != null && beanId == checkPasswordBean.getBeanId()) {
                PayStatisticsUtil.onEventEnd(getActivity(), "checkPassword", "", "failure");
            }
        } else if (beanId == PayBeanFactory.BEAN_ID_CALC_PAYMENT) {
            super.handleFailure(beanId, errorCode, errorMessage);
            PayStatisticsUtil.onEventEnd(getActivity(), "calcuCoupon", "", "failure");
            if (firstRemoteCalculate) {
                useLocalCalculate = true;
                firstRemoteCalculate = false;
            }
            calcResultListener.onCalcResult(-1, null, null, null);
        } else if (beanId == PayBeanFactory.BEAN_ID_PAY_QUERY) {
            super.handleFailure(beanId, errorCode, errorMessage);
        } else {
            showErrorTip(errorMessage);
            errorLayout.setVisibility(View.VISIBLE);
            hideProtocolArea();
            forgetPwdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the keys that onCreate reads back, so the choice, price and pricing mode survive
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("mBondRequest", bondPayRequest);
        outState.putSerializable("mPayRequest", payRequest);
        outState.putSerializable("mPayResponse", mPayResponse);
        outState.putSerializable("mPayment", payment);
        outState.putSerializable("mPayPrice", payPrice);
        outState.putBoolean("mUseLocalCalculate", useLocalCalculate);
        outState.putBoolean("mFirstRemoteCalculate", firstRemoteCalculate);
        super.onSaveInstanceState(outState);
    }

    /**
     * Back never leaves directly; it opens abandon confirmation dialog 18 and hides the main
     * content behind it.
     */
    @Override
    public void onBackPressed() {
        GlobalUtils.safeShowDialog(this, 18, "");
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * Releases every bean that was created here under the "PwdPayActivity" tag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BeanManager.getInstance().removeAllBeans("PwdPayActivity");
    }

    /**
     * Request code 100 comes from the SMS screen started in goToSmsActivity or
     * onBeanExecFailureWithErrContent: cancelling there shows the main screen again, and any other
     * result reopens the selection dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == RESULT_CANCELED) {
                mainLayout.setVisibility(View.VISIBLE);
            } else {
                GlobalUtils.safeShowDialog(this, 32, "");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PayStatisticsUtil.onPageStart(this, "PwdPayActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        PayStatisticsUtil.onPageEnd(this, "PwdPayActivity");
    }

    /**
     * Base statistics arguments: merchant number and order number, or empty strings when there is
     * no pay request.
     */
    private ArrayList buildPayStatParams() {
        ArrayList list = new ArrayList();
        list.add((payRequest != null ? payRequest.mSpNO : ""));
        list.add((payRequest != null ? payRequest.mOrderNo : ""));
        return list;
    }

    /**
     * Adds the selected card's bank code for card payments; balance, credit or a missing code send
     * "0".
     */
    private ArrayList buildBankPayStatParams() {
        ArrayList list = buildPayStatParams();
        String bankCode = "0";
        if (!isBalanceSelected() && !isCreditSelected()
                && bondCards != null && bondCards[payment.bankCardSelectedIdx] != null
                && bondCards[payment.bankCardSelectedIdx].account_bank_code != null) {
            bankCode = bondCards[payment.bankCardSelectedIdx].account_bank_code;
        }
        list.add(bankCode);
        return list;
    }

    /**
     * Adds the user's stored pass-free flag and the mNeedOpenPassFree value set in doPay, using
     * empty strings when either is missing.
     */
    private ArrayList buildPassFreeStatParams() {
        ArrayList list = buildPayStatParams();
        if (payRequest == null) {
            list.add("");
            list.add("");
            return list;
        }

        DirectPayContentResponse payResponse = PayDataCache.getInstance().getPayResponse();
        if (payResponse != null && payResponse.user != null && !TextUtils.isEmpty(payResponse.user.passfree_selected)) {
            list.add(payResponse.user.passfree_selected);
        } else {
            list.add("");
        }
        list.add(TextUtils.isEmpty(payRequest.mNeedOpenPassFree) ? "" : payRequest.mNeedOpenPassFree);
        return list;
    }
}
