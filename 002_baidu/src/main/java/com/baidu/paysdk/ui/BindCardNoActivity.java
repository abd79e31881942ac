/*
 * Collects a bank card number during card binding, asks the server which channel the card belongs
 * to, and routes the user to the next binding step. onCreate restores the first-bind flag, lays
 * out the screen for the bind source, and may request a score tip. doNext reads the number
 * prepared by isFormValid and sends it through the card-info bean. handleResponse and
 * handleFailure then either show a prompt or the confirm dialog 33, or continue into
 * handleCardInfo. handleCardInfo opens a detail page or starts the card check directly, and a
 * successful card check opens the SMS step. The fields cardInfoResponse and errorCode are kept so
 * that dialog 33's confirm button can resume the right path.
 */
package com.baidu.paysdk.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.paysdk.beans.CardCheckBean;
import com.baidu.paysdk.beans.CardInfoBean;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.ScoreTipBean;
import com.baidu.paysdk.datamodel.CheckCardInfoResponse;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.GetCardInfoResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.datamodel.ScoreTipResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.stastics.ABTestUtil;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.util.ArrayList;

/**
 * Screen for the card-number step of the binding flow; its behaviour changes with the bind source
 * returned by mBindReq.getmBindFrom().
 */
public class BindCardNoActivity extends BindBaseActivity {

    /**
     * Created lazily on the first doNext and reused for later taps; its response callback is set
     * again before each request.
     */
    private CardInfoBean cardInfoBean;
    private LinearLayout cashbackLayout;
    private TextView cashbackView;
    /**
     * Removed from the bean manager in cancleRequest when it is non-null.
     */
    private CardCheckBean cardCheckBean;
    /**
     * Starts as credit, is set from card_info in handleCardInfo, and is reset to credit after each
     * supported-card page launch; it decides the bank_type passed to that page.
     */
    private int cardType = CardData.BondCard.CARD_TYPE_CREDIT;
    /**
     * When true, pressing back shows the exit dialog instead of leaving the screen.
     */
    private boolean bindFirst;
    /**
     * Cleared before each card-info request and kept afterwards, so the confirm button of dialog
     * 33 can hand the same response to handleCardInfo.
     */
    private GetCardInfoResponse cardInfoResponse;
    /**
     * Reset to -1 on every card-info response and then set to the code that opened dialog 33. The
     * confirm button branches on it: 100027 continues with handleCardInfo and 100028 opens the
     * channel list.
     */
    private int errorCode = 100027;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A fresh start reads the flag from the intent extra "bind_is_first"; a recreated activity
        // reads it from the saved state under the exact key "isFrist".
        if(savedInstanceState == null) {
            bindFirst = getIntent().getBooleanExtra(
                    "bind_is_first", false);
        } else {
            bindFirst = savedInstanceState.getBoolean("isFrist", false);
        }

        // If the bind request fails validation, onCreate stops here and no layout or views are set
        // up.
        if(!checkBindVadility())
            return;

        // Inflates the layout and binds mCardNo, mNext and mCardClear, so it must run before
        // checkFields, which reads those views.
        setupActionBar();

        checkFields();

        // Get ScoreTip
        if (this.mBindReq.isRealPay()) {
            // The score tip is requested only for a real payment; its text arrives in
            // handleResponse under BEAN_ID_SCORE_TIP.
            ScoreTipBean bean =
                    (ScoreTipBean) PayBeanFactory.getInstance().getBean(
                            getActivity(), PayBeanFactory.BEAN_ID_SCORE_TIP,
                            "BindCardNoActivity");

            bean.setResponseCallback(this);
            bean.execBean();
        }

        initSafeKeyBoard();

        // 获取abtest分流
        ABTestUtil.getInstance().getABTest(getActivity());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d("BindCardNoActivity.onNewIntent!");
    }

    private void setupActionBar() {
        // Despite its name, this method inflates the content view and sets the hints, tips and
        // card display for each bind source.
        addContentView(ResUtils.layout(getActivity(),
                "ebpay_layout_bind_card_no"));
        cashbackLayout = (LinearLayout)findViewById(ResUtils.id(getActivity(), "cashback_layout"));
        cashbackView = (TextView)findViewById(ResUtils.id(getActivity(), "cashback_view"));
        // The cashback row is shown only when the cached description is non-empty and the bind
        // source is 0 or 2; otherwise it is removed from the layout.
        if(!TextUtils.isEmpty(PayDataCache.getInstance().getCashBackDesc()) && (mBindReq.getmBindFrom() == 0
        || mBindReq.getmBindFrom() == 2)) {
            cashbackLayout.setVisibility(View.VISIBLE);
            cashbackView.setText(PayDataCache.getInstance().getCashBackDesc());
        } else {
            cashbackLayout.setVisibility(View.GONE);
        }
        // Binds mNext, mCardClear and mCardNo, which the lines below use right away.
        initViewFields();

        mNext.setEnabled(false);
        mCardClear.setVisibility(View.GONE);

        mCardNo.addTextChangedListener(new TextWatcher() {

            // Kept per watcher, so "clickInputCardNo" is logged only once for the first text
            // change. The programmatic setText in the source 2/5 branch also counts as that first
            // change.
            private boolean clicked = false;

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if(!clicked) {
                    PayStatisticsUtil.onEvent(BindCardNoActivity.this,
                            "clickInputCardNo" , "",cancelBindAndCallback());
                    clicked = true;
                }

            }
        });

        // Bind sources 0, 1, 2, 3 and 5 get their own setup; any other value leaves the default
        // hints from the layout.
        switch (mBindReq.getmBindFrom()) {

            // Source 0 picks the top tip by payment kind. Transfer and NFC charge share the debit
            // tip, and NFC charge also replaces the input hint.
            case 0:
                // 转账,balance_charge,NFC
                if (mPayReq.isZhuanZhang()) {
                    this.setTipTopLeft(ResUtils.getString(getActivity(),
                            "ebpay_add_debit_tip"));
                } else if (mPayReq.isNFCCharge()) {
                    this.setTipTopLeft(ResUtils.getString(getActivity(),
                            "ebpay_add_debit_tip"));
                    mCardNo.setHint(ResUtils.getString(getActivity(), "ebpay_card_tip_for_nfc"));
                } else if (mPayReq.isBalanceCharge()) {
                    this.setTipTopLeft(ResUtils.getString(getActivity(),
                            "ebpay_tip_balance_charge"));
                } else {
                    this.setTipTopLeft(ResUtils.getString(getActivity(),
                            "ebpay_account_safe"));
                }
                getActionBarTitle();

                break;

            case 1:
                // When a password must be set, both the action bar title and the top tip change.
                if (mBindReq.needSetPwd) {
                    initActionBar("ebpay_set_phone_paycode");
                    setTipTopLeft(ResUtils.getString(getActivity(),
                            "ebpay_tobe_active_set_pwd_tips"));
                } else {
                    setTipTopLeft(ResUtils.getString(getActivity(),
                            "ebpay_account_safe"));
                }

                getActionBarTitle();
                break;

            // Sources 2 and 5 share the card display below. Source 2 picks its tip by whether this
            // is a transfer, and source 5 picks it by needSetPwd.
            case 2:
            case 5:

                if (mBindReq.getmBindFrom() == 2) {
                    if(isZhuanZhang()){
                        setTipTopLeft(ResUtils.getString(getActivity(),
                                "ebpay_add_debit_tip"));
                    } else {
                        setTipTopLeft(ResUtils.getString(getActivity(),
                                "ebpay_tip_compl"));
                    }

                } else {
                    if (mBindReq.needSetPwd) {
                        initActionBar("ebpay_set_phone_paycode");
                        setTipTopLeft(ResUtils.getString(getActivity(),
                                "ebpay_tobe_active_set_pwd_tips"));
                    } else {
                        this.setTipTopLeft(ResUtils.getString(getActivity(),
                                "ebpay_only_complete_top_left_tip"));
                    }
                }

                // Without a bound card there is nothing to show, so the screen closes and the rest
                // of the setup is skipped.
                if (mBindReq.mBondCard == null) {
                    finish();
                    return;
                }
                String maskNum = mBindReq.mBondCard.getLast4Num();
                // With a mobile password, the field shows a read-only line: bank name, a debit
                // label when card_type is 2 (otherwise a credit label), and the last four digits.
                // Formatting is off and the field is disabled, so isFormValid uses the stored
                // account_no instead. Without a mobile password, only a hint with the last four
                // digits is shown and the user types the number.
                if (PayDataCache.getInstance().hasMobilePwd()) {
                    mCardNo.setFormatEnable(false);

                    if (mBindReq.mBondCard.card_type == 2) {
                        mCardNo.setText(mBindReq.mBondCard.bank_name + " "
                                + ResUtils.getString(getActivity(), "wallet_base_mode_debit") + " "
                                + ResUtils.getString(getActivity(), "ebpay_last_nums") + maskNum);
                    } else {
                        mCardNo.setText(mBindReq.mBondCard.bank_name + " "
                                + ResUtils.getString(getActivity(), "wallet_base_mode_credit") + " "
                                + ResUtils.getString(getActivity(), "ebpay_last_nums") + maskNum);
                    }
                    mCardNo.setEnabled(false);
                } else {
                    mCardNo.setHint(String.format(
                            getString(ResUtils.string(getActivity(), "ebpay_hint_last4num")),
                            maskNum));
                }

                getActionBarTitle();
                // Sources 2, 5 and 3 pass null to the centre-left tip, unlike sources 0 and 1.
                setTipCenterLeft(null);
                break;

            case 3:
                setTipTopLeft(ResUtils.getString(getActivity(),
                        "ebpay_tip_find_pwd"));
                setTipCenterLeft(null);

                // The last-four hint is set only when a bound card exists; the name area is filled
                // either way.
                if (mBindReq.mBondCard != null) {
                    String maskNum1 = mBindReq.mBondCard.getLast4Num();
                    mCardNo.setHint(String.format(getString(
                            ResUtils.string(getActivity(), "ebpay_hint_last4num")), maskNum1));
                }

                String username = PayDataCache.getInstance().getUserName();
                if (!TextUtils.isEmpty(username)) {
                    // Masks the user name to a star plus its last character, so "abc" becomes
                    // "*c"; an empty or null name is passed on unchanged.
                    username = "*" + username.charAt(username.length() - 1);
                }
                setCardNameArea(username);
                break;

            default:
                break;
        }
    }

    /**
     * Fills the card name area with the formatted cached user name; it does not read or set any
     * title.
     */
    private void getActionBarTitle() {
        setCardNameArea(PayDataCache.getInstance().getFormatUserName());

    }

    /**
     * Shows the exit-client dialog; onBackPressed calls this during a first bind.
     */
    private void getStatisticsParams() {
        GlobalUtils.safeShowDialog(this, DIALOG_EXIT_CLIENT, "");
    }

    @Override
    protected void onTipCenterLeftClick() {
        PayStatisticsUtil.onEvent(this, "clickSupportCard", "", cancelBindAndCallback());
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("webview_title",
                "ebpay_supported_cards");
        // Source 0 builds discount parameters as "&key=value" pairs, each added only when its
        // value is non-empty, and the leading "&" is kept. For example, seller "s1" and amount
        // "100" give "&seller_user_id=s1&total_amount=100".
        if (mBindReq.getmBindFrom() == 0) {
            String sellerUserId = "";
            // The seller id is read only when the cached pay response and its sp part both exist.
            if (PayDataCache.getInstance().getPayResponse() != null
                    && PayDataCache.getInstance().getPayResponse().sp != null) {
                sellerUserId = PayDataCache.getInstance().getSellerUserId();
            }
            StringBuilder requestStr = new StringBuilder();
            if (!TextUtils.isEmpty(sellerUserId)) {
                requestStr.append("&")
                        .append("seller_user_id=")
                        .append(sellerUserId);
            }

            DirectPayContentResponse payResponse = PayDataCache.getInstance().getPayResponse();
            // Buyer id, amount, trans_need_to_pay and service are added only when the easypay part
            // of the cached response is present.
            if (payResponse != null
                    && payResponse.pay != null
                    && payResponse.pay.easypay != null) {
                String buyerId = payResponse.pay.easypay.getBuyerUserId();
                if (!TextUtils.isEmpty(buyerId)) {
                    requestStr.append("&")
                            .append("buyer_user_id=").append(buyerId);
                }

                String totalAmount = payResponse.pay.easypay.getAmount();
                if (!TextUtils.isEmpty(totalAmount)) {
                    requestStr.append("&")
                            .append("total_amount=").append(totalAmount);
                }

                String transNoeedToPay = PayDataCache.getInstance().getInsideTransOrder();
                if (!TextUtils.isEmpty(transNoeedToPay)) {
                    requestStr.append("&")
                            .append("trans_need_to_pay=")
                            .append(transNoeedToPay);
                }

                String service = payResponse.pay.easypay.getService();
                if (!TextUtils.isEmpty(service)) {
                    requestStr.append("&")
                            .append("service=").append(service);
                }
            }

            // Transfer, balance charge and NFC charge all use the debit-only list and set no
            // bank_type; any other payment sends bank_type based on cardType.
            if (isZhuanZhang()) {
                bundle.putString("jump_url",
                        "https://pay.example/content/mywallet/h5/query_bank_list.html?debit_only=1");
            } else if (isBalanceCharge()) {
                bundle.putString("jump_url",
                        "https://pay.example/content/mywallet/h5/query_bank_list.html?debit_only=1");
            } else if (isNFCCharge()) {
                bundle.putString("jump_url",
                        "https://pay.example/content/mywallet/h5/query_bank_list.html?debit_only=1");
            } else {
                if (cardType == CardData.BondCard.CARD_TYPE_CREDIT) {
                    bundle.putString("bank_type",
                            "credit");
                } else {
                    bundle.putString("bank_type",
                            "debit");
                }
                bundle.putString("jump_url", "https://pay.example/content/mywallet/h5/query_bank_list.html");
            }

            bundle.putString("channel_discount_params",
                    requestStr.toString());

        } else {
            // Sources other than 0 send no discount parameters, only bank_type and the plain list
            // address.
            if (cardType == CardData.BondCard.CARD_TYPE_CREDIT) {
                bundle.putString("bank_type", "credit");
            } else {
                bundle.putString("bank_type", "debit");
            }
            bundle.putString(
                    "jump_url",
                    "https://pay.example/content/mywallet/h5/query_bank_list.html");
        }
        // The extra parameter always starts with request_type, may carry sp_no, and always ends
        // with source_flag=3. For example, request type 2 and sp "123" give
        // "request_type=2&sp_no=123&source_flag=3".
        StringBuilder extraBuilder = new StringBuilder();
        extraBuilder.append("request_type=").append(mBindReq.getCardRequestType());
        if(mPayReq != null) {
            String spno = mPayReq.mSpNO;
            if(!TextUtils.isEmpty(spno)) {
                extraBuilder.append("&")
                        .append("sp_no=")
                        .append(spno);
            }
        }
        extraBuilder.append("&")
                .append("source_flag=")
                .append("3");
        bundle.putString("extra_param", extraBuilder.toString());
        // Resets cardType after it has been used, so the next opening without a new card-info
        // lookup defaults to credit.
        cardType = CardData.BondCard.CARD_TYPE_CREDIT;
        intent.putExtras(bundle);
        startActivity(intent);

    }

    @Override
    protected boolean isFormValid() {

        // A disabled field means the read-only bound-card display, so the stored account_no is
        // used. If there is no bound card, mCardNoText keeps its earlier value. This method
        // returns true in every case, because checkFields does the length check that enables
        // mNext.
        if(!mCardNo.isEnabled())
        {
            if(mBindReq.mBondCard != null)
                mCardNoText = mBindReq.mBondCard.account_no;
        }
        else {
            mCardNoText = mCardNo.getRealText();
        }
        return true;
    }

    @Override
    protected void doNext() {

        // The event is logged before the validity check, so it is recorded even when the check
        // stops the request.
        PayStatisticsUtil.onEvent(this, "firstNext", "",cancelBindAndCallback());
        if (!checkBindVadility()) {
            return;
        }

        // The wait dialog is dismissed in handleResponse or handleFailure for the card-info bean.
        GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S2,
                ResUtils.getString(getActivity(), "ebpay_safe_handle"));

        if (cardInfoBean == null) {
            // first check which channel the card belongs to.
            cardInfoBean = (CardInfoBean) PayBeanFactory.getInstance().getBean(
                    getActivity(), PayBeanFactory.BEAN_ID_CARD_INFO,
                    "BindCardNoActivity");
        }

        cardInfoBean.setResponseCallback(this);

        // The number arguments depend on the source. Source 3 sends the typed and the stored
        // number. Sources 2 and 5 with a mobile password send an empty string and mCardNoText,
        // which is then account_no. Without a password they send the typed and stored numbers. Any
        // other source sends the typed number and an empty string. For sources 2 or 5 with no
        // password and no bound card, setCardNo is not called, so the reused bean keeps its
        // previous values.
        if (mBindReq.getmBindFrom() == 3 && mBindReq.mBondCard != null) {
            cardInfoBean
                    .setCardNo(mCardNoText, mBindReq.mBondCard.account_no);
        } else if (mBindReq.getmBindFrom() == 2
                || mBindReq.getmBindFrom() == 5) {
            if (PayDataCache.getInstance().hasMobilePwd()) {
                cardInfoBean.setCardNo("",
                        mCardNoText);
            } else if (mBindReq.mBondCard != null) {
                cardInfoBean.setCardNo(mCardNoText,
                        mBindReq.mBondCard.account_no);
            }
        } else {
            cardInfoBean.setCardNo(mCardNoText, "");
        }

        // Sources 0 and 2 take the service from the cached pay response; sources 1, 5 and 3 use
        // fixed service names.
        if(mBindReq.getmBindFrom() == 0
                || mBindReq.getmBindFrom() == 2) {
            DirectPayContentResponse payResponse = PayDataCache.getInstance().getPayResponse();
            cardInfoBean.setService(payResponse.pay.easypay.getService());
        }

        if (mBindReq.getmBindFrom() == 1) {
            cardInfoBean.setService("bind_card");
        }
        if (mBindReq.getmBindFrom() == 5) {
            cardInfoBean.setService("repair_card_info");
        }
        if (mBindReq.getmBindFrom() == 3) {
            // Source 3 turns off the bean's needCheck flag before it sends the "find_password"
            // service.
            cardInfoBean.needCheck = false;
            cardInfoBean.setService("find_password");
        }
        // Cleared so that dialog 33 cannot reuse a response from an earlier lookup if this request
        // fails.
        cardInfoResponse=null;
        PayStatisticsUtil.onEventStart(this, "getCardInfo", "");
        // Channel and sub-bank are cleared so values from a previous card do not carry over; a
        // later card-check response may set the channel again.
        mBindReq.setChannelNo("");
        mBindReq.setSubBankCode("");
        cardInfoBean.setRequestFlag("1");
        cardInfoBean.execBean();
    }

    @Override
    public void handleResponse(int responseCode, Object response, String msg) {
        super.handleResponse(responseCode, response, msg);

        // After dismissing the wait dialog, the end event logs "success|" plus the channel number,
        // or "success|0" when there is no channel_info.
        if (responseCode == PayBeanFactory.BEAN_ID_CARD_INFO) {
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S2);
            cardInfoResponse = (GetCardInfoResponse) response;
            PayStatisticsUtil.onEventEnd(this, "getCardInfo", "", "success"
            + (cardInfoResponse.channel_info != null ? "|" + cardInfoResponse.channel_info.channel_no : "|0"));
            errorCode = -1;
            mDialogMsg="";
            // When the algorithm check returns 100027, its code and message are stored and dialog
            // 33 is shown; the flow continues only if the user confirms. Any other result
            // continues straight into handleCardInfo.
            if(cardInfoResponse.algorithm_check_info!=null&&cardInfoResponse.algorithm_check_info.code==100027){
                errorCode=cardInfoResponse.algorithm_check_info.code;
                mDialogMsg=cardInfoResponse.algorithm_check_info.msg;
                GlobalUtils.safeShowDialog(this,33,"");
            }else {
                handleCardInfo(cardInfoResponse);
            }
        } else if (responseCode == PayBeanFactory.BEAN_ID_SCORE_TIP) {

            ScoreTipResponse scoreTipRes = (ScoreTipResponse) response;
            // The score tip text is replaced only when the server sent a non-empty tip.
            if (!TextUtils.isEmpty(scoreTipRes.score_tip)) {
                TextView scoreTipView = (TextView) findViewById(ResUtils
                        .id(this, "ebpay_score_tip"));
                scoreTipView.setText(scoreTipRes.score_tip);
            }

        } else if (responseCode == PayBeanFactory.BEAN_ID_CARD_CHECK) {

            PayStatisticsUtil.onEventEnd(getActivity(), "cardCheck", "", "success");
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S2);

            CheckCardInfoResponse res = (CheckCardInfoResponse) response;

            // 是否需要短验
            mBindReq.setmNeedSms(res.send_sms_by_bfb);

            if(!TextUtils.isEmpty(res.channel_no)) {
                mBindReq.setChannelNo(res.channel_no);
            }

            // 设置短验信息
            mBindReq.setRegEx(res.sms_pattern);
            mBindReq.setSmsLength(res.sms_length);
            mBindReq.setSmsType(res.sms_type);
            mBindReq.setSendSmsphone(res.send_sms_phone);

            startActivityWithBundle(getIntent().getExtras(),
                    BindSmsActivity.class);
        }
    }

    /**
     * Copies discount and bank data into the cached PayRequest under "key_pay_request" and into
     * mBindReq, then picks the next page or runs the card check directly.
     */
    private void handleCardInfo(GetCardInfoResponse dialog_msg) {
        PayRequest request = (PayRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("key_pay_request");

        // 渠道优惠
        if (request != null && dialog_msg.card_info != null) {
            // The discount ids are copied whenever card_info exists; the amount fields below are
            // copied only when they are non-empty.
            request.setmChannelDiscountIds(dialog_msg.card_info.activity_id);
        }

        // 渠道优惠后的金额
        if (request != null && dialog_msg.card_info != null && !TextUtils.isEmpty(dialog_msg.card_info.easypay_amount)) {
            request.setmChannelDiscountAmount(dialog_msg.card_info.easypay_amount);
        }

        // 银行编码
        if(dialog_msg.card_info != null && !TextUtils.isEmpty(dialog_msg.card_info.bank_no)) {
            mBindReq.mBankNo = dialog_msg.card_info.bank_no;
        }

        // 记录优惠前金额
        if (request != null && dialog_msg.card_info != null && !TextUtils.isEmpty(dialog_msg.card_info.amount_before_channel)) {
            request.mAmountBeforeChannel = dialog_msg.card_info.amount_before_channel;
        }

        // The bank info is stored first, because the branches below read it back through
        // getmBankInfo.
        mBindReq.setmBankInfo(dialog_msg);
        cardType = dialog_msg.card_info.card_type;
        mBindReq.setmBankCard(mCardNoText);

        // 继续跳转下一个页面
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        // A credit card with no card_item_required data goes to the full credit detail page.
        if (dialog_msg.card_info.card_type == CardData.BondCard.CARD_TYPE_CREDIT) {
            // 信用卡

            if (mBindReq.getmBankInfo() != null && mBindReq.getmBankInfo().channel_info != null && mBindReq.getmBankInfo().channel_info.card_item_required != null) {
                // If valid_code, valid_date, certificate_code, true_name and mobile are all "0",
                // no extra input is needed and the card check starts right away with the cached
                // name and id.
                if ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.valid_code)
                        && "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.valid_date)
                        && "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code)
                        && "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name)
                        && "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.mobile)) {
                    // The cached name and id are applied only when non-empty; see checkCardInfo.
                    checkCardInfo(PayDataCache.getInstance().getUserName(), PayDataCache.getInstance().getUserId());
                } else if ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.valid_code)
                        && "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.valid_date)
                        && "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.mobile)
                        && (mBindReq.getmBindFrom() == 0
                        || mBindReq.getmBindFrom() == 1)
                        && PayDataCache.getInstance().hasMobilePwd()
                        && (!TextUtils
                        .isEmpty(PayDataCache.getInstance().getUserName())
                        || "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name))
                        && (!TextUtils
                        .isEmpty(PayDataCache.getInstance().getUserId())
                        || "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code))) {
                    // This auto-check applies when CVV, expiry and mobile are not required, the
                    // source is 0 or 1, a mobile password exists, and name and id are each either
                    // cached or not required.
                    checkCardInfo(PayDataCache.getInstance().getUserName(), PayDataCache.getInstance().getUserId());
                } else if ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.valid_code)
                        && "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.valid_date)) {
                    // When only CVV and expiry are not required, the short credit page opens with
                    // is_bind_from_first. Any CVV and expiry from the bound card are copied into
                    // mBindReq first.
                    bundle.putBoolean("is_bind_from_first", true);
                    CardData.BondCard bondcard = mBindReq.getmBondCard();
                    if (bondcard != null) {
                        mBindReq.setmCvv(bondcard.verify_code);
                        mBindReq.setmValidDate(bondcard.valid_date);
                    }

                    startActivityWithBundle(bundle,
                            BindCardDetailCredit2Activity.class);
                } else {
                    // Any other combination of required items gets the full credit detail page.
                    startActivityWithBundle(bundle,
                            BindCardDetailCreditActivity.class);
                }
            } else {
                startActivityWithBundle(bundle,
                        BindCardDetailCreditActivity.class);
            }

        } else {
            // Debit flow, with the same rules minus CVV and expiry. As on the credit path,
            // missing channel_info or card_item_required goes to the detail page.
            if (mBindReq.getmBankInfo() == null || mBindReq.getmBankInfo().channel_info == null
                    || mBindReq.getmBankInfo().channel_info.card_item_required == null) {
                startActivityWithBundle(bundle, BindCardDetailActivity.class);
            } else if ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code)
                    && "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name)
                    && "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.mobile)) {
                // For debit cards, the direct check needs only certificate_code, true_name and
                // mobile to be "0", since CVV and expiry never apply.
                checkCardInfo(PayDataCache.getInstance().getUserName(), PayDataCache.getInstance().getUserId());
            } else if ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.mobile)
                    && (mBindReq.getmBindFrom() == 0
                    || mBindReq.getmBindFrom() == 1)
                    && PayDataCache.getInstance().hasMobilePwd()
                    && (!TextUtils
                    .isEmpty(PayDataCache.getInstance().getUserName())
                    || "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name))
                    && (!TextUtils
                    .isEmpty(PayDataCache.getInstance().getUserId())
                    || "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code))) { // 找回密码不自动提交
                // Uses the same conditions as the credit auto-check, minus CVV and expiry. Source
                // 3 is excluded by the source test.
                checkCardInfo(PayDataCache.getInstance().getUserName(),
                        PayDataCache.getInstance().getUserId());
            } else {
                startActivityWithBundle(bundle, BindCardDetailActivity.class);
            }
        }
    }

    /**
     * Shows the wait dialog, creates the check bean once and reuses it, and sends the card check
     * whose result goes to handleResponse or handleFailure.
     */
    private void checkCardInfo(String nameValue, String idCardNumber) {
        GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S2,
                ResUtils.getString(getActivity(), "ebpay_safe_handle"));

        if (checkCardInfoBean == null) {
            checkCardInfoBean = (CardCheckBean) PayBeanFactory.getInstance()
                    .getBean(getActivity(),
                            PayBeanFactory.BEAN_ID_CARD_CHECK,
                            "BindCardNoActivity");
        }

        checkCardInfoBean.setResponseCallback(this);

        // Name and id are written only when non-empty, so empty inputs leave whatever mBindReq
        // already holds.
        if (!TextUtils.isEmpty(nameValue)) {
            mBindReq.setmName(nameValue);
        }

        if (!TextUtils.isEmpty(idCardNumber)) {
            mBindReq.setmIdCard(idCardNumber);
        }

        // Starts the "timeSms" and "cardCheck" timers; "cardCheck" is ended in handleResponse or
        // handleFailure.
        PayStatisticsUtil.onEventStart(getActivity(), "timeSms", "");
        PayStatisticsUtil.onEventStart(getActivity(), "cardCheck", "");
        PayStatisticsUtil.onEvent(getActivity(), "getSmsCode", "");
        checkCardInfoBean.execBean();
    }

    @Override
    public void handleFailure(int requestCode, int errorCode, String msg) {
        super.handleFailure(requestCode, errorCode, msg);

        if (requestCode == PayBeanFactory.BEAN_ID_CARD_INFO) {
            PayStatisticsUtil.onEventEnd(this, "getCardInfo", "", "failure|0");
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S2);
            this.mDialogMsg = msg;
            // On a card-info failure, 100010 opens the channel list, 100040 and 100026 show the
            // prompt with the server message, 100028 shows dialog 33, and any other code shows the
            // close tip.
            if (errorCode == 100010) {
                initProtocolText();
            } else if (errorCode == 100040 ||
                    errorCode == 100026) {
                GlobalUtils.safeShowDialog(this,
                        DIALOG_PROMPT, "");
            }else if(errorCode == 100028){
                this.errorCode=errorCode;
                // The dialog text is the server message followed directly by the card number, so
                // "X" and "1234567890" give "X1234567890".
                mDialogMsg=msg+ mCardNoText;
                GlobalUtils.safeShowDialog(this,33,"");
            } else {
                GlobalUtils.safeShowDialog(this,
                        DIALOG_TIP_CLOSE, "");
            }
        } else if (requestCode == PayBeanFactory.BEAN_ID_CARD_CHECK) {
            // A failed card check only toasts the message and leaves the user on this screen.
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S2);
            GlobalUtils.toast(getActivity(), msg);
            PayStatisticsUtil.onEventEnd(getActivity(), "cardCheck", "", "failure");
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {

        // The message is set here each time a dialog is shown, so the latest mDialogMsg is
        // displayed.
        switch (id) {

            case DIALOG_PROMPT:
                // The negative button closes the prompt and opens the supported-cards page; the
                // positive button only closes it.
                PromptDialog promptDialog = (PromptDialog) dialog;
                promptDialog.setMessage(mDialogMsg);
                promptDialog.setCanceledOnTouchOutside(false);
                promptDialog
                        .setNegativeBtn(
                                ResUtils.string(getActivity(),
                                        "ebpay_choose_credit_tip2"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        GlobalUtils.safeDismissDialog(
                                                BindCardNoActivity.this,
                                                DIALOG_PROMPT);
                                        onTipCenterLeftClick();
                                    }
                                });
                promptDialog.setPositiveBtn(ResUtils.string(getActivity(),
                                "ebpay_confirm"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(
                                        BindCardNoActivity.this,
                                        DIALOG_PROMPT);
                            }
                        });
                break;

            case 33:
                // The negative button just closes the dialog so the user can edit the number; the
                // positive button continues according to errorCode.
                PromptDialog keepOrDelDialog = (PromptDialog) dialog;
                keepOrDelDialog.setMessage(mDialogMsg);
                keepOrDelDialog.setCanceledOnTouchOutside(false);
                keepOrDelDialog
                        .setNegativeBtn(
                                ResUtils.string(getActivity(),
                                        "ebpay_choose_modify_card"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        GlobalUtils.safeDismissDialog(
                                                BindCardNoActivity.this,
                                                33);
                                    }
                                });
                keepOrDelDialog.setPositiveBtn(ResUtils.string(getActivity(),
                                "ebpay_choose_confirm"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(
                                        BindCardNoActivity.this,
                                        33);
                                // Continues with whichever path raised the dialog: 100027 resumes
                                // handleCardInfo with the kept response, and 100028 opens the
                                // channel list.
                                if(errorCode==100027){
                                    handleCardInfo(cardInfoResponse);
                                }else if(errorCode==100028){
                                    initProtocolText();
                                }
                            }
                        });
                break;

            default:
                // Dialog ids not handled here are prepared by the base class.
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    private void initProtocolText() {
        // Does nothing when there is no bind request.
        if (mBindReq == null) {
            return;
        }

        mBindReq.setmBankCard(mCardNoText);
        // 拼装参数
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        // The current extras plus the card number go to the channel list; its result returns under
        // request code 40976 in onActivityResult.
        bundle.putString("mCardNoText", mCardNoText);

        Intent intent = new Intent(getActivity(), SignChannelListActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 40976);
    }

    @Override
    public void onBackPressed() {
        // Sources 1 and 5 report a bind failure to PayController and close the screen instead of
        // going back.
        if (mBindReq.getmBindFrom() == 1) {
            PayController.getInstance().bindFail("");
            this.finish();
            return;
        } else if (mBindReq.getmBindFrom() == 5) {
            PayController.getInstance().bindFail("");
            this.finish();
            return;
        }

        // A first bind asks through the exit dialog instead of going back.
        if(bindFirst) {
            getStatisticsParams();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void checkFields() {

        // The clear button shows only while the focused card field is enabled and not empty.
        mCardClear.setVisibility(View.GONE);
        View focusView = getWindow().getCurrentFocus();
        String text = mCardNo.getText().toString();
        if (focusView != null && focusView.getId() == mCardNo.getId()
                && mCardNo.isEnabled() && !TextUtils.isEmpty(text)) {
            mCardClear.setVisibility(View.VISIBLE);
        }

        boolean valid = true;
        // A hidden field leaves mNext enabled. Otherwise the spaces are removed and at least 10
        // characters are needed, so "1234 5678 90" becomes "1234567890" (10 characters) and
        // enables mNext.
        if (mCardNo.getVisibility() == View.VISIBLE) {
            String number = text.replace(" ", "").trim();
            if (TextUtils.isEmpty(number) || number.length() < 10) {
                valid = false;
            }
        }
        mNext.setEnabled(valid);
    }

    @Override
    protected void cancleRequest() {
        // Removes this screen's beans that are present from the bean manager.
        if (cardInfoBean != null) {
            BeanManager.getInstance().removeBean(cardInfoBean);
        }
        if (cardCheckBean != null) {
            BeanManager.getInstance().removeBean(cardCheckBean);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with extras shows the prompt, using the returned "errMsg" as its
        // message.
        if (requestCode == 40976 && resultCode == RESULT_OK && data != null
                && data.getExtras() != null) {
            mDialogMsg = data.getExtras().getString("errMsg");
            GlobalUtils.safeShowDialog(this, DIALOG_PROMPT, "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing starts here and ends in onPause, so the two calls stay paired.
        PayStatisticsUtil.onPageStart(this, "BindCardNoActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        PayStatisticsUtil.onPageEnd(this, "BindCardNoActivity");
    }

    /**
     * Builds the extra event data: the sp number, then the order number, with empty strings when
     * there is no pay request.
     */
    private ArrayList cancelBindAndCallback() {
        ArrayList lst = new ArrayList();
        lst.add(mPayReq != null ? mPayReq.mSpNO : "");
        lst.add(mPayReq != null ? mPayReq.mOrderNo : "");
        return lst;
    }

    @Override
    public void onDestroy() {
        // Removes every bean created under the "BindCardNoActivity" tag, the same tag used when
        // the beans above were obtained.
        BeanManager.getInstance().removeAllBeans("BindCardNoActivity");
        super.onDestroy();
    }

}
