/*
 * Drives the SMS-code step of a password payment. On creation it gathers the password, bond-pay
 * and pay requests and asks for a code through a card-check bean; once the user enters a valid
 * code it submits the payment through an SMS-pay bean. Both beans report back to handleResponse,
 * handleFailure and onBeanExecFailureWithErrContent, which show the masked phone tip, configure
 * the code field from the card-check reply and stop the resend countdown on errors. The
 * firstRequest flag, the countdown timer and the SMS observer are state shared between sending,
 * replies and teardown.
 */
package com.baidu.paysdk.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.paysdk.PayCallBackManager;
import com.baidu.paysdk.beans.CardCheckBean;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.SmsPayBean;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.BondPayRequest;
import com.baidu.paysdk.datamodel.CardInfoUpdateContent;
import com.baidu.paysdk.datamodel.CheckCardInfoResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.datamodel.PwdRequest;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.base.widget.SafeKeyBoardEditText;
import com.baidu.wallet.base.widget.SafeScrollView;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.support.SmsContent;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Implements OnClickListener so one onClick handles the pay area, the resend link and the
 * bottom-right tip.
 */
public class PwdPaySmsActivity extends PayBaseActivity implements OnClickListener {
    private TextView titleText;
    private Button nextButton;
    private TextView tipTopLeft;
    private SafeKeyBoardEditText smsCodeInput;
    private TextView getVcodeButton;
    /**
     * True until the first card-check reply or failure arrives. Only the first send shows a wait
     * dialog, and only the first successful reply configures the code field.
     */
    private boolean firstRequest = true;
    private int smsCodeLength = 3;
    private PwdRequest pwdRequest;
    private BondPayRequest bondPayRequest;
    private PayRequest payRequest;
    private CardData.BondCard bondCard;
    private ImageButton closeButton;
    private CardCheckBean cardCheckBean;
    private SmsPayBean smsPayBean;
    /**
     * Created lazily by registerSmsObserver once a non-empty pattern arrives; null means no
     * observer is registered, which onDestroy relies on.
     */
    private SmsContent smsContent;
    /**
     * Replaced on each send and cancelled by stopCountDown and onDestroy.
     */
    private CountDownTimer countDownTimer; //重新发送的倒计时
    private LinearLayout payLayout;
    private ScrollView scrollView;
    private SafeScrollView safeScrollView;
    /**
     * Chooses between two tip texts when the masked phone number is shown.
     */
    private boolean payBySmsCode;
    private View smsLayout;

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setFlagPaySdk();
        isOneKeyPay = true;
        // A non-null Bundle means the activity is being recreated, so the requests come from the
        // keys written in onSaveInstanceState. The instanceof checks leave a field null if a value
        // is missing or of another type.
        if (arg0 != null) {
            pwdRequest = (PwdRequest) arg0.getSerializable("mPwdRequest");
            Serializable bondRequest = arg0.getSerializable("mBondRequest");
            if (bondRequest != null && bondRequest instanceof BondPayRequest) {
                bondPayRequest = (BondPayRequest) bondRequest;
            }
            Serializable mPayRequest = arg0.getSerializable("mPayRequest");
            if (mPayRequest != null && mPayRequest instanceof PayRequest) {
                payRequest = (PayRequest) mPayRequest;
            }
            Serializable payBySms = arg0.getSerializable("payBySmsCode");
            if (payBySms != null && payBySms instanceof Boolean) {
                payBySmsCode = (Boolean) payBySms;
            }
        } else {
            // On a fresh start the requests come from BeanRequestCache under fixed keys, and the
            // flag comes from the launching Intent, defaulting to false.
            pwdRequest = (PwdRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_pwd_request");
            bondPayRequest = (BondPayRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("request_id_bond_pay");
            payRequest = (PayRequest) BeanRequestCache.getInstance().
                    getBeanRequestFromCache("key_pay_request");
            payBySmsCode = getIntent().getBooleanExtra("pay_by_smscode", false);
        }
        firstRequest = true;
        // All three requests are used later (bondCard, spNO, the SMS code). If any is missing, the
        // client is told of a cancel and no layout is set up.
        if (bondPayRequest == null || payRequest == null || pwdRequest == null) {
            PayCallBackManager.callBackClientCancel();
            return;
        }
        // Whichever source supplied them, each request is stored in the cache under its own
        // request ID.
        BeanRequestCache.getInstance().addBeanRequestToCache(bondPayRequest.getRequestId(), bondPayRequest);
        BeanRequestCache.getInstance().addBeanRequestToCache(payRequest.getRequestId(), payRequest);
        BeanRequestCache.getInstance().addBeanRequestToCache(pwdRequest.getRequestId(), pwdRequest);
        bondCard = bondPayRequest.mBondCard;
        setContentView(ResUtils.layout(getActivity(), "ebpay_layout_abc_sms"));
        scrollView = (ScrollView) findViewById(ResUtils.id(getActivity(), "scrollview"));
        // Stays hidden until the first bean reply or failure; handleResponse, handleFailure and
        // onBeanExecFailureWithErrContent each make it visible.
        scrollView.setVisibility(View.GONE);
        smsLayout = findViewById(ResUtils.id(getActivity(), "ebpay_paysms_layout"));
        smsLayout.setVisibility(View.VISIBLE);
        nextButton = (Button) findViewById(ResUtils.id(getActivity(), "next_btn"));
        payLayout = (LinearLayout) findViewById(ResUtils.id(getActivity(), "layout_pay"));
        payLayout.setVisibility(View.VISIBLE);
        // Clicks on the pay area, not on nextButton, reach submitPayment through onClick. The area
        // starts disabled until a valid code is typed.
        payLayout.setOnClickListener(this);
        updatePayButtonState(false);
        smsCodeInput = (SafeKeyBoardEditText) findViewById(ResUtils.id(getActivity(), "ebpay_message_vcode_id"));
        titleText = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_title_text"));
        titleText.setText(ResUtils.string(getActivity(), "ebpay_input_sms_vcode"));
        closeButton = (ImageButton) findViewById(ResUtils.id(getActivity(), "btn_close"));
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalUtils.hideKeyboard(PwdPaySmsActivity.this.getActivity());
                PwdPaySmsActivity.this.onBackPressed();
            }
        });
        smsCodeInput.addTextChangedListener(new TextWatcher() {
            // Per-watcher flag, so the input statistics event fires on the first edit only.
            private boolean inputClicked = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!inputClicked) {
                    PayStatisticsUtil.onEvent(PwdPaySmsActivity.this, "clickInputVcode",
                            "", getPayStatisticsInfo());
                    inputClicked = true;
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit, so deleting characters can disable the pay area
                // again.
                updatePayButtonState(CheckUtils.isVodeAvailable(s.toString()));
            }
        });
        tipTopLeft = (TextView) findViewById(ResUtils.id(getActivity(), "tip_top_left"));
        getVcodeButton = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_get_vcode_id"));
        getVcodeButton.setOnClickListener(this);
        findViewById(ResUtils.id(getActivity(), "tip_bottom_right")).setOnClickListener(this);
        // The same scrollview ID is looked up again, this time as a SafeScrollView, for the
        // keyboard parameters.
        safeScrollView = (SafeScrollView) findViewById(ResUtils.id(getActivity(), "scrollview"));
        smsCodeInput.initSafeKeyBoardParams(safeScrollView, safeScrollView, nextButton, false);
        // The safe keyboard stays off until a card-check reply with sms type 0 switches it on.
        smsCodeInput.setUseSafeKeyBoard(false);
        // Sends the first code request at once; firstRequest is still true, so a wait dialog is
        // shown.
        sendSmsCode();
    }

    /**
     * Enables only payLayout; nextButton just gets the matching logo and text color.
     */
    private void updatePayButtonState(boolean valid) {
        payLayout.setEnabled(valid);
        if (valid) {
            nextButton.setCompoundDrawablesWithIntrinsicBounds(
                    ResUtils.drawable(getActivity(), "wallet_base_pwdpay_logo_normal"),
                    0, 0, 0);
            nextButton.setTextColor(ResUtils.getColor(getActivity(), "ebpay_white"));
        } else {
            nextButton.setCompoundDrawablesWithIntrinsicBounds(
                    ResUtils.drawable(getActivity(), "wallet_base_pwdpay_logo_disable"),
                    0, 0, 0);
            nextButton.setTextColor(ResUtils.getColor(getActivity(), "ebpay_gray_disable"));
        }
    }

    private void registerSmsObserver(String sms_pattern) {
        if (null == smsContent) {
            if (!TextUtils.isEmpty(sms_pattern)) {
                smsContent = new SmsContent(getActivity(), new Handler(), smsCodeInput, sms_pattern);
                getContentResolver().
                        registerContentObserver(Uri.parse("content://sms/"), true, smsContent);
            }
        } else if (!TextUtils.isEmpty(sms_pattern)) {
            smsContent.updateRegEx(sms_pattern);
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // The generic prompt shows mDialogMsg with a single button.
            case DIALOG_PROMPT:
                PromptDialog cancelDialog = (PromptDialog) dialog;
                cancelDialog.setMessage(mDialogMsg);
                cancelDialog.hideNegativeButton();
                break;
            case 35:  //卡信息错误提示框
                // Shows the message stored by onBeanExecFailureWithErrContent. Its only button
                // dismisses the dialog and makes smsLayout visible again, undoing the INVISIBLE
                // set when the dialog was shown.
                PromptDialog fatalErrorTipDiaog = (PromptDialog) dialog;
                fatalErrorTipDiaog.setMessage(mDialogMsg);
                fatalErrorTipDiaog.setNegativeBtn(ResUtils.getString(this, "ebpay_confirm"),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(PwdPaySmsActivity.this,
                                        35);
                                if (smsLayout != null) {
                                    smsLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                fatalErrorTipDiaog.hidePositiveButton();
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    /**
     * Negative action of update-tip dialog 34: it dismisses the dialog and finishes with cardBind
     * true, so PwdPayActivity receives PWD_PAY_RESULT_NEED_SELECT_CARD.
     */
    @Override
    protected TipDialogAction getNegBtnFuncOfUpdateTipDlg() {
        return new TipDialogAction() {

            @Override
            public void execute() {
                GlobalUtils.safeDismissDialog(PwdPaySmsActivity.this,
                        34);
                finishWithResult(true);
            }
        };
    }

    /**
     * Positive action: builds a BindFastRequest with mBindFrom 2 and the current bond card, then
     * stores it in the cache under its request ID. It neither dismisses the dialog nor finishes.
     */
    @Override
    protected TipDialogAction getPosBtnFuncOfUpdateTipDlg() {
        return new TipDialogAction() {

            @Override
            public void execute() {
                BindFastRequest bindFastRequest = new BindFastRequest();
                bindFastRequest.mBindFrom = 2;
                bindFastRequest.mBondCard = bondPayRequest.mBondCard;
                BeanRequestCache.getInstance().addBeanRequestToCache(bindFastRequest.getRequestId(),
                        bindFastRequest);
            }
        };
    }

    /**
     * Runs when the enabled pay area is clicked; the code is checked again here before anything is
     * sent.
     */
    private void submitPayment() {
        if (!CheckUtils.isVodeAvailable(smsCodeInput.getText().toString())) {
            GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "ebpay_error_cer"));
            smsCodeInput.requestFocus();
            return;
        }
        String spno;
        if (payRequest != null) {
            spno = payRequest.mSpNO;
        } else {
            spno = "";
        }
        PayStatisticsUtil.onEvent(getActivity(), "onekeyClickpay", "", getPayStatisticsInfo());
        PayStatisticsUtil.onEventStart(getActivity(), "timePay", "");
        // handleFailure dismisses this dialog on an SMS-pay failure; successful pay replies fall
        // through to super.handleResponse.
        GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0, ResUtils.getString(this, "ebpay_paying"));
        // The code travels in the shared bondPayRequest object rather than as a bean argument.
        bondPayRequest.mSmsCode = smsCodeInput.getText().toString();
        // Created once and reused on retries; its tag matches the one removed in onDestroy.
        if (smsPayBean == null) {
            smsPayBean = (SmsPayBean) PayBeanFactory.getInstance().getBean(this,
                    PayBeanFactory.BEAN_ID_SMS_PAY, "PwdPaySmsActivity");
        }
        smsPayBean.setResponseCallback(this);
        smsPayBean.setPayBySms(true);
        smsPayBean.execBean();
    }

    /**
     * Each call restarts the countdown and runs the card-check bean again. The card-check reply is
     * what this screen treats as the code having been sent.
     */
    private void sendSmsCode() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // 120 * 500 ms is 60000 ms, ticking every 1000 ms. With 42500 ms left the label shows 42,
        // because the integer division truncates.
        countDownTimer = new CountDownTimer(120 * 500, 1000) {
            public void onTick(long millisUntilFinished) {
                getVcodeButton.setEnabled(false);
                getVcodeButton.setText(String.format(ResUtils.getString(getActivity(),
                                "ebpay_resend"),
                        (int) (millisUntilFinished / 1000)));
            }

            public void onFinish() {
                getVcodeButton.setText(ResUtils.
                        getString(getActivity(), "ebpay_get_sms_code"));
                getVcodeButton.setEnabled(true);
                getVcodeButton.setClickable(true);

            }
        };
        countDownTimer.start();
        // Disabled and made unclickable right away, before the first tick, so it cannot be pressed
        // twice.
        getVcodeButton.setEnabled(false);
        if (firstRequest) {
            GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0, "");
        }
        getVcodeButton.setClickable(false);
        // Created lazily and reused; initRequest runs before every execution.
        if (cardCheckBean == null) {
            cardCheckBean = (CardCheckBean) PayBeanFactory.getInstance().getBean(this,
                    PayBeanFactory.BEAN_ID_CARD_CHECK, "PwdPaySmsActivity");
        }
        PayStatisticsUtil.onEventStart(getActivity(), "cardCheck", "");
        cardCheckBean.initRequest();
        cardCheckBean.setResponseCallback(this);
        cardCheckBean.execBean();
    }

    /**
     * Called on errors so the user can ask for a new code at once. It cancels the timer and
     * restores the link's text, enabled state and clickability.
     */
    @Override
    protected void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        getVcodeButton.setText(ResUtils.getString(getActivity(), "ebpay_get_sms_code"));
        getVcodeButton.setEnabled(true);
        getVcodeButton.setClickable(true);
    }

    /**
     * payLayout and getVcodeButton are matched by reference; the tip view is matched by resource
     * ID because no field holds it.
     */
    @Override
    public void onClick(View v) {
        if (v == payLayout) {
            submitPayment();
        } else if (v == getVcodeButton) {
            sendSmsCode();
        } else if (v.getId() == ResUtils.id(getActivity(), "tip_bottom_right")) {
            GlobalUtils.safeShowDialog(this, DIALOG_ITP_SMS, "");
        }
    }

    /**
     * Handles card-check replies here and passes every other bean ID, including the SMS-pay reply,
     * to the base class.
     */
    @Override
    public void handleResponse(int id, Object bean, String tag) {
        scrollView.setVisibility(View.VISIBLE);
        if (id == PayBeanFactory.BEAN_ID_CARD_CHECK) {
            PayStatisticsUtil.onEventEnd(getActivity(), "cardCheck", "", "success");
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            String mobile = "";
            // Masks characters 4 to 7 when the number is longer than 7 characters: 13812345678
            // becomes 138****5678. A shorter or null number leaves mobile empty and uses the
            // generic sent text.
            if (bondCard.mobile != null && bondCard.mobile.length() > 7) {
                mobile = bondCard.mobile.substring(0, 3) + "****" + bondCard.mobile.substring(7);
                if (payBySmsCode) {
                    tipTopLeft.setText(String.format(ResUtils.getString(getActivity(),
                            "ebpay_pay_by_sms_code_tip"), mobile));
                } else {
                    tipTopLeft.setText(String.format(ResUtils.
                            getString(getActivity(), "ebpay_valid_code_sent"),
                            mobile));
                }
            } else {
                tipTopLeft.setText(String.format(ResUtils.getString(getActivity(), "ebpay_sms_sent"),
                        mobile));
            }
            CheckCardInfoResponse response = null;
            // The channel number and SMS pattern are taken only from a CheckCardInfoResponse.
            // Otherwise response stays null and the defaults below apply.
            if (bean != null && (bean instanceof CheckCardInfoResponse)) {
                response = (CheckCardInfoResponse) bean;
                bondPayRequest.mChannelNo = response.channel_no;
                registerSmsObserver(response.sms_pattern);
            }
            // The input type and length are configured once; the reply to a resend skips this
            // block.
            if (firstRequest) {
                firstRequest = false;
                if (smsCodeInput != null) {
                    // Defaults are type 1 (system keyboard) and length 10. A value that fails to
                    // parse keeps its default and logs a statistics event.
                    int smsType = 1;
                    int smsLength = 10;
                    if (response != null && !TextUtils.isEmpty(response.sms_type)) {
                        try {
                            smsType = Integer.parseInt(response.sms_type);
                        } catch (Exception e) {
                            PayStatisticsUtil.onEvent(this,
                                    "smsStyleNull", "");
                        }
                    }
                    if (response != null && !TextUtils.isEmpty(response.sms_length)) {
                        try {
                            smsLength = Integer.parseInt(response.sms_length);
                        } catch (Exception e) {
                            PayStatisticsUtil.onEvent(this,
                                    "smsLengthNull", "");
                        }
                    }
                    if (smsType == 0) {  //数字键编辑框
                        smsCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // Type 0 hides the system keyboard and enables the safe keyboard; any
                        // other value, such as 1, shows the system keyboard.
                        this.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        smsCodeInput.setUseSafeKeyBoard(true);
                        smsCodeInput.initSafeKeyBoardParams(safeScrollView,
                                safeScrollView, nextButton, true);
                    } else {   //系统键盘编辑框
                        this.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        smsCodeInput.initSafeKeyBoardParams(safeScrollView,
                                safeScrollView, nextButton, true);
                    }
                    InputFilter[] filters = new InputFilter[1];

                    // Caps the code at smsLength characters, for example 6 when sms_length is "6".
                    filters[0] = new InputFilter.LengthFilter(smsLength);
                    smsCodeLength = smsLength;
                    smsCodeInput.setFilters(filters);
                }
            }
        } else {
            super.handleResponse(id, bean, tag);
        }
    }

    /**
     * Handles card-check and SMS-pay failures here. Both dismiss the wait dialog, toast the
     * message and stop the countdown so a new code can be requested.
     */
    @Override
    public void handleFailure(int errType, int errorNo, String message) {
        scrollView.setVisibility(View.VISIBLE);
        // Clears the typed code on every failure, including those passed to the base class.
        smsCodeInput.setText("");
        if (errType == PayBeanFactory.BEAN_ID_CARD_CHECK) {
            PayStatisticsUtil.onEventEnd(getActivity(), "cardCheck", "", "failure");
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            // A failed first request still clears the flag, so a later successful resend will not
            // configure the input type and length.
            if (firstRequest) {
                firstRequest = false;
            }
            GlobalUtils.toast(this, message);
            stopCountDown();
        } else if (errType == PayBeanFactory.BEAN_ID_SMS_PAY) {
            stopCountDown();
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            GlobalUtils.toast(getActivity(), message);
            PayStatisticsUtil.onEvent(getActivity(), "onekeyPayAcceptFail", "",
                    String.valueOf(errorNo));
        } else {
            super.handleFailure(errType, errorNo, message);
        }
    }

    /**
     * For the four listed error numbers the wait dialog is dismissed and the countdown stopped.
     * Dialog 35 appears only when the bean is a CardInfoUpdateContent and errorMsg is not empty.
     * Other numbers go to the base class.
     */
    @Override
    protected void onBeanExecFailureWithErrContent(int id, int errorNo, String errorMsg, Object bean) {
        scrollView.setVisibility(View.VISIBLE);
        if (errorNo == 80320
                || errorNo == 80321
                || errorNo == 80326
                || errorNo == 80327) {
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            if (bean instanceof CardInfoUpdateContent) {
                mCardInfoUpdateContent = (CardInfoUpdateContent) bean;
                if (!TextUtils.isEmpty(errorMsg)) {
                    mDialogMsg = errorMsg;
                    GlobalUtils.safeShowDialog(this, 35, "");
                    if (smsLayout != null) {
                        // INVISIBLE keeps the layout's space while dialog 35 is shown; the
                        // dialog's button restores it.
                        smsLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
            stopCountDown();
        } else {
            super.onBeanExecFailureWithErrContent(id, errorNo, errorMsg, bean);
        }
    }

    /**
     * Only dialog 35 is created here, as a PromptDialog; onPrepareDialog fills in its message and
     * button.
     */
    @Override
    public Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 35:
                return new PromptDialog(getActivity());
        }
        return super.onCreateDialog(dialogId);
    }


    @Override
    public void onSaveInstanceState(Bundle arg0) {
        // The password, bond and pay requests and the pay-by-sms flag are saved here. onCreate
        // reads them back under the same keys.
        arg0.putSerializable("mPwdRequest", pwdRequest);
        arg0.putSerializable("mBondRequest", bondPayRequest);
        arg0.putSerializable("mPayRequest", payRequest);
        // The boolean is autoboxed to a Serializable Boolean, which is why onCreate reads it with
        // getSerializable.
        arg0.putSerializable("payBySmsCode", payBySmsCode);
        super.onSaveInstanceState(arg0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing for statistics starts here and ends in onPause under the same page name.
        PayStatisticsUtil.onPageStart(this, "PwdPaySmsActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        PayStatisticsUtil.onPageEnd(this, "PwdPaySmsActivity");
    }

    /**
     * Returns [spNO, orderNo], with empty strings when payRequest is null, as the extra data for
     * statistics events.
     */
    private ArrayList getPayStatisticsInfo() {
        ArrayList extraInfo = new ArrayList();
        extraInfo.add((payRequest != null) ? payRequest.mSpNO : "");
        extraInfo.add((payRequest != null) ? payRequest.mOrderNo : "");
        return extraInfo;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the beans created with the "PwdPaySmsActivity" tag, which both beans here use.
        BeanManager.getInstance().removeAllBeans("PwdPaySmsActivity");
        // smsContent is null when no pattern ever arrived, in which case nothing was registered.
        if (smsContent != null) {
            getContentResolver().unregisterContentObserver(smsContent);
        }
        // Cancelling stops later ticks from touching getVcodeButton after teardown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Back presses and the close button both end through finishWithResult(false), which gives
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }

    /**
     * The result Intent names PwdPayActivity. cardBind true yields PWD_PAY_RESULT_NEED_SELECT_CARD
     * and false yields RESULT_CANCELED. The activity then closes through the base class's
     * onBackPressedWithoutAnim, not through onBackPressed.
     */
    private void finishWithResult(boolean cardBind) {
        Intent intent = new Intent();
        intent.setClass(this, PwdPayActivity.class);
        if (cardBind) {
            setResult(PwdPayActivity.PWD_PAY_RESULT_NEED_SELECT_CARD, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        super.onBackPressedWithoutAnim();
    }

}
