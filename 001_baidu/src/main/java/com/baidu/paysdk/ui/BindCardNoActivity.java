/*
 * Runs the card-number step of a card-binding flow: the user types a card number, or the screen
 * shows an already bound card, and the next button asks a card-info bean (id 4) to look the card
 * up. initViews sets the header tip and card field from the bind source in mBindReq, and
 * checkFields enables next once ten or more digits are present. The bean result comes back through
 * handleResponse or handleFailure, which open a credit or debit detail screen via handCardInfo,
 * open a channel list, or show a prompt dialog that onPrepareDialog fills from mDialogMsg and
 * mErrorCode. mResult, mErrorCode, mDialogMsg and mCardNoText carry data from the async callbacks
 * to those dialog buttons.
 */
package com.baidu.paysdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.beans.GetCardInfoBean;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.ScoreTipBean;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.GetCardInfoResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.datamodel.ScoreTipResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

import java.util.HashMap;
import java.util.Map;

public class BindCardNoActivity extends BindBaseActivity {
    /**
     * Tag shared by every bean created here, so onDestroy can remove them all in one call.
     */
    private static final String BEAN_TAG = "BindCardNoActivity";

    /**
     * Created lazily by doNext or onAlgoTipCenterLeftClick and reused for later submissions;
     * cancleRequest removes it from BeanManager.
     */
    private GetCardInfoBean getCardInfoBean;
    /**
     * Last card-info response. doNext clears it before each request, and it is kept so the confirm
     * button of dialog 33 can replay handCardInfo on it.
     */
    private GetCardInfoResponse mResult;

    /**
     * Set to -1 on each card-info response, and to 100027 or 100028 just before dialog 33 is
     * shown; the dialog's confirm button chooses its action from this value.
     */
    private int mErrorCode;
    /**
     * Card type from the last handled response. 1 makes the bank-list page open as "credit" and
     * any other value as "debit"; it is reset to 1 after each opening of that page.
     */
    private int mInputCardType = 1;
    private LinearLayout mNoLoginArea;
    private Button mLoginBt;
    /**
     * When true, and the bind source is neither 1 nor 5, back shows the exit dialog instead of
     * closing the screen.
     */
    private boolean isFirst;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stastics("firstNext");
        // Shows the soft keyboard in every case except the one where initViews shows the no-login
        // area: request type "2", cashdesk type "0" and no bound cards.
        if(!("2".equals(PayDataCache.getInstance().getSpRequestType())
                && "0".equals(PayDataCache.getInstance().getCashdeskType())) ||
                PayDataCache.getInstance().hasBondCards()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // On first creation the flag comes from the launching intent; on recreation it is read
        // from the saved bundle under the key "isFrist".
        if (savedInstanceState == null) {
            isFirst = getIntent().getBooleanExtra("bind_is_first", false);
        } else {
            isFirst = savedInstanceState.getBoolean("isFrist", false);
        }
        // When checkBindVadility returns false, the method returns before any views are built or
        // any request is sent.
        if (!checkBindVadility()) {
            return;
        }
        initViews();
        // Run once here so the next button starts in the state that matches whatever text the
        // field already holds.
        checkFields();
        // fetch the score tip
        if (mBindReq.isRealPay()) {
            // Bean id 15 is tagged with BEAN_TAG; its reply arrives in handleResponse under beanId
            // 15 and fills the score tip text.
            ScoreTipBean bean = (ScoreTipBean) PayBeanFactory.getInstance().getBean(
                    getActivity(), 15, BEAN_TAG);
            bean.setResponseCallback(this);
            bean.execBean();
        }
    }

    /**
     * Shows the login area. After a successful login the current pay screens are closed and
     * payment restarts with the cached request parameters plus the login details. A failed login
     * does nothing.
     */
    private void initNLFidlds() {
        mNoLoginArea = (LinearLayout) findViewById(
                ResUtils.id(getActivity(), "nologin_area"));
        mNoLoginArea.setVisibility(View.VISIBLE);
        mLoginBt = (Button)
                findViewById(ResUtils.id(getActivity(), "login_btn"));
        mLoginBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaiduWallet.getInstance().login(new ILoginBackListener() {

                    @Override
                    public void onSuccess(int userType, String displayName) {
                        // The parameters are read before the next line clears the request cache,
                        // so the restarted payment reuses the same parameters.
                        String params = ((PayRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_pay_request")).mParams;
                        BeanRequestCache.getInstance().clearPaySdkRequestCache();
                        BaseActivity.exitEbpay();
                        Map<String, String> extraParams = new HashMap<>();
                        // userType is turned into text by concatenation, and displayName is passed
                        // under the key "tokenValue".
                        extraParams.put("userType", userType + "");
                        extraParams.put("tokenValue", displayName);
                        BaiduPay.getInstance().doPay(BindCardNoActivity.this, params, BaiduPay.getInstance().getPayBack(), extraParams);
                    }

                    @Override
                    public void onFail(int resultCode, String msg) {

                    }
                });
            }
        });
    }

    private void initViews() {
        addContentView(ResUtils.layout(getActivity(), "ebpay_layout_bind_card_no"));
        initViewFields();

        // For cashdesk type "0" the score tip view is hidden, so any later setText from bean 15
        // stays invisible.
        if ("0".equals(PayDataCache.getInstance().getCashdeskType())) {
            ((TextView) findViewById(ResUtils.id(this, "ebpay_score_tip"))).setVisibility(View.GONE);
        }

        if ("2".equals(PayDataCache.getInstance().getSpRequestType())
                && "0".equals(PayDataCache.getInstance().getCashdeskType())
                && !PayDataCache.getInstance().hasBondCards()) {
            initNLFidlds();
        }

        // Next starts disabled; the checkFields call in onCreate then sets it from the current
        // text.
        mNext.setEnabled(false);
        mCardClear.setVisibility(View.GONE);

        // The bind source picks the header text and card field. Sources 0 and 1 are plain card
        // entry, sources 2, 5 and 6 work on an already bound card, and source 3 uses the
        // find-password tip with a masked name.
        switch (mBindReq.getmBindFrom()) {
            case 0:
                if (mPayReq.isZhuanZhang()) {
                    setTipTopLeft((ResUtils.getString(getActivity(), "ebpay_add_debit_tip")));
                } else if (mPayReq.isBalanceCharge()) {
                    setTipTopLeft(ResUtils.getString(getActivity(), "ebpay_tip_balance_charge"));
                } else {
                    setTipTopLeft((ResUtils.getString(getActivity(), "ebpay_account_safe")));
                }
                setCardName();
                break;
            case 1:
                if (mBindReq.needSetPwd) {
                    initActionBar("ebpay_set_phone_paycode");
                    setTipTopLeft((ResUtils.getString(getActivity(), "ebpay_tobe_active_set_pwd_tips")));
                } else {
                    setTipTopLeft((ResUtils.getString(getActivity(), "ebpay_account_safe")));
                }
                setCardName();
                break;
            case 2:
            case 5:
            case 6:
                // Source 2 picks its tip by whether this is a transfer; sources 5 and 6 pick
                // theirs by needSetPwd.
                if (mBindReq.getmBindFrom() == 2) {
                    if (isZhuanZhang()) {
                        setTipTopLeft(ResUtils.getString(getActivity(), "ebpay_add_debit_tip"));
                    } else {
                        setTipTopLeft(ResUtils.getString(getActivity(), "ebpay_tip_compl"));
                    }
                } else {
                    if (mBindReq.needSetPwd) {
                        initActionBar("ebpay_set_phone_paycode");
                        setTipTopLeft((ResUtils.getString(getActivity(), "ebpay_tobe_active_set_pwd_tips")));
                    } else {
                        setTipTopLeft(ResUtils.getString(getActivity(), "ebpay_only_complete_top_left_tip"));
                    }

                }
                // Sources 2, 5 and 6 need a bound card. Without one the screen finishes, and
                // returning here also skips the cashdesk action-bar step after the switch.
                if (mBindReq.mBondCard == null) {
                    finish();
                    return;
                }
                String last4 = mBindReq.mBondCard.getLast4Num();
                // With a mobile password set, the field is disabled and shows unformatted text
                // with the bank name, debit (card_type 2) or credit, and the last four digits.
                // isFormValid then sends the card's stored account_no.
                if (PayDataCache.getInstance().hasMobilePwd()) {
                    mCardNo.setFormatEnable(false);
                    if (mBindReq.mBondCard.card_type == 2) {
                        mCardNo.setText(mBindReq.mBondCard.bank_name + " "
                                + ResUtils.getString(getActivity(), "wallet_base_mode_debit")
                                + " " + ResUtils.getString(getActivity(), "ebpay_last_nums")
                                + last4);
                    } else {
                        mCardNo.setText(mBindReq.mBondCard.bank_name
                                + " " + ResUtils.getString(getActivity(), "wallet_base_mode_credit")
                                + " " + ResUtils.getString(getActivity(), "ebpay_last_nums")
                                + last4);
                    }
                    mCardNo.setEnabled(false);
                } else {
                    // Without a mobile password the field stays editable, and its hint contains
                    // the bound card's last four digits.
                    mCardNo.setHint(String.format(
                            getString(ResUtils.string(getActivity(), "ebpay_hint_last4num")),
                            last4));
                }

                setCardName();
                setTipCenterLeft(null);
                break;

            case 3:
                setTipTopLeft((ResUtils.getString(getActivity(), "ebpay_tip_find_pwd")));
                setTipCenterLeft(null);
                if (mBindReq.mBondCard != null) {
                    last4 = mBindReq.mBondCard.getLast4Num();
                    mCardNo.setHint(String.format(
                            getString(ResUtils.string(getActivity(), "ebpay_hint_last4num")),
                            last4));
                }

                // Masks the name to "*" followed by its last character, so a three-character name
                // becomes "*" plus its third character. A null or empty name is passed on
                // unchanged.
                String name = PayDataCache.getInstance().getUserName();
                if (!TextUtils.isEmpty(name)) {
                    name = "*" + name.charAt(name.length() - 1);
                }
                setCardNameArea(name);
                break;
            default:
                break;

        }

        // Runs after the switch, so for cashdesk type "0" with no bound cards this title replaces
        // any action bar title set by cases 1, 5 or 6.
        if ("0".equals(PayDataCache.getInstance().getCashdeskType())
                && !PayDataCache.getInstance().hasBondCards()) {
            initActionBar("ebpay_bdwallet_lable");
        }
    }

    /**
     * Fills the card-name area with the formatted user name from PayDataCache.
     */
    private void setCardName() {
        String displayName = PayDataCache.getInstance().getFormatUserName();
        setCardNameArea(displayName);
    }

    private void confimExitClient() {
        GlobalUtils.safeShowDialog(this, 4, "");
    }

    /**
     * Opens a web page listing supported banks. For bind source 0 it also passes channel discount
     * parameters built from the current payment; every source passes extra_param with the request
     * type.
     */
    @Override
    protected void onTipCenterLeftClick() {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        Bundle extras = new Bundle();
        extras.putString("webview_title", "ebpay_supported_cards");
        if (mBindReq.getmBindFrom() == 0) {
            String sellerUserId = "";
            if (PayDataCache.getInstance().getPayResponse() != null
                    && PayDataCache.getInstance().getPayResponse().sp != null) {
                sellerUserId = PayDataCache.getInstance().getSellerUserId();
            }
            StringBuilder channelParameterBuilder;
            channelParameterBuilder = new StringBuilder();
            // Builds a query-style string, e.g. seller "s1" and buyer "b2" give
            // "seller_user_id=s1&buyer_user_id=b2"; amount, inside order and service are appended
            // the same way when non-empty.
            if (!TextUtils.isEmpty(sellerUserId)) {
                channelParameterBuilder.append("seller_user_id=" + sellerUserId);
            }
            //buyer_user_id
            DirectPayContentResponse payResponse = PayDataCache.getInstance().getPayResponse();
            if (payResponse != null && payResponse.pay != null && payResponse.pay.easypay != null) {

                String buyerUserId = payResponse.pay.easypay.getBuyerUserId();
                if (!TextUtils.isEmpty(buyerUserId)) {
                    channelParameterBuilder.append("&buyer_user_id=" + buyerUserId);
                }

                String totalAmount = payResponse.pay.easypay.getAmount();
                if (!TextUtils.isEmpty(totalAmount)) {
                    channelParameterBuilder.append("&total_amount=" + totalAmount);
                }

                String insideTransOrder = PayDataCache.getInstance().getInsideTransOrder();
                if (!TextUtils.isEmpty(insideTransOrder)) {
                    channelParameterBuilder.append("&trans_need_to_pay=" + insideTransOrder);
                }

                String service = payResponse.pay.easypay.getService();
                if (!TextUtils.isEmpty(service)) {
                    channelParameterBuilder.append("&service=" + service);
                }

            }
            // Transfers and balance charges open the debit-only list. Other payments pass
            // bank_type from mInputCardType with the full list.
            if (isZhuanZhang()) {
                extras.putString("jump_url", "https://www.wallet.example/content/mywallet/h5/query_bank_list.html?debit_only=1");
            } else if (isBalanceCharge()) {
                extras.putString("jump_url", "https://www.wallet.example/content/mywallet/h5/query_bank_list.html?debit_only=1");
            } else {
                if (mInputCardType == 1) {
                    extras.putString("bank_type", "credit");
                } else {
                    extras.putString("bank_type", "debit");
                }
                extras.putString("jump_url", "https://www.wallet.example/content/mywallet/h5/query_bank_list.html");
            }
            extras.putString("channel_discount_params", channelParameterBuilder.toString());
        } else {
            if (mInputCardType == 1) {
                extras.putString("bank_type", "credit");
            } else {
                extras.putString("bank_type", "debit");
            }
            extras.putString("jump_url", "https://www.wallet.example/content/mywallet/h5/query_bank_list.html");
        }

        //staticExtra
        StringBuilder staticExtra = new StringBuilder();
        // The result always starts with the request type and ends with source_flag=3, e.g.
        // "request_type=R&sp_no=S&source_flag=3", where the sp_no part appears only when mSpNO is
        // non-empty.
        staticExtra.append("request_type=" + mBindReq.getCardRequestType());
        if (mPayReq != null) {
            String mSpNO = mPayReq.mSpNO;
            if (!TextUtils.isEmpty(mSpNO)) {
                staticExtra.append("&" + "sp_no=" + mSpNO);
            }
        }
        staticExtra.append("&source_flag=3");
        extras.putString("extra_param", staticExtra.toString());
        // Reset so the next opening defaults to credit unless a newer card-info response changes
        // the type.
        mInputCardType = 1;
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Always returns true. Its real work is choosing mCardNoText: a disabled field, which shows a
     * bound card as text, uses that card's account_no, and an enabled field uses the digits typed.
     */
    @Override
    protected boolean isFormValid() {
        if (!mCardNo.isEnabled()) {
            if (mBindReq.mBondCard != null) {
                mCardNoText = mBindReq.mBondCard.account_no;
            }
        } else {
            mCardNoText = mCardNo.getRealText();
        }
        return true;
    }

    @Override
    protected void doNext() {
        if (!checkBindVadility()) {
            return;
        }
        // Progress dialog -2 stays up until handleResponse or handleFailure dismisses it for bean
        // 4.
        GlobalUtils.safeShowDialog(this, -2, ResUtils.getString(getActivity(), "ebpay_safe_handle"));

        if (getCardInfoBean == null) {
            getCardInfoBean = (GetCardInfoBean) PayBeanFactory.getInstance().getBean(
                    getActivity(), 4, BEAN_TAG);
        }
        // generate bankcard info
        getCardInfoBean.setResponseCallback(this);
        // Card-number pairs by source. Source 3 sends the typed number and the bound card's
        // number. Sources 2 and 5 with a mobile password send "" and mCardNoText, which is then
        // account_no; without one they send the typed and bound numbers. Sources 0, 1 and 6 send
        // the typed number and "".
        if ((mBindReq.getmBindFrom() == 3) && mBindReq.mBondCard != null) {
            getCardInfoBean.setCardNumbers(mCardNoText, mBindReq.mBondCard.account_no);
        } else if (mBindReq.getmBindFrom() == 2 || mBindReq.getmBindFrom() == 5) {
            if (PayDataCache.getInstance().hasMobilePwd()) {
                getCardInfoBean.setCardNumbers("", mCardNoText);
            } else if (mBindReq.mBondCard != null) {
                getCardInfoBean.setCardNumbers(mCardNoText, mBindReq.mBondCard.account_no);
            }
        } else {
            getCardInfoBean.setCardNumbers(mCardNoText, "");
        }

        // Request type by source: 0 and 2 use the service of the cached pay response, 1 is
        // bind_card, 5 is repair_card_info, and 3 is find_password with the card check turned off.
        // Source 6 sets none here.
        if (mBindReq.getmBindFrom() == 0 || mBindReq.getmBindFrom() == 2) {
            DirectPayContentResponse payResponse = PayDataCache.getInstance().getPayResponse();
            getCardInfoBean.setRequestType(payResponse.pay.easypay.getService());
        }

        if (mBindReq.getmBindFrom() == 1) {
            getCardInfoBean.setRequestType("bind_card");
        }
        if (mBindReq.getmBindFrom() == 5) {
            getCardInfoBean.setRequestType("repair_card_info");
        }
        if (mBindReq.getmBindFrom() == 3) {
            getCardInfoBean.shouldCheckCard=false;
            getCardInfoBean.setRequestType("find_password");
        }
        // Clears the previous result and the channel and sub-bank codes so values from an earlier
        // attempt are not carried into this request.
        mResult = null;
        mBindReq.setChannelNo("");
        mBindReq.setSubBankCode("");
        getCardInfoBean.execBean();
    }

    @Override
    public void handleResponse(int beanId, Object response, String msg) {
        super.handleResponse(beanId, response, msg);

        if (beanId == 4) {
            GlobalUtils.safeDismissDialog(this, -2);

            mResult = (GetCardInfoResponse) response;
            mErrorCode = -1;
            mDialogMsg = "";
            // Code 100027 holds the result behind dialog 33, and confirming it continues into
            // handCardInfo; any other response proceeds at once.
            if (mResult.algorithm_check_info != null && mResult.algorithm_check_info.code == 100027) {
                mErrorCode = mResult.algorithm_check_info.code;
                mDialogMsg = mResult.algorithm_check_info.msg;
                GlobalUtils.safeShowDialog(this, 33, "");
            } else {
                handCardInfo(mResult);
            }

            PayRequest payRequest = (PayRequest) BeanRequestCache.getInstance()
                    .getBeanRequestFromCache("key_pay_request");
            // Copies bank_no and amount_before_channel only when they are non-empty, so blank
            // fields keep the values already stored.
            if (mResult.card_info != null && !TextUtils.isEmpty((mResult.card_info.bank_no))) {
                mBindReq.mBankNo = mResult.card_info.bank_no;
            }

            if (mResult.card_info != null && !TextUtils.isEmpty(mResult.card_info.amount_before_channel)) {
                payRequest.mAmountBeforeChannel = mResult.card_info.amount_before_channel;
            }

        } else if (beanId == 15) {
            ScoreTipResponse vo = (ScoreTipResponse) response;
            // The tip view's text is replaced only when the response carries a non-empty tip.
            if (!TextUtils.isEmpty(vo.score_tip)) {
                ((TextView) findViewById(ResUtils.id(this, "ebpay_score_tip"))).setText(vo.score_tip);
            }
        }
    }

    /**
     * Writes discount data into the cached pay request, stores the response and card number in
     * mBindReq, and opens the next screen by card type. The bundle reuses the launching intent's
     * extras, so they pass through to the next screen.
     */
    private void handCardInfo(GetCardInfoResponse result) {
        PayRequest mPayRequest = (PayRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("key_pay_request");
        //标记新的活动ID
        if (mPayRequest != null && result.card_info != null) {
            mPayRequest.setmChannelDiscountIds(result.card_info.activity_id);
        }
        //标注新的支付金额
        if (mPayRequest != null && result.card_info != null && !TextUtils.isEmpty(result.card_info.easypay_amount)) {
            mPayRequest.setmChannelDiscountAmount(result.card_info.easypay_amount);
        }
        //保存卡信息
        mBindReq.setmBankInfo(result);
        mInputCardType = result.card_info.card_type;
        mBindReq.setmBankCard(mCardNoText);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // A credit card (type 1) whose channel marks both the validation code and the validity
        // date as NOT_NEED_FILL goes to the second credit screen, with the bound card's cvv and
        // date copied over. Other credit cards go to the regular credit screen, and any other type
        // goes to the debit screen.
        if (result.card_info.card_type == 1) {
            if (mBindReq.getmBankInfo() != null && mBindReq.getmBankInfo().channel_info != null
                    && mBindReq.getmBankInfo().channel_info.card_item_required != null
                    && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.valid_code)
                    && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.valid_date)) {
                bundle.putBoolean("is_bind_from_first", true);
                CardData.BondCard mBindCard = mBindReq.getmBondCard();
                if (mBindCard != null) {
                    mBindReq.setmCvv(mBindCard.verify_code);
                    mBindReq.setmValidDate(mBindCard.valid_date);
                }
                startActivityWithExtrasForBind(bundle, BindCardDetailCredit2Activity.class);
            } else {
                startActivityWithExtrasForBind(bundle, BindCardDetailCreditActivity.class);
            }
        } else {
            startActivityWithExtrasForBind(bundle, BindCardDetailActivity.class);
        }
    }

    @Override
    public void handleFailure(int beanId, int errCode, String errMsg) {
        super.handleFailure(beanId, errCode, errMsg);
        if (beanId == 4) {
            GlobalUtils.safeDismissDialog(this, -2);
            // The error text becomes the message of whichever prompt dialog is shown below.
            mDialogMsg = errMsg;

            // 100010 opens the channel list directly. 100040 and 100026 show dialog 3, which
            // offers the bank list. 100028 shows dialog 33 for confirmation. -8 shows dialog 11,
            // and anything else shows dialog 12.
            if (errCode == 100010) {
                jumpSignChannelList();
            } else if (errCode == 100040
                    || errCode == 100026) {
                GlobalUtils.safeShowDialog(this, 3, "");
            } else if (errCode == 100028) {
                mErrorCode = errCode;
                // Appends the card number to the error message, so the dialog text ends with the
                // digits that were submitted.
                mDialogMsg += mCardNoText;
                GlobalUtils.safeShowDialog(this, 33, "");
            } else if (errCode == -8) {
                GlobalUtils.safeShowDialog(this, 11, "");
            } else {
                GlobalUtils.safeShowDialog(this, 12, "");
            }
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // Dialog 3: the negative button opens the supported-bank page, and the positive button
            // only closes the dialog.
            case 3:
                PromptDialog chooseDialog = (PromptDialog) dialog;
                chooseDialog.setMessage(mDialogMsg);
                chooseDialog.setCanceledOnTouchOutside(false);
                chooseDialog.setNegativeBtn(
                        ResUtils.string(getActivity(), "ebpay_choose_credit_tip2"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(BindCardNoActivity.this,
                                        3);
                                onTipCenterLeftClick();
                            }
                        });
                chooseDialog.setPositiveBtn(ResUtils.string(getActivity(), "ebpay_confirm"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(
                                        BindCardNoActivity.this,
                                        3);
                            }
                        });
                break;

            // Dialog 33: the negative button closes it so the user can edit the card; the positive
            // button continues the flow interrupted by mErrorCode.
            case 33:
                PromptDialog mConfirmAlogDialog = (PromptDialog) dialog;
                mConfirmAlogDialog.setMessage(mDialogMsg);
                mConfirmAlogDialog.setCanceledOnTouchOutside(false);
                mConfirmAlogDialog.setNegativeBtn(
                        ResUtils.string(getActivity(), "ebpay_choose_modify_card"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(
                                        BindCardNoActivity.this,
                                        33);
                            }
                        });
                mConfirmAlogDialog.setPositiveBtn(
                        ResUtils.string(getActivity(), "ebpay_choose_confirm"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(
                                        BindCardNoActivity.this,
                                        33);
                                // Only 100027 and 100028 lead anywhere; any other stored code just
                                // closes the dialog.
                                if (mErrorCode == 100027) {
                                    handCardInfo(mResult);
                                } else if (mErrorCode == 100028) {
                                    jumpSignChannelList();
                                }
                            }
                        });
                break;

            // Any other dialog id is prepared by the parent class.
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    /**
     * Stores the card number and opens the channel list with the launching extras plus
     * "mCardNoText". Request code 40976 is the one onActivityResult checks.
     */
    private void jumpSignChannelList() {
        if (mBindReq == null) {
            return;
        }
        mBindReq.setmBankCard(mCardNoText);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("mCardNoText", mCardNoText);
        Intent intent = new Intent(getActivity(), SignChannelListActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 40976);
    }

    /**
     * Resends bean 4 with only the sub-bank code reset, so the card numbers and request type set
     * by the last doNext are reused.
     */
    private void onAlgoTipCenterLeftClick() {
        GlobalUtils.safeShowDialog(this, -2, ResUtils.getString(getActivity(), "ebpay_safe_handle"));

        if (getCardInfoBean == null) {
            getCardInfoBean = (GetCardInfoBean) PayBeanFactory.getInstance().getBean(
                    getActivity(), 4, BEAN_TAG);
        }
        getCardInfoBean.setResponseCallback(this);
        mBindReq.setSubBankCode("");
        getCardInfoBean.execBean();
    }

    @Override
    public void onBackPressed() {
        // Sources 1 and 5 report a bind failure with an empty message and close. Other sources
        // show the exit confirmation on the first bind screen, and otherwise go back normally.
        if (mBindReq.getmBindFrom() == 1) {
            PayController.getInstance().bindFail("");
            finish();
        } else if (mBindReq.getmBindFrom() == 5) {
            PayController.getInstance().bindFail("");
            finish();
        } else {
            if (isFirst) {
                confimExitClient();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void checkFields() {
        boolean enable = true;
        mCardClear.setVisibility(View.GONE);

        View view = this.getWindow().getCurrentFocus();
        String s = mCardNo.getText().toString();
        // The clear button shows only while the card field has focus, is enabled and holds text.
        if (view != null && view.getId() == this.mCardNo.getId() && mCardNo.isEnabled() && !TextUtils.isEmpty(s)) {
            mCardClear.setVisibility(View.VISIBLE);
        }

        // 卡号有显示才会验证
        if (mCardNo.getVisibility() == View.VISIBLE) {
            String strNum = s.replace(" ", "").trim();
            enable = !TextUtils.isEmpty(strNum) && strNum.length() >= 10;
        }

        mNext.setEnabled(enable);
    }

    @Override
    protected void cancleRequest() {
        // Removes only the card-info bean; the score tip bean is left to onDestroy.
        if (getCardInfoBean != null) {
            BeanManager.getInstance().removeBean(getCardInfoBean);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from the channel list with extras shows its "errMsg" in dialog 3.
        if (requestCode == 40976 && resultCode == Activity.RESULT_OK && data != null
                && data.getExtras() != null) {
            mDialogMsg = data.getExtras().getString("errMsg");
            GlobalUtils.safeShowDialog(this, 3, "");
        }
    }

    @Override
    public void onDestroy() {
        // Removes every bean tagged with BEAN_TAG, including the score tip bean, before the parent
        // class tears down.
        BeanManager.getInstance().removeAllBeans(BEAN_TAG);
        super.onDestroy();
    }
}
