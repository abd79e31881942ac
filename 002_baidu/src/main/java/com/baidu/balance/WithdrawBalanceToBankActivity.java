/*
 * Lets the user move wallet balance to one of their bound bank cards. It reads the card list from
 * the pay response, asks a quota bean for withdrawal limits, and checks the typed amount before
 * handing off. The card picker, amount field and withdraw button feed shared fields (selectedCard,
 * amount, maxAmount), which onClick checks in turn before startWithdraw caches a WithdrawRequest
 * and opens the password check screen. handleResponse derives maxAmount and the input hint from
 * the quota reply and may show an offline dialog, a banner or an estimated-time tip. Dialogs are
 * built and filled by id, and an OK result from the password screen closes this screen with
 * RESULT_OK.
 */
package com.baidu.balance;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.balance.beans.BalanceBeanFactory;
import com.baidu.balance.beans.WithdrawQuotaBean;
import com.baidu.balance.datamodel.WithDrawQuotaResponse;
import com.baidu.balance.datamodel.WithdrawRequest;
import com.baidu.balance.ui.widget.WithdrawQuotaInfoDialog;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.ui.WebViewActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WithdrawBalanceToBankActivity extends PluginBeanActivity implements View.OnClickListener {

    private Button withdrawButton;
    private TextView selectedBankText;
    private LinearLayout bankListLayout;
    private EditText amountInput;
    private View infoIcon;
    /**
     * Card that will be withdrawn to; set in loadBankCards and changed by picking a row in the
     * expanded list.
     */
    private CardData.BondCard selectedCard;
    /**
     * Filled only when more than one card is bound, so its size also gates whether toggleBankList
     * builds any rows.
     */
    private final List cardLabels = new ArrayList();
    private List bondCards;
    /**
     * Last non-empty input text that parsed to a positive value, already cut to two decimals; it
     * is not cleared when the input later becomes invalid.
     */
    private String amount;
    /**
     * Upper bound for one withdrawal; starts at 2000 and is replaced by the quota and then lowered
     * to the available balance in handleResponse.
     */
    private float maxAmount = 2000F;
    private boolean bankListExpanded;
    private DirectPayContentResponse payResponse;
    /**
     * Request code passed to WithdrawPwdCheckActivity and matched again in onActivityResult.
     */
    public static final int WITHDRAW_REQUEST = 1;
    /**
     * Reply of the quota bean, or null until it arrives or when the request fails; several dialogs
     * and onClick read it.
     */
    private WithDrawQuotaResponse quotaResponse;
    private View bannerLayout;
    private TextView bannerText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the response comes from the bundle saved in onSaveInstanceState and is
        // handed back through storeResponse; on a fresh start it is read from the PayDataCache
        // singleton.
        if (null != savedInstanceState) {
            payResponse = (DirectPayContentResponse) savedInstanceState.getSerializable("mUserInfoContent");
            if (null != payResponse) {
                payResponse.storeResponse(mAct);
            }
        } else {
            payResponse = PayDataCache.getInstance().getPayResponse();
        }
        setContentView(ResUtils.layout(mAct, "wallet_balance_withdraw"));
        initActionBar("bd_wallet_withdraw");

        // Views must exist before loadBankCards, because it writes into selectedBankText and the
        // quota callback writes into amountInput.
        initViews();
        loadBankCards();
    }


    private void initViews() {
        bannerLayout = findViewById(ResUtils.id(mAct, "bd_wallet_banner_layout"));
        bannerLayout.setVisibility(View.GONE);
        bannerText = (TextView) findViewById(ResUtils.id(mAct, "top_txt_banner"));
        withdrawButton = (Button) findViewById(ResUtils.id(mAct, "bd_wallet_withdraw_btn"));
        withdrawButton.setOnClickListener(this);
        selectedBankText = (TextView)
                findViewById(ResUtils.id(mAct, "bd_wallet_withdraw_selected_bank"));
        bankListLayout = (LinearLayout)
                findViewById(ResUtils.id(mAct, "bd_wallet_withdraw_bank_selection_layout"));
        // INVISIBLE keeps the list's layout space, unlike the GONE used when toggleBankList
        // collapses it.
        bankListLayout.setVisibility(View.INVISIBLE);
        amountInput = (EditText) findViewById(ResUtils.id(mAct, "bd_wallet_withdraw_how_much"));
        amountInput.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Keep at most two decimal places
                String amountString = s.toString();
                // For "12.345", dotIndex is 2 and length minus dotIndex is 4, so the text becomes
                // "12.34". The setText call runs this watcher again, and that second pass finds 3,
                // which is not above 3, so it stops there.
                final int dotIndex = amountString.indexOf(".");
                if (dotIndex > -1) {
                    if (amountString.length() - dotIndex > 3) {
                        amountString = amountString.substring(0, dotIndex + 3);
                        amountInput.setText(amountString);
                        amountInput.setSelection(amountString.length());
                    }
                }

                // If parsing fails, amount stays 0 and the button is disabled below.
                float amount = 0;
                try {
                    amount = StringUtils.parseFloat(amountString.toString());
                } catch (NumberFormatException e) {

                    e.printStackTrace();
                }
                // The button is enabled only for a positive value, so onClick only runs with a
                // positive amount.
                if (!TextUtils.isEmpty(s.toString()) && amount > 0) {
                    withdrawButton.setEnabled(true);
                    WithdrawBalanceToBankActivity.this.amount = amountString;
                } else {
                    withdrawButton.setEnabled(false);
                }
            }
        });
        infoIcon = findViewById(ResUtils.id(mAct, "bd_wallet_withdraw_info_img"));
        infoIcon.setOnClickListener(this);
    }

    private void loadBankCards() {

        // Without a bound-card array the quota request is never sent, no card is selected, and the
        // withdraw button does nothing.
        if (null != payResponse && null != payResponse.pay && null != payResponse.pay.easypay && null != payResponse.pay.easypay.bind_card_arr) {
            GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S1, "");
            // The bean is registered under this class name, which onDestroy uses to remove it.
            // Results come back through handleResponse or handleFailure, which also dismiss the
            // wait dialog.
            WithdrawQuotaBean withdrawQuotaBean = (WithdrawQuotaBean) BalanceBeanFactory.getInstance().getBean(mAct, BalanceBeanFactory.BEAN_ID_WIDTHDRAW_LIMIT, "WithdrawBalanceToBankActivity");
            withdrawQuotaBean.setResponseCallback(this);
            withdrawQuotaBean.execBean();

            bondCards = Arrays.asList(payResponse.pay.easypay.bind_card_arr);
            if (null != bondCards && bondCards.size() > 0) {
                // The first card is the default. With several cards, the loop replaces it with the
                // first card whose isCompled check passes, if any.
                selectedCard = (CardData.BondCard) bondCards.get(0);
                if (bondCards.size() > 1) {
                    // Preselect the first card whose information is complete
                    boolean firstVerifiedCard = false;
                    for (Object item : bondCards) {
                        CardData.BondCard card = (CardData.BondCard) item;
                        if (!firstVerifiedCard && card.isCompled()) {
                            firstVerifiedCard = true;
                            selectedCard = card;
                        }
                        // A label is added for every card, so cardLabels and bondCards keep the
                        // same indexes that toggleBankList relies on.
                        cardLabels.add(formatCardText(card));
                    }

                    // The picker only opens when there is a choice to make. With one card the text
                    // is static and shows no arrow.
                    selectedBankText.setOnClickListener(this);
                    updateArrowIndicator(0);

                }

                selectedBankText.setText(formatCardText(selectedCard));

            }
        }


    }



    /**
     * Builds "bank name, type, masked number". For example, a debit card ending in 6789 shows as
     * its bank name, the debit string and "****6789". Any card type other than credit or 2 leaves
     * the type part empty. account_no must have at least four characters.
     */
    private String formatCardText(CardData.BondCard card) {
        String text = "";
        if (null != card) {

            text = text + card.bank_name;

            String cardType = "";
            if (card.card_type == CardData.BondCard.CARD_TYPE_CREDIT) {
                cardType = ResUtils.getString(mAct, "wallet_base_mode_credit");
            } else if (card.card_type == 2) {
                cardType = ResUtils.getString(mAct, "wallet_base_mode_debit");
            }

            text = text + " " + cardType;

            String acctNo = "****" + card.account_no.substring(card.account_no.length() - 4);

            text = text + " " + acctNo;

        }

        return text;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == ResUtils.id(mAct, "bd_wallet_withdraw_btn")) {
            // Blocks repeat taps for 300 ms so one quick double tap cannot open the password
            // screen twice.
            withdrawButton.setClickable(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    withdrawButton.setClickable(true);
                }
            }, 300);

            if (null == selectedCard) {

                return;
            }
            // The checks run in a fixed order: an incomplete card opens the repair prompt; an
            // amount above maxAmount shows a toast; a server prompt (dialog 65521) is shown and
            // its button continues to startWithdraw; otherwise the withdrawal starts at once.
            if (!selectedCard.isCompled()) {

                GlobalUtils.safeShowDialog(mAct, DIALOG_PROMPT, "");
            } else if (StringUtils.parseFloat(amount) > maxAmount) {
                GlobalUtils.toast(mAct, ResUtils.getString(mAct, "ebpay_withdraw_beyond_amount"));
            } else if (null != quotaResponse && "1".equals(quotaResponse.prompt_switch)
                    && !TextUtils.isEmpty(quotaResponse.prompt_msg)) {
                GlobalUtils.safeShowDialog(mAct, 65521, "");
            } else {
                startWithdraw();
            }
        } else if (v.getId() == ResUtils.id(mAct, "bd_wallet_withdraw_info_img")) {
            GlobalUtils.safeShowDialog(mAct, 65519, "");
        } else if (v.getId() == ResUtils.id(mAct, "bd_wallet_withdraw_selected_bank")) {
            toggleBankList();
        }

    }

    /**
     * The request is passed to the next screen through BeanRequestCache under its request id, not
     * through the Intent. The plugin flag is 0 when running as the balance plugin and 2 otherwise.
     */
    private void startWithdraw() {

        WithdrawRequest request = new WithdrawRequest();
        request.mAmount = amount;
        request.mSelectedCard = selectedCard;
        BeanRequestCache.getInstance().addBeanRequestToCache(request.getRequestId(), request);
        Intent intent = new Intent(mAct, WithdrawPwdCheckActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", BeanConstants.isBalancePlugin ? 0 : 2);
        intent.putExtra("key_activity_theme", 1);
        startActivityForResultWithoutAnim(intent, WITHDRAW_REQUEST);
    }


    /**
     * Called only from handleResponse after quotaResponse is checked for null. A click handler is
     * attached only when a banner URL exists, and it opens that URL in WebViewActivity.
     */
    private void showBanner(String text) {
        bannerLayout.setVisibility(View.VISIBLE);
        bannerText.setText(text);
        if (!TextUtils.isEmpty(quotaResponse.banner_url)) {
            bannerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mAct, WebViewActivity.class);
                    intent.putExtra("jump_url", quotaResponse.banner_url);
                    startActivity(intent);
                }
            });
        }
    }

    public void handleResponse(int requestCode, Object obj, String message) {
        if (requestCode == BalanceBeanFactory.BEAN_ID_WIDTHDRAW_LIMIT) {
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S1);
            quotaResponse = (WithDrawQuotaResponse) obj;
            if (null != amountInput && null != quotaResponse) {
                if (null != quotaResponse && null != quotaResponse && null != quotaResponse.user_quota) {
                    // The quota string is divided by 100. For example, "500000" gives 5000.0,
                    // which replaces the default of 2000.
                    BigDecimal userQuota = new BigDecimal(quotaResponse.user_quota.quota);
                    BigDecimal temp = new BigDecimal("100");
                    maxAmount = userQuota.divide(temp).floatValue();
                }

            }
            if (null != payResponse && null != payResponse.user && null != payResponse.user.account) {
                // The result is then capped by the available balance, also divided by 100. For
                // example, "123456" gives 1234.56, and min(5000.0, 1234.56) leaves maxAmount at
                // 1234.56.
                BigDecimal availableWithdrawAmt = new BigDecimal(payResponse.user.account.available_withdraw_amount);
                BigDecimal temp = new BigDecimal("100");
                float availableWithdrawAmtFloat = availableWithdrawAmt.divide(temp).floatValue();
                maxAmount = maxAmount > availableWithdrawAmtFloat ? availableWithdrawAmtFloat : maxAmount;
            }

            if (null != amountInput) {
                // The hint shows the final maxAmount, so it reflects both the quota and the
                // balance cap.
                amountInput.setHint(String.format(ResUtils.getString(mAct, "bd_wallet_how_much_can_withdraw"), StringUtils.formatAmount(Float.toString(maxAmount))));
            }

            // When the offline switch is on, the dialog's button closes the screen. The return
            // skips the banner and time tip.
            if (quotaResponse != null && "1".equals(quotaResponse.offline_switch)
                    && !TextUtils.isEmpty(quotaResponse.offline_msg)) {
                GlobalUtils.safeShowDialog(mAct, 65520, "");
                return;
            }
            if (quotaResponse != null && "1".equals(quotaResponse.banner_switch)
                    && !TextUtils.isEmpty(quotaResponse.banner_msg)) {
                showBanner(quotaResponse.banner_msg);
            }

            if (quotaResponse != null && !TextUtils.isEmpty(quotaResponse.estimated_msg)) {
                TextView timeTip = (TextView) findViewById(ResUtils.id(mAct, "bd_wallet_time_tip"));
                timeTip.setText(quotaResponse.estimated_msg);
            }
        }
    }

    /**
     * On a quota failure maxAmount keeps its default of 2000 and quotaResponse stays null, so the
     * info dialog falls back to its fixed tiers.
     */
    public void handleFailure(int requestType, int errorCode, String message) {
        if (requestType == BalanceBeanFactory.BEAN_ID_WIDTHDRAW_LIMIT) {
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S1);
            GlobalUtils.toast(mAct, message);
        } else {
            super.handleFailure(requestType, errorCode, message);
        }
    }



    /**
     * Collapsing hides the list with GONE. Expanding rebuilds every row from bondCards each time,
     * so the highlight follows the current selectedCard.
     */
    private void toggleBankList() {
        if (bankListExpanded) {
            bankListLayout.setVisibility(View.GONE);
            updateArrowIndicator(0);
            bankListExpanded = false;
        } else {
            GlobalUtils.hideKeyboard(mAct);
            // The flag is set before the empty check, so with no labels the next tap only flips it
            // back without showing anything.
            bankListExpanded = true;
            if(null == cardLabels || cardLabels.size() == 0) {
                return;
            }

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) ResUtils.getDimension(mAct, "ebpay_white_line_height"));
            bankListLayout.removeAllViews();
            bankListLayout.setBackgroundDrawable(ResUtils.getDrawable(mAct, "wallet_balance_rect_grey_pressed"));
            bankListLayout.setPadding(2, 2, 2, 2);

            updateArrowIndicator(1);
            for (int i = 0; i < cardLabels.size(); ++i) {
                TextView option = new TextView(mAct);
                option.setGravity(Gravity.CENTER_VERTICAL);
                option.setLayoutParams(layoutParams);
                // The row index is stored as the tag so the shared click logic can look the card
                // up in bondCards.
                option.setTag(i);
                option.setText(formatCardText((CardData.BondCard) bondCards.get(i)));
                // Cards are matched by account_no, so the selected card shows in blue and all
                // other rows in gray.
                if (null != selectedCard && selectedCard.account_no.equals(
                        ((CardData.BondCard) bondCards.get(i)).account_no)) {
                    option.setTextColor(ResUtils.getColor(mAct, "ebpay_text_blue2"));
                } else {
                    option.setTextColor(ResUtils.getColor(mAct, "bd_wallet_text_gray"));
                }

                option.setBackgroundResource(ResUtils.drawable(mAct, "wallet_balance_rect_grey_bg"));
                // The left padding lines the row text up with the selected-bank text above it.
                option.setPadding(selectedBankText.getLeft() + selectedBankText.getPaddingLeft(), 0, 0, 0);
                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int branch = Integer.parseInt(view.getTag().toString());
                        WithdrawBalanceToBankActivity.this.selectedCard = (CardData.BondCard) bondCards.get(branch);
                        bankListLayout.setVisibility(View.INVISIBLE);
                        selectedBankText.setText(formatCardText(selectedCard));
                        updateArrowIndicator(0);
                        bankListExpanded = false;
                    }
                });
                bankListLayout.addView(option);
                // Dividers go between rows only, not after the last one.
                if (i != cardLabels.size() - 1) {
                    View divider = createDividerView();
                    bankListLayout.addView(divider);
                }

                bankListLayout.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Returns a full-width divider 2 pixels high.
     */
    private View createDividerView() {
        View divider = new View(mAct);
        divider.setBackgroundColor(ResUtils.getColor(mAct, "wallet_base_6c"));
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 2));
        return divider;
    }

    @Override
    public boolean onBackPressed() {
        // While the card list is visible, Back only collapses it and consumes the event. Otherwise
        // the default handling runs.
        if (null == bankListLayout || bankListLayout.getVisibility() != View.VISIBLE) {
            return super.onBackPressed();
        } else {
            bankListLayout.setVisibility(View.INVISIBLE);
            updateArrowIndicator(0);
            bankListExpanded = false;
            return true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back after a restart.
        outState.putSerializable("mUserInfoContent", payResponse);
    }

    /**
     * Type 0 shows the collapsed arrow and 1 the expanded one; any other value leaves the drawable
     * unchanged.
     */
    private void updateArrowIndicator(int type) {

        if (null == selectedBankText) {
            return;
        }
        Drawable indicator = null;
        if (type == 0) {
            indicator = ResUtils.getDrawable(mAct, "wallet_base_indicator_arrow");
        } else if (type == 1) {
            indicator = ResUtils.getDrawable(mAct, "wallet_base_arrow_expand_order");
        } else {
            return;
        }

        // setCompoundDrawables draws using the drawable's own bounds, so they must be set first or
        // the arrow will not size correctly.
        indicator.setBounds(0, 0, indicator.getMinimumWidth(), indicator.getMinimumHeight());
        selectedBankText.setCompoundDrawables(null, null, indicator, null);
    }

    @Override
    public Dialog onCreateDialog(int id) {

        // Only the quota info dialog is built here. Every other id, including the prompt dialogs
        // filled below, comes from the superclass.
        if (id == 65519) {
            return new WithdrawQuotaInfoDialog(mAct);
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog d) {

        if (id == 65519) {
            WithdrawQuotaInfoDialog dialog = (WithdrawQuotaInfoDialog) d;
            // Uses the server's quota tiers when both user_quota and quota_info are present.
            // Otherwise it shows two fixed tiers, one for ordinary and one for real-name
            // individual users.
            if (null != quotaResponse && null != quotaResponse
                    && null != quotaResponse.user_quota && null != quotaResponse.quota_info) {
                dialog.setQuotaInfoMessage(maxAmount, quotaResponse.quota_info);
            } else {
                WithDrawQuotaResponse.WithDrawQuotaInfo info = new WithDrawQuotaResponse.WithDrawQuotaInfo();
                info.user_desc = "普通个人用户";
                info.quota = "200000";

                WithDrawQuotaResponse.WithDrawQuotaInfo info2 = new WithDrawQuotaResponse.WithDrawQuotaInfo();
                info2.user_desc = "实名个人用户";
                info2.quota = "500000";

                dialog.setQuotaInfoMessage(maxAmount, new WithDrawQuotaResponse.WithDrawQuotaInfo[]{info, info2});
            }
        } else if (id == DIALOG_PROMPT) {
            PromptDialog dialog = (PromptDialog) d;
            dialog.setMessage(ResUtils.getString(mAct, "bd_wallet_withdraw_card_invalid"));
            // The repair button opens the wallet's bank info screen and closes this one, so the
            // user returns after fixing the card.
            dialog.setPositiveBtn(ResUtils.getString(mAct, "bd_wallet_withdraw_repair"),
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            GlobalUtils.safeDismissDialog(mAct, DIALOG_PROMPT);
                            BaiduWallet.getInstance().checkMyBankInfo(mAct);
                            WithdrawBalanceToBankActivity.this.finishWithoutAnim();
                        }
                    });
        } else if (id == 65520) {
            PromptDialog dialog = (PromptDialog) d;
            // The offline message has a single button that closes this screen. If the message is
            // null, the dialog is left as the superclass built it.
            if (null != quotaResponse && null != quotaResponse.offline_msg) {
                dialog.setMessage(quotaResponse.offline_msg);
                dialog.hideNegativeButton();
                dialog.setPositiveBtn(ResUtils.getString(mAct, "ebpay_know"),
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                GlobalUtils.safeDismissDialog(mAct, 65520);
                                WithdrawBalanceToBankActivity.this.finishWithoutAnim();
                            }
                        });
            }
        } else if (id == 65521) {
            PromptDialog dialog = (PromptDialog) d;
            // The service prompt also has a single button, but it continues the withdrawal, since
            // onClick deferred startWithdraw until the prompt was acknowledged.
            if (null != quotaResponse && null != quotaResponse.prompt_msg) {
                dialog.setMessage(quotaResponse.prompt_msg);
                dialog.hideNegativeButton();
                dialog.setPositiveBtn(ResUtils.getString(mAct, "ebpay_know"),
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                GlobalUtils.safeDismissDialog(mAct, 65521);
                                startWithdraw();
                            }
                        });
            }
        } else {
            super.onPrepareDialog(id, d);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful password check ends the flow, so RESULT_OK is passed on to whoever started
        // this screen and it closes.
        if(requestCode == WITHDRAW_REQUEST && resultCode == RESULT_OK) {
            mAct.setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the quota bean registered under the same tag in loadBankCards before the
        // activity goes away.
        BeanManager.getInstance().removeAllBeans("WithdrawBalanceToBankActivity");
        super.onDestroy();
    }
}
