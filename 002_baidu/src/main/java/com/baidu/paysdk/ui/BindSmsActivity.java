/*
 * Drives the SMS verification-code step shared by the card-bind, payment, card-completion and
 * forgot-password flows, chosen by bindRequest.mBindFrom. onCreate loads a BindFastRequest and a
 * PayRequest, from the request cache on first start or from the saved bundle after recreation, and
 * re-registers them in that cache; if they are not valid it calls back a client cancel. It then
 * masks the phone number, sets up the code input and starts a 60-second resend countdown. The next
 * button copies the typed code into the bind request, then sends a pay, bind or complete-card
 * bean, or goes through SMS verification and the password controller. Each bean reports back
 * through handleResponse or handleFailure, keyed by bean id, and all beans are created under the
 * tag "BindSmsActivity", which onDestroy uses to remove them.
 */
package com.baidu.paysdk.ui;

import android.app.Dialog;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.paysdk.PayCallBackManager;
import com.baidu.paysdk.beans.BindCardBean;
import com.baidu.paysdk.beans.CardCheckBean;
import com.baidu.paysdk.beans.CompleteCardBean;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.SmsPayBean;
import com.baidu.paysdk.beans.SmsVerifyBean;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.CheckCardInfoResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.controllers.PayController;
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
 * SMS OTP (Short Message Service One-Time Password)
 */

public class BindSmsActivity extends PayBaseActivity implements View.OnClickListener {

    // root lay.
    private LinearLayout rootView = null;

    /**
     * Set by showErrorTip. It is shown only for inline SMS-verification errors and is cleared
     * whenever a countdown starts.
     */
    private TextView errorTip; // error tips.

    // next step button
    private Button nextButton;

    /**
     * Its text is copied into bindRequest.mSmsVCode on each next-button click, before the flow is
     * chosen.
     */
    private SafeKeyBoardEditText smsInput;

    /**
     * Created only when the bind request gives a non-empty regex, so it may be null, which is why
     * onDestroy checks it before unregistering.
     */
    private SmsContent smsContent;
    /**
     * Resend countdown. It is non-null only while running, and it is replaced, never stacked, by
     * startCountDown and cleared by stopCountDown.
     */
    private CountDownTimer countDownTimer;
    /**
     * Resend link. It is disabled while the countdown runs and re-enabled on finish, on
     * stopCountDown, or on a failed card check.
     */
    private TextView getCodeView; // send sms OTP

    private TextView bottomRightTip;
    private SafeScrollView scrollView;

    private CountDownTimer mPendingTimer;

    /**
     * Must pass checkRequestValidity before any view is built. It is written to the bundle in
     * onSaveInstanceState.
     */
    private BindFastRequest bindRequest;
    /**
     * Required and validated only when bindRequest.isRealPay(), so it can be null in other flows;
     * getStatsArgs and payOrder guard for that.
     */
    private PayRequest payRequest;

    /**
     * The pay, bind, verify and card-check beans are created lazily on first use and reused on
     * later clicks.
     */
    private SmsPayBean payBean;

    private BindCardBean bindBean;

    private SmsVerifyBean smsVerifyBean;

    private CardCheckBean cardCheckBean;

    /**
     * Builds the whole page, but only after both requests pass validation; on a failed check it
     * returns before setContentView, so no view fields are set.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setFlagPaySdk();
        // A null bundle means a fresh start, so the requests come from the shared cache under
        // fixed keys; otherwise they come from the bundle saved in onSaveInstanceState.
        if(savedInstanceState == null) {
            bindRequest = (BindFastRequest)BeanRequestCache.getInstance().getBeanRequestFromCache("key_bind_card_request");
            payRequest = (PayRequest)BeanRequestCache.getInstance().getBeanRequestFromCache("key_pay_request");
        } else {
            Serializable serializable = savedInstanceState.getSerializable("mBindRequest");
            // A missing or wrongly typed bundle entry leaves the field null, which the validity
            // check below turns into a client cancel.
            if(serializable != null && serializable instanceof BindFastRequest) {
                bindRequest = (BindFastRequest)serializable;
            }
            Serializable serializable1 = savedInstanceState.getSerializable("mPayRequest");
            if(serializable1 != null && serializable1 instanceof PayRequest) {
                payRequest = (PayRequest)serializable1;
            }
        }

        // check params valid.
        if (bindRequest != null && bindRequest.checkRequestValidity()) {
            // Puts the request back into the cache under its own request id, so a request restored
            // from a bundle is cached again as well.
            BeanRequestCache.getInstance().addBeanRequestToCache(bindRequest.getRequestId(), bindRequest);
            // A real-payment bind also needs a valid pay request. Without one the client is told
            // the flow was cancelled and setup stops here.
            if (bindRequest.isRealPay() && payRequest != null && payRequest.checkRequestValidity()) {
                BeanRequestCache.getInstance().addBeanRequestToCache(payRequest.getRequestId(), payRequest);
            } else if (bindRequest.isRealPay()) {
                PayCallBackManager.callBackClientCancel();
                return;
            }
        } else {
            PayCallBackManager.callBackClientCancel();
            return;
        }

        // set view.
        setContentView(ResUtils.layout(getActivity(), "ebpay_activity_bind_sms"));
        initActionBar("ebpay_sms_verify");

        // init sms notation message.
        String tipText = ResUtils.getString(getActivity(), "ebpay_valid_code_sent_default");
        // Uses the dedicated SMS phone when the request has one, and falls back to mPhone
        // otherwise.
        String phoneNum = "";
        if(!TextUtils.isEmpty(bindRequest.getSendSmsphone())) {
            phoneNum = bindRequest.getSendSmsphone();
        }else {
            phoneNum = bindRequest.mPhone;
        }
        // Masks characters 3 to 6, so "12345678901" becomes "123****8901". A number of 7
        // characters or fewer, or null, leaves the tip string unformatted.
        if(phoneNum != null && phoneNum.length() > 7) {
            String phone = phoneNum.substring(0, 3) + "****" + phoneNum.substring(7);
            tipText = String.format(tipText, phone);
        }
        ((TextView) findViewById(ResUtils.id(getActivity(), "ebpay_tip_top_left"))).setText(tipText);

        // init next step button.
        nextButton = (Button) findViewById(ResUtils.id(getActivity(), "ebpay_next_btn"));
        nextButton.setOnClickListener(this);
        // Relabels the button only when a mobile payment password exists. Flows 0 and 2 get a
        // transfer or pay label depending on mPayFrom, flows 1 and 5 get the done label, and any
        // other case keeps the layout's default text.
        switch (bindRequest.mBindFrom) {
        case 0:
        case 2:
            if (PayDataCache.getInstance().hasMobilePwd()) {
                if("pay_from_zhuanzhang".equals(payRequest.mPayFrom)) {
                    nextButton.setText(ResUtils.getString(getActivity(), "ebpay_zhuanzhuang"));
                } else {
                    nextButton.setText(ResUtils.getString(getActivity(), "ebpay_submit_pay"));
                }
            }
            break;
        case 1:
            if (PayDataCache.getInstance().hasMobilePwd()) {
                nextButton.setText(ResUtils.getString(getActivity(), "ebpay_pwd_done"));
            }
            break;
        case 5:
            if (PayDataCache.getInstance().hasMobilePwd()) {
                nextButton.setText(ResUtils.getString(getActivity(), "ebpay_pwd_done"));
            }
            break;
        default:
            break;
        }

        // init views for show dialog.
        scrollView = (SafeScrollView) findViewById(ResUtils.id(getActivity(), "scrollview"));
        rootView = (LinearLayout) findViewById(ResUtils.id(getActivity(), "root_view"));

        errorTip = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_error_tip"));

        bottomRightTip = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_tip_bottom_right"));
        bottomRightTip.setOnClickListener(this);

        smsInput = (SafeKeyBoardEditText) findViewById(ResUtils.id(getActivity(), "ebpay_message_vcode_id"));

        String regEx = "";
        if (bindRequest != null) {
            regEx = bindRequest.getRegEx();
        }
        InputFilter[] filters = null;

        // Defaults used when the request leaves the type or length empty or unparsable. A parse
        // failure is only logged as a stats event and the default stays.
        int smsType = 1;
        int smsLength = 10;
        smsInput.setUseSafeKeyBoard(false);
        smsInput.initSafeKeyBoardParams(rootView, scrollView, bottomRightTip, false);

        if (bindRequest != null) {
            if (!TextUtils.isEmpty(bindRequest.getSmsType())) {
                try {
                    smsType = Integer.parseInt(bindRequest.getSmsType());
                } catch (Exception e) {
                    PayStatisticsUtil.onEvent(BindSmsActivity.this, "smsStyleNull", "");
                }
            }
            if (!TextUtils.isEmpty(bindRequest.getSmsLength())) {
                try {
                    smsLength = Integer.parseInt(bindRequest.getSmsLength());
                } catch (Exception e) {
                    PayStatisticsUtil.onEvent(BindSmsActivity.this, "smsLengthNull", "");
                }
            }
            regEx = bindRequest.getRegEx();
            // 0 means this sms OTP is digits pwd.
            if (smsType == 0) {
                smsInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                // if use safe keyboard, then hide proxy keyboard for
                // sms OTP.
                smsInput.setUseSafeKeyBoard(true);
                BindSmsActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            // Caps the input at smsLength characters, so with the default of 10 an 11th typed
            // character is dropped.
            filters = new InputFilter[] { new InputFilter.LengthFilter(smsLength) };
            smsInput.setFilters(filters);
        }

        // Watches the SMS content provider, including descendant URIs, only when a regex exists;
        // the observer gets the input field and that regex.
        if (!TextUtils.isEmpty(regEx)) {
            smsContent = new SmsContent(getActivity(), new Handler(), smsInput, regEx);
            getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsContent);
        }
        smsInput.addTextChangedListener(new TextWatcher() {

            // Makes the clickInputVcode event fire once per page instance, on the first text
            // change.
            private boolean hasReported = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!hasReported) {
                    PayStatisticsUtil.onEvent(BindSmsActivity.this, "clickInputVcode", "", getStatsArgs());
                    hasReported = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables the next button only while CheckUtils.isVodeAvailable accepts the
                // current text. The check runs again on every edit, including the programmatic
                // clears.
                nextButton.setEnabled(CheckUtils.isVodeAvailable(s.toString()));
            }
        });

        getCodeView = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_get_vcode_id"));
        // Requesting a new code restarts the countdown, sends a card-check request and clears any
        // previously typed code.
        getCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkCard();
                // clear sms OTP inputed before if has data in it.
                smsInput.setText("");

                PayStatisticsUtil.onEvent(BindSmsActivity.this, "getSmsCode", "", getStatsArgs());
            }
        });

        // start count down immediately when enter this page.
        startCountDown();
    }

    /**
     * Restarts the countdown before the request goes out, so the link disables at once.
     * handleFailure calls stopCountDown to re-enable it if the card check fails.
     */
    private void checkCard() {
        startCountDown();
        if (cardCheckBean == null) {
            cardCheckBean = (CardCheckBean) PayBeanFactory.getInstance().getBean(getActivity(), PayBeanFactory.BEAN_ID_CARD_CHECK, "BindSmsActivity");
        }
        PayStatisticsUtil.onEventStart(getActivity(), "cardCheck", "");
        cardCheckBean.setResponseCallback(this);
        cardCheckBean.execBean();
    }

    /**
     * 当需要校验短信时，在完成短信校验后，直接跳转到支付密码输入页面
     */
    private void verifySmsCode() {
        if (bindRequest.isNeedCheckSms()) {
            GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0, ResUtils.getString(BindSmsActivity.this, "ebpay_safe_handle"));
            if(smsVerifyBean == null) {
                smsVerifyBean = (SmsVerifyBean) PayBeanFactory.getInstance().getBean(this, PayBeanFactory.BEAN_ID_SMS_VERIFY, "BindSmsActivity");
            }
            PayStatisticsUtil.onEventStart(getActivity(), "verifySms", "");
            smsVerifyBean.setResponseCallback(this);
            smsVerifyBean.execBean();
        } else {
            checkPassword();
        }
    }

    /**
     * Opens the password setup. On success it finishes the flow by mBindFrom: 1 reports a bind
     * success, 3 passes the new password to forgetPasswdSucceed, and 5 reports a card-completion
     * success. Flows 0, 2 and any other value do nothing here. On failure it clears the code and
     * re-enables the resend link.
     */
    private void checkPassword() {
        PasswordController.getPassWordInstance().setPwd(BindSmsActivity.this, false, new PasswordController.IPwdListener() {
            @Override
            public void onSucceed(String pwd) {
                switch (bindRequest.getmBindFrom()) {
                case 1:
                    PayController.getInstance().bindSuccess();
                    break;
                case 3:
                    PasswordController.getPassWordInstance().forgetPasswdSucceed(pwd);
                    break;
                case 5:
                    PayController.getInstance().completeCardSuccess();
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onFail(int errorNo, String msg) {
                smsInput.setText("");
                stopCountDown();
            }
        });

    }

    /**
     * Tags the event with a label for the current flow and does nothing without a bind request. An
     * mBindFrom outside 0, 1, 2, 3 and 5 sends a client cancel instead of an event.
     */
    protected void stastics(String actionId) {
        if(bindRequest == null) {
            return;
        }
        switch (bindRequest.getmBindFrom()) {
        case 0:
            PayStatisticsUtil.onEvent(getActivity(), actionId, "", "pay");
            break;
        case 1:
            PayStatisticsUtil.onEvent(getActivity(), actionId, "", "bind");
            break;
        case 2:
            PayStatisticsUtil.onEvent(getActivity(), actionId, "", "completion");
            break;
        case 3:
            PayStatisticsUtil.onEvent(getActivity(), actionId, "", "foggetPwd");
            break;
        case 5:
            PayStatisticsUtil.onEvent(getActivity(), actionId, "", "only_completion");
            break;
        default:
            PayCallBackManager.callBackClientCancel();
            break;
        }
    }

    /**
     * show pay error tip.
     * 
     * @param msg
     *            tip
     */
    private void showErrorTip(String msg) {
        // An empty message makes the view INVISIBLE rather than GONE, so it still takes its space
        // in the layout.
        if (!TextUtils.isEmpty(msg)) {
            errorTip.setVisibility(View.VISIBLE);
            errorTip.setText(msg);
        } else {
            errorTip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * start count down timer.
     * 
     */
    private void startCountDown() {
        // If it is count down now, stop it and set it null.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, truncated: a tick at 59999 ms shows 59.
                getCodeView.setText(String.format(ResUtils.getString(getActivity(), "ebpay_resend"), (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                getCodeView.setText(ResUtils.getString(BindSmsActivity.this, "ebpay_get_sms_code"));
                getCodeView.setEnabled(true);
            }
        };
        countDownTimer.start(); // start counting down.
        getCodeView.setEnabled(false);
        showErrorTip("");
    }

    /**
     * stop the sms count down timer.
     * 
     */
    @Override
    protected void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        getCodeView.setText(ResUtils.getString(BindSmsActivity.this, "ebpay_get_sms_code"));
        getCodeView.setEnabled(true);
    }

    /**
     * The card-check case updates the bind request's SMS flag from send_sms_by_bfb only for a
     * valid response, yet it logs success either way. The verify, bind and complete-card cases
     * dismiss the wait dialog before going on. Ids not listed, including the SMS pay bean, go to
     * the superclass.
     */
    @Override
    public void handleResponse(int msgWhat, Object obj, String msg) {
        switch (msgWhat) {
        case PayBeanFactory.BEAN_ID_CARD_CHECK:
            CheckCardInfoResponse response = (CheckCardInfoResponse) obj;
            if (response != null && response.checkResponseValidity()) {
                bindRequest.setmNeedSms(response.send_sms_by_bfb);
            }
            PayStatisticsUtil.onEventEnd(getActivity(), "cardCheck", "", "success");
            break;
        case PayBeanFactory.BEAN_ID_SMS_VERIFY:
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            PayStatisticsUtil.onEventEnd(getActivity(), "verifySms", "", "success");
            checkPassword();
            break;
        case PayBeanFactory.BEAN_ID_BIND_CARD:
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            PayStatisticsUtil.onEventEnd(getActivity(), "bindCard", "", "success");
            PayController.getInstance().bindSuccess();
            break;
        case PayBeanFactory.BEAN_ID_COMPLETE_CARD:
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            PayStatisticsUtil.onEventEnd(getActivity(), "completeCard", "", "success");
            PayController.getInstance().completeCardSuccess();
            break;
        default:
            super.handleResponse(msgWhat, obj, msg);
            break;
        }
    }

    /**
     * The card-check case falls back to the default send-failure text when no message is given,
     * and re-enables resending. The verify case clears and refocuses the input and shows the error
     * inline rather than in a dialog.
     */
    @Override
    public void handleFailure(int msgWhat, int errorNo, String msg) {
        switch (msgWhat) {
        case PayBeanFactory.BEAN_ID_CARD_CHECK:
            if(TextUtils.isEmpty(msg)) {
                msg = getString(ResUtils.string(getActivity(), "ebpay_send_fail"));
            }
            GlobalUtils.toast(getActivity(), msg);
            stopCountDown();
            PayStatisticsUtil.onEventEnd(getActivity(), "cardCheck", "", "failure");
            break;
        case PayBeanFactory.BEAN_ID_SMS_VERIFY:
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            smsInput.setText("");
            smsInput.requestFocus();
            showErrorTip(msg);
            stopCountDown();
            PayStatisticsUtil.onEventEnd(getActivity(), "verifySms", "", "failure");
            break;
        case PayBeanFactory.BEAN_ID_SMS_PAY:
        case PayBeanFactory.BEAN_ID_BIND_CARD:
            stopCountDown();
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            // Must be set before the prompt dialog is shown, because onPrepareDialog reads it to
            // fill in the message.
            mDialogMsg = msg;
            GlobalUtils.safeShowDialog(this, DIALOG_PROMPT, "");
            if (msgWhat == PayBeanFactory.BEAN_ID_SMS_PAY) {
                PayStatisticsUtil.onEvent(getActivity(), "bindPayAcceptFail", "", String.valueOf(errorNo));
            } else {
                PayStatisticsUtil.onEventEnd(getActivity(), "bindCard", "", "failure");
            }
            break;
        case PayBeanFactory.BEAN_ID_COMPLETE_CARD:
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            // A complete-card failure with an empty message shows no toast; only the wait dialog
            // is dismissed.
            if(!TextUtils.isEmpty(msg)) {                
                GlobalUtils.toast(getActivity(), msg);
            }
            PayStatisticsUtil.onEventEnd(getActivity(), "completeCard", "", "failure");
            break;
        default:
            super.handleFailure(msgWhat, errorNo, msg);
            break;
        }
    }

    /**
     * Makes the failure prompt a one-button confirm dialog that does not close on an outside
     * touch, so the user must acknowledge it.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_PROMPT:
            PromptDialog pFailDialog = (PromptDialog) dialog;
            pFailDialog.setMessage(mDialogMsg);
            pFailDialog.setCanceledOnTouchOutside(false);
            pFailDialog.hideNegativeButton();
            pFailDialog.setPositiveBtn(ResUtils.string(getActivity(), "ebpay_confirm"), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GlobalUtils.safeDismissDialog(BindSmsActivity.this, DIALOG_PROMPT);
                }
            });
            break;
        default:
            super.onPrepareDialog(id, dialog);
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PayStatisticsUtil.onPageStart(this, "BindSmsActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        PayStatisticsUtil.onPageEnd(this, "BindSmsActivity");
    }

    /**
     * Always returns two items, the merchant number then the order number, with empty strings when
     * there is no pay request.
     */
    private ArrayList getStatsArgs() {
        ArrayList args = new ArrayList();
        args.add(payRequest != null ? payRequest.mSpNO : "");
        args.add(payRequest != null ? payRequest.mOrderNo : "");
        return args;
    }

    /**
     * Removes every bean created under this page's tag, unregisters the SMS observer if one was
     * registered, and cancels the timers, so none of them calls back into a destroyed page.
     */
    @Override
    public void onDestroy() {
        if (payRequest != null) {
            payRequest.clearMktSolution();
        }
        super.onDestroy();
        BeanManager.getInstance().removeAllBeans("BindSmsActivity");
        if (smsContent != null) {
            getActivity().getContentResolver().unregisterContentObserver(smsContent);
        }
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if(mPendingTimer != null) {
          mPendingTimer.cancel();
          mPendingTimer = null;
        }
    }

    /**
     * A fast double click is ignored, so a single code cannot start two submissions.
     */
    public void onClick(View v) {
        if (v == nextButton) {
            if (CheckUtils.isFastDoubleClick()) {
                return;
            }
            PayStatisticsUtil.onEvent(this, "thirdNext", "", getStatsArgs());
            bindRequest.mSmsVCode = smsInput.getText().toString();
            // With a mobile payment password, flows 0 and 2 pay, flow 1 binds and flow 5 completes
            // the card. Without one, each of these verifies the SMS first. Flow 3 always verifies,
            // and any other value does nothing.
            switch (bindRequest.getmBindFrom()) {
            case 0:
                // 如果有支付密码，则支付
                if (PayDataCache.getInstance().hasMobilePwd()) {
                    payOrder();
                } else {
                    verifySmsCode();
                }
                break;
            case 1:
                // 已设置过支付密码，则绑卡
                if (PayDataCache.getInstance().hasMobilePwd()) {
                    bindCard();
                } else {
                    // 第一次设置支付密码
                    verifySmsCode();
                }
                break;
            case 2:
                // 如果有支付密码，则支付
                if (PayDataCache.getInstance().hasMobilePwd()) {
                    payOrder();
                } else {
                    // 没有设置支付密码，则需要验证短信
                    verifySmsCode();
                }
                break;
            case 3:
                verifySmsCode();
                break;
            case 5:
                if (PayDataCache.getInstance().hasMobilePwd()) {
                    completeCard();
                } else {
                    // 没有设置支付密码，则需要验证短信
                    verifySmsCode();
                }
                break;
            default:
                break;
            }
        } else if (v == bottomRightTip) {
            // The bottom-right tip opens the SMS help dialog.
            GlobalUtils.safeShowDialog(this, DIALOG_ITP_SMS, "");
            PayStatisticsUtil.onEvent(this, "clickVcodeTip", "", getStatsArgs());
        }
    }

    /**
     * pay order
     */
    private void payOrder() {
        PayStatisticsUtil.onEvent(getActivity(), "bindclickPay", "", payRequest != null ? payRequest.mSpNO : "");
        PayStatisticsUtil.onEventStart(getActivity(), "timePay", "");
        GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0, ResUtils.getString(BindSmsActivity.this, "ebpay_paying"));
        
        if(payBean == null) {            
            payBean = (SmsPayBean) PayBeanFactory.getInstance().getBean(this, PayBeanFactory.BEAN_ID_SMS_PAY, "BindSmsActivity");
        }
        payBean.setResponseCallback(this);
        payBean.execBean();
    }

    private void bindCard() {
        GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0, ResUtils.getString(BindSmsActivity.this, "ebpay_safe_handle"));
        if(bindBean == null) {
            bindBean = (BindCardBean) PayBeanFactory.getInstance().getBean(this, PayBeanFactory.BEAN_ID_BIND_CARD, "BindSmsActivity");
        }
        PayStatisticsUtil.onEventStart(getActivity(), "bindCard", "");
        bindBean.setResponseCallback(this);
        bindBean.execBean();
    }
    
    /**
     * Unlike the other actions, this gets a new bean from the factory on every call instead of
     * keeping a field.
     */
    private void completeCard() {
        GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0, ResUtils.getString(BindSmsActivity.this, "ebpay_safe_handle"));
        
        final CompleteCardBean completeBean = (CompleteCardBean) PayBeanFactory.getInstance().getBean(this, PayBeanFactory.BEAN_ID_COMPLETE_CARD, "BindSmsActivity");
        PayStatisticsUtil.onEventStart(getActivity(), "completeCard", "");
        completeBean.setResponseCallback(this);
        completeBean.execBean();
    }

    /**
     * Saves both requests so that onCreate's bundle branch can restore them after the activity is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mBindRequest", bindRequest);
        outState.putSerializable("mPayRequest", payRequest);
    }
}
