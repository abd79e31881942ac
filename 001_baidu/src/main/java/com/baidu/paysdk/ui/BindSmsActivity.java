/*
 * Drives the SMS verification step of a card bind or pay flow. onCreate loads the bind, pay and
 * bond requests from the request cache or from saved state and validates them. It then shows a
 * masked phone number and shapes the code field from the bind request's length, type and pattern.
 * A 60-second countdown gates resending, and a resend runs the check-card bean. The next button
 * routes by mBindFrom either straight to the pay, bind, complete-card or bond-pay bean, or through
 * SMS verification and the password step. Results return through handleResponse and handleFailure,
 * keyed by the same action numbers used to create the beans; the shared bind request carries the
 * typed code and is updated by check-card responses.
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
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.paysdk.PayCallBackManager;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.CompleteCardBean;
import com.baidu.paysdk.beans.CheckCardInfoBean;
import com.baidu.paysdk.beans.BindCardBean;
import com.baidu.paysdk.beans.PayBean;
import com.baidu.paysdk.beans.VerifySmsBean;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.BondPayRequest;
import com.baidu.paysdk.datamodel.CheckCardInfoResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.support.SmsContent;

import java.io.Serializable;

/**
 * Activity that handles its own clicks for the next button and the bottom-right tip.
 */
public class BindSmsActivity extends PayBaseActivity implements View.OnClickListener {
    /**
     * Every bean here is created under this tag, so onDestroy can remove them all with one call.
     */
    private static final String BEAN_TAG = "BindSmsActivity";

    private EditText mMessageNcode;

    private Button mButton;

    private TextView mSendSms;

    /**
     * Observer on the SMS provider, registered only when the bind request supplies a pattern; it
     * stays null otherwise, so each use is null-checked.
     */
    private SmsContent mContent;

    private BindFastRequest mBindRequest;
    private PayRequest mPayRequest;
    /**
     * Set only for mBindFrom 6 under cashdesk type "0", or restored from saved state; bondCardPay
     * writes the SMS code into it.
     */
    private BondPayRequest mBondRequest;

    /**
     * Beans are created on first use and reused for later taps; CompleteCardBean alone is fetched
     * anew on each call.
     */
    private PayBean mPayBean;
    private BindCardBean mBindCardBean;
    private VerifySmsBean mVerifySmsBean;
    private CheckCardInfoBean mCheckCardBean;

    /**
     * Resend countdown; replaced on every start so only one timer ticks at a time.
     */
    private CountDownTimer mTimer;
    private CountDownTimer mQueryTimer;
    private TextView mErrorTip;
    private TextView mTipBottomRight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the soft keyboard so the code can be typed without tapping the field first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        stastics("thirdNext");
        setFlagPaySdk();
        // On a fresh start the requests come from the shared request cache. After recreation they
        // come from the bundle written by onSaveInstanceState, and the instanceof checks leave a
        // field null when the value is missing or of another type.
        if (null == savedInstanceState) {
            mBindRequest = (BindFastRequest) BeanRequestCache.getInstance()
                    .getBeanRequestFromCache("key_bind_card_request");
            mPayRequest = (PayRequest) BeanRequestCache.getInstance()
                    .getBeanRequestFromCache("key_pay_request");
        } else {
            Serializable smsRequestSer = savedInstanceState.getSerializable("mBindRequest");
            if (null != smsRequestSer && smsRequestSer instanceof BindFastRequest) {
                mBindRequest = (BindFastRequest) smsRequestSer;
            }
            Serializable request = savedInstanceState.getSerializable("mPayRequest");
            if (null != request && request instanceof PayRequest) {
                mPayRequest = (PayRequest) request;
            }
            Serializable bondRequest = savedInstanceState.getSerializable("mBondRequest");
            if (null != bondRequest && bondRequest instanceof BondPayRequest) {
                mBondRequest = (BondPayRequest) bondRequest;
            }
        }
        // Under cashdesk type "0" with mBindFrom 6, the bond request is loaded from the cache and
        // no validity check runs. In every other case the bind request must be valid, and for a
        // real payment the pay request must be valid too; both are re-added to the cache under
        // their request ids. Any failed check reports failure and returns before the layout is
        // set.
        if ("0".equals(PayDataCache.getInstance().getCashdeskType())) {
            if (mBindRequest != null && mBindRequest.mBindFrom == 6) {
                mBondRequest = (BondPayRequest) BeanRequestCache.getInstance().getBeanRequestFromCache(
                        "request_id_bond_pay");
            } else {
                if (null != mBindRequest && mBindRequest.checkRequestValidity()) {
                    BeanRequestCache.getInstance().addBeanRequestToCache(mBindRequest.getRequestId(), mBindRequest);
                    if (mBindRequest.isRealPay() && null != mPayRequest && mPayRequest.checkRequestValidity()) {
                        BeanRequestCache.getInstance().addBeanRequestToCache(mPayRequest.getRequestId(), mPayRequest);
                    } else if (mBindRequest.isRealPay()) {
                        PayCallBackManager.callBackFailure();
                        return;
                    }
                } else {// 失败回调
                    PayCallBackManager.callBackFailure();
                    return;
                }
            }
        } else {
            if (null != mBindRequest && mBindRequest.checkRequestValidity()) {// 数据校验
                BeanRequestCache.getInstance().addBeanRequestToCache(mBindRequest.getRequestId(), mBindRequest);
                if (mBindRequest.isRealPay() && null != mPayRequest && mPayRequest.checkRequestValidity()) {
                    BeanRequestCache.getInstance().addBeanRequestToCache(mPayRequest.getRequestId(), mPayRequest);
                } else if (mBindRequest.isRealPay()) {
                    PayCallBackManager.callBackFailure();
                    return;
                }
            } else {// 失败回调
                PayCallBackManager.callBackFailure();
                return;
            }
        }

        setContentView(ResUtils.layout(getActivity(), "ebpay_activity_bind_sms"));
        initActionBar("ebpay_sms_verify");
        String bindCardText = "";
        String phoneNumber = "";
        if (mBindRequest.mBindFrom == 6) {
            // A missing bond request reports failure, but phoneNumber stays empty, so the generic
            // sent message is chosen below.
            if (null == mBondRequest) {
                PayCallBackManager.callBackFailure();
            } else {
                phoneNumber = mBondRequest.mBondCard.mobile;
            }
        } else {
            phoneNumber = mBindRequest.mPhone;
        }
        // Masks the fourth to seventh characters: for example 13812345678 becomes 138****5678. A
        // number of seven characters or fewer uses the generic sent message instead.
        if (null != phoneNumber && phoneNumber.length() > 7) {
            String num = phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7);
            bindCardText = String.format(ResUtils.getString(getActivity(), "ebpay_valid_code_sent_tips"), num);
        } else {
            bindCardText = ResUtils.getString(getActivity(), "ebpay_sms_sent");
        }
        // 最上面的文字
        ((TextView) findViewById(ResUtils.id(getActivity(), "ebpay_tip_top_left"))).setText(bindCardText);

        mButton = (Button) findViewById(ResUtils.id(getActivity(), "ebpay_next_btn"));
        mButton.setOnClickListener(this);
        // Relabels the button only when a mobile password exists, since the click then performs
        // the final action directly (see onClick). Codes 0 and 2 get the pay label, or the
        // transfer label when the pay request came from transfer; other codes keep the layout's
        // default text.
        switch (mBindRequest.mBindFrom) {
            case 0:
            case 2:
                // 如果有短信密码， 按钮显示支付
                if (PayDataCache.getInstance().hasMobilePwd() || "1".equals(mBindRequest.mIsMobilePwd)) {
                    if ("pay_from_zhuanzhang".equals(mPayRequest.mPayFrom)) {
                        mButton.setText(ResUtils.getString(getActivity(), "ebpay_zhuanzhuang"));
                    } else {
                        mButton.setText(ResUtils.getString(getActivity(), "ebpay_submit_pay"));
                    }
                }
                break;
            case 1:
                // 如果有短信密码， 按钮显示完成
                if (PayDataCache.getInstance().hasMobilePwd() || "1".equals(mBindRequest.mIsMobilePwd)) {
                    mButton.setText(ResUtils.getString(getActivity(), "ebpay_pwd_done"));
                }
                break;
            case 5:
                // 如果有短信密码， 按钮显示完成
                if (PayDataCache.getInstance().hasMobilePwd()) {
                    mButton.setText(ResUtils.getString(getActivity(), "ebpay_pwd_done"));
                }
                break;
            case 6:
                // 如果有短信密码， 按钮显示支付
                if (PayDataCache.getInstance().hasMobilePwd()) {
                    mButton.setText(ResUtils.getString(getActivity(), "ebpay_submit_pay"));
                }
                break;
        }

        mMessageNcode = (EditText) findViewById(ResUtils.id(getActivity(), "ebpay_message_vcode_id"));
        String regEx = "";
        if (mBindRequest != null) {
            regEx = mBindRequest.getRegEx();
        }

        // Defaults apply when the bind request gives no SMS length or type: 10 characters, and
        // type 1, which keeps the layout's input type. A value that fails to parse keeps the
        // default and logs a statistics event.
        int lenth = 10;
        int type = 1;// 0为数字

        if (mBindRequest != null) {
            if (!TextUtils.isEmpty(mBindRequest.getSms_type())) {
                try {
                    type = Integer.parseInt(mBindRequest.getSms_type());
                } catch (Exception e) {
                    PayStatisticsUtil.onEvent(BindSmsActivity.this, "smsStyleNull");
                }
            }

            if (!TextUtils.isEmpty(mBindRequest.getSms_length())) {
                try {
                    lenth = Integer.parseInt(mBindRequest.getSms_length());
                } catch (Exception e) {
                    PayStatisticsUtil.onEvent(BindSmsActivity.this, "smsLengthNull");
                }
            }
            regEx = mBindRequest.getRegEx();
            if (type == 0) {
                mMessageNcode.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            // For example an SMS length of "6" caps the field at six characters, and type "0"
            // switches it to a number keyboard.
            InputFilter[] filters = {new InputFilter.LengthFilter(lenth)};
            mMessageNcode.setFilters(filters);
        }
        // The observer is built with the code field and the pattern and watches the SMS URI with
        // descendants included; without a pattern, no observer is registered.
        if (!TextUtils.isEmpty(regEx)) {
            mContent = new SmsContent(getActivity(), new Handler(), mMessageNcode, regEx);
            getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, mContent);
        }
        mMessageNcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 根据验证码设置按钮的可用状态
                mButton.setEnabled(CheckUtils.isVodeAvailable(s + ""));
            }
        });

        mSendSms = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_get_vcode_id"));
        mSendSms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts a new countdown and requests a code, then clears any code typed earlier.
                getMessageCode();
                mMessageNcode.setText("");
            }
        });

        mErrorTip = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_error_tip"));
        mTipBottomRight = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_tip_bottom_right"));
        mTipBottomRight.setOnClickListener(this);
        // Starting the countdown on entry keeps resend disabled for the first 60 seconds.
        startCountDown();
    }

    /**
     * 获取短信验证码
     */
    private void getMessageCode() {
        // The countdown restarts before the request goes out, and a failed send does not stop it,
        // so resend stays disabled for the full minute. The check-card bean (action 5) is created
        // once and reused; prepareCheckCard runs for every cashdesk type except "1".
        startCountDown();
        if (mCheckCardBean == null) {
            mCheckCardBean = (CheckCardInfoBean) PayBeanFactory.getInstance().getBean(getActivity(),
                    5, BEAN_TAG);
        }
        if (!"1".equals(PayDataCache.getInstance().getCashdeskType())) {
            mCheckCardBean.prepareCheckCard();
        }
        mCheckCardBean.setResponseCallback(this);
        mCheckCardBean.execBean();

    }

    private void verifySms() {
        // When the bind request needs an SMS check, a progress dialog shows and the verify bean
        // (action 11) runs; its success in handleResponse then calls setPasswd. Otherwise the
        // password step runs at once.
        if (mBindRequest.isNeedCheckSms()) {
            GlobalUtils.safeShowDialog(this, 0, ResUtils.getString(this, "ebpay_safe_handle"));
            if (mVerifySmsBean == null) {
                mVerifySmsBean = (VerifySmsBean) PayBeanFactory.getInstance().getBean(this,
                        11, BEAN_TAG);
            }
            mVerifySmsBean.setResponseCallback(this);
            mVerifySmsBean.execBean();
        } else {
            setPasswd();
        }
    }

    private void setPasswd() {
        // Opens the password step. A failure clears the typed code and stops the countdown, so a
        // new code can be requested right away.
        PasswordController.getPassWordInstance().setPwd(this, false, new PasswordController.IPwdListener() {

            @Override
            public void onSucceed(String pwd) {
                // Codes 1, 3, 5 and 6 act on success; any other mBindFrom does nothing here.
                switch (mBindRequest.getmBindFrom()) {
                    case 1:
                        PayController.getInstance().bindSuccess();
                        break;
                    case 3:
                        PasswordController.getPassWordInstance().forgetPasswdSucceed(pwd);
                        break;
                    case 5:
                        PayController.getInstance().completeCardSuccess();
                        break;
                    case 6:
                        bondCardPay();
                        break;
                }
            }

            @Override
            public void onFail(int errCode, String msg) {
                mMessageNcode.setText("");
                stopCountDown();

            }
        });
    }

    /**
     * An empty or null message hides the tip but keeps its space, because INVISIBLE is used rather
     * than GONE.
     */
    private void setErrorTip(String message) {
        if (!TextUtils.isEmpty(message)) {
            mErrorTip.setVisibility(View.VISIBLE);
            mErrorTip.setText(message);
        } else {
            mErrorTip.setVisibility(View.INVISIBLE);
        }
    }

    private void startCountDown() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // 60000 ms in total, ticking every 1000 ms. The seconds shown truncate: 45800 ms remaining
        // displays as 45. onFinish restores the get-code label and re-enables resend.
        mTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                mSendSms.setText(String.format(
                        ResUtils.getString(getActivity(), "ebpay_resend"), (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                mSendSms.setText(ResUtils.getString(BindSmsActivity.this, "ebpay_get_sms_code"));
                mSendSms.setEnabled(true);
            }
        };
        mTimer.start();
        // Resend stays disabled until onFinish or stopCountDown; each start also clears the error
        // tip.
        mSendSms.setEnabled(false);
        setErrorTip("");
    }

    @Override
    protected void stopCountDown() {
        // Cancels the timer without waiting for onFinish, then applies the same label and enabled
        // state that onFinish would.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mSendSms.setText(ResUtils.getString(this, "ebpay_get_sms_code"));
        mSendSms.setEnabled(true);
    }

    @Override
    public void handleResponse(int action, Object response, String tips) {
        // Action numbers match the bean ids passed to PayBeanFactory: 5 check card, 11 verify SMS,
        // 513 bind card, 515 complete card. Any other action, including 13 from the pay bean, goes
        // to the base class.
        switch (action) {
            case 5:
                CheckCardInfoResponse checkCardInfoResponse = (CheckCardInfoResponse) response;
                // A valid check-card response updates the bind request's need-SMS flag, which
                // verifySms reads on the next click. The SMS observer is reset after every
                // check-card response, valid or not.
                if (null != checkCardInfoResponse && checkCardInfoResponse.checkResponseValidity()) {
                    mBindRequest.setmNeedSms(checkCardInfoResponse.send_sms_by_bfb);
                }
                if (mContent != null) {
                    mContent.resetState();
                }
                break;
            case 11:
                GlobalUtils.safeDismissDialog(this, 0);
                setPasswd();
                break;
            case 513:
                GlobalUtils.safeDismissDialog(this, 0);
                PayController.getInstance().bindSuccess();
                break;
            case 515:
                GlobalUtils.safeDismissDialog(this, 0);
                PayController.getInstance().completeCardSuccess();
                break;
            default:
                super.handleResponse(action, response, tips);
                break;
        }
    }

    @Override
    public void handleFailure(int action, int errorCode, String msg) {
        // In every branch below, error code -8 shows dialog 11 in place of the message.
        switch (action) {
            case 5:
                // Falls back to the send-failed string when no message is given.
                String failMsg = TextUtils.isEmpty(msg) ? getString(
                        ResUtils.string(getActivity(), "ebpay_send_fail"))
                        : msg;
                if (errorCode == -8) {
                    GlobalUtils.safeShowDialog(this, 11, "");
                } else {
                    GlobalUtils.toast(getActivity(), failMsg);
                }
                break;
            case 11:
                // A failed SMS check clears the code and refocuses the field; its message goes to
                // the inline error tip rather than a toast.
                GlobalUtils.safeDismissDialog(this, 0);
                mMessageNcode.setText("");
                mMessageNcode.requestFocus();
                if (errorCode == -8) {
                    GlobalUtils.safeShowDialog(this, 11, "");
                } else {
                    setErrorTip(msg);
                }
                break;
            case 513:
            case 13:
                GlobalUtils.safeDismissDialog(this, 0);
                // onPrepareDialog reads mDialogMsg when dialog 3 is prepared, so it is set before
                // either show call. Only pay failures (13) also log the error code.
                mDialogMsg = msg;
                if (errorCode == -8) {
                    GlobalUtils.safeShowDialog(this, 11, "");
                } else {
                    GlobalUtils.safeShowDialog(this, 3, "");
                }

                if (action == 13) {
                    PayStatisticsUtil.onEvent(getActivity(), "bindPayAcceptFail", String.valueOf(errorCode));
                }
                break;
            case 515:
                GlobalUtils.safeDismissDialog(this, 0);
                if (errorCode == -8) {
                    GlobalUtils.safeShowDialog(this, 11, "");
                } else if (!TextUtils.isEmpty(msg)) {
                    GlobalUtils.toast(getActivity(), msg);
                }
                break;
            default:
                super.handleFailure(action, errorCode, msg);
                break;
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 3 is a single-button prompt whose button only closes it; touching outside does
        // not dismiss it.
        switch (id) {

            case 3:
                PromptDialog promptDialog = ((PromptDialog) dialog);
                promptDialog.setMessage(mDialogMsg);
                promptDialog.setCanceledOnTouchOutside(false);

                promptDialog.hideNegativeButton();
                promptDialog.setPositiveBtn(ResUtils.string(getActivity(), "ebpay_confirm"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(BindSmsActivity.this, 3);
                            }
                        });
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Calls clearMktSolution on the pay request before the base teardown. Then every bean made
        // under BEAN_TAG is removed, the SMS observer is unregistered if one was registered, and
        // both timers are cancelled.
        if (mPayRequest != null) {
            mPayRequest.clearMktSolution();
        }
        super.onDestroy();
        BeanManager.getInstance().removeAllBeans(BEAN_TAG);
        if (mContent != null) {
            getActivity().getContentResolver().unregisterContentObserver(mContent);
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mQueryTimer != null) {
            mQueryTimer.cancel();
            mQueryTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mButton) {
            // Stores the typed code on the shared bind request before any branch runs, so every
            // path below sees the latest code.
            mBindRequest.mSmsVCode = mMessageNcode.getText() + "";
            // With a mobile password, the request goes straight to pay, bind, complete or bond-pay.
            // Without one, it goes through verifySms and the password step. Code 3 always
            // verifies.
            switch (mBindRequest.mBindFrom) {
                case 0:
                    if (PayDataCache.getInstance().hasMobilePwd() || "1".equals(mBindRequest.mIsMobilePwd)) {
                        bindCardPay();
                    } else {
                        verifySms();
                    }
                    break;
                case 1:
                    if (PayDataCache.getInstance().hasMobilePwd() || "1".equals(mBindRequest.mIsMobilePwd)) {
                        bindCard();
                    } else {
                        verifySms();
                    }
                    break;
                case 2:
                    if (PayDataCache.getInstance().hasMobilePwd()) {
                        bindCardPay();
                    } else {
                        verifySms();
                    }
                    break;
                case 3:
                    // 直接验证短信
                    verifySms();
                    break;
                case 5:
                    if (PayDataCache.getInstance().hasMobilePwd()) {
                        completeCard();
                    } else {
                        verifySms();
                    }
                    break;
                case 6:
                    if (PayDataCache.getInstance().hasMobilePwd()) {
                        bondCardPay();
                    } else {
                        verifySms();
                    }
                    break;
            }
        } else if (v == mTipBottomRight) {
            // Dialog 23 is not prepared here, so onPrepareDialog passes it to the base class.
            GlobalUtils.safeShowDialog(this, 23, "");
        }
        // Ends the SMS timing event on every click, including a click on the tip.
        PayStatisticsUtil.onEventEnd(getActivity(), "timeSms");
    }

    /**
     * Logs the click and starts the pay timing event, keyed by the pay request's mSpNO or by an
     * empty string when there is no pay request. It then runs the pay bean (13) behind a progress
     * dialog; a failure arrives as action 13 in handleFailure.
     */
    private void bindCardPay() {
        PayStatisticsUtil.onEvent(getActivity(), "bindclickPay", null == mPayRequest ? ""
                : mPayRequest.mSpNO);
        PayStatisticsUtil.onEventStart(getActivity(), "timePay", null == mPayRequest ? ""
                : mPayRequest.mSpNO);
        GlobalUtils.safeShowDialog(this, 0, ResUtils.getString(this, "ebpay_paying"));

        if (mPayBean == null) {
            mPayBean = (PayBean) PayBeanFactory.getInstance().getBean(this,
                    13, BEAN_TAG);
        }

        mPayBean.setResponseCallback(this);
        mPayBean.execBean();
    }

    /**
     * 绑卡支付
     */
    private void bondCardPay() {
        PayStatisticsUtil.onEvent(getActivity(), "bindclickPay", null == mPayRequest ? ""
                : mPayRequest.mSpNO);
        PayStatisticsUtil.onEventStart(getActivity(), "timePay", null == mPayRequest ? ""
                : mPayRequest.mSpNO);
        GlobalUtils.safeShowDialog(this, 0, ResUtils.getString(this, "ebpay_paying"));

        if (mPayBean == null) {
            mPayBean = (PayBean) PayBeanFactory.getInstance().getBean(this,
                    13, BEAN_TAG);
        }

        // 设置短信验证码
        mBondRequest.mSmsCode = mMessageNcode.getText() + "";
        mPayBean.setBondPay(true);
        mPayBean.setResponseCallback(this);
        mPayBean.execBean();
    }

    /**
     * Runs the bind bean (513) behind a progress dialog; on success handleResponse reports bind
     * success through PayController.
     */
    private void bindCard() {
        GlobalUtils.safeShowDialog(this, 0, ResUtils.getString(this, "ebpay_safe_handle"));

        if (mBindCardBean == null) {
            mBindCardBean = (BindCardBean) PayBeanFactory.getInstance().getBean(this,
                    513, BEAN_TAG);
        }
        mBindCardBean.setResponseCallback(this);
        mBindCardBean.execBean();
    }

    private void completeCard() {
        GlobalUtils.safeShowDialog(this, 0, ResUtils.getString(this, "ebpay_safe_handle"));

        // The bean is not kept in a field, so each call fetches one from the factory; its result
        // arrives as action 515.
        CompleteCardBean completeCardBean = (CompleteCardBean) PayBeanFactory.getInstance().getBean(
                this,
                515, BEAN_TAG);
        completeCardBean.setResponseCallback(this);
        completeCardBean.execBean();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves all three requests so onCreate can restore them after recreation; a null field is
        // written as null and skipped by the instanceof checks on restore.
        super.onSaveInstanceState(outState);
        outState.putSerializable("mBindRequest", mBindRequest);
        outState.putSerializable("mPayRequest", mPayRequest);
        outState.putSerializable("mBondRequest", mBondRequest);
    }

    /**
     * Returns without logging while mBindRequest is null. Otherwise the event is tagged with a
     * flow name for codes 0, 1, 2, 3 and 5, and any other code reports failure through
     * PayCallBackManager instead of logging.
     */
    protected void stastics(final String key) {
        if (mBindRequest == null) {
            return;
        }
        switch (mBindRequest.getmBindFrom()) {
            case 0:
                PayStatisticsUtil.onEvent(getActivity(), key, "pay");
                break;
            case 1:
                PayStatisticsUtil.onEvent(getActivity(), key, "bind");
                break;
            case 2:
                PayStatisticsUtil.onEvent(getActivity(), key, "completion");
                break;
            case 3:
                PayStatisticsUtil.onEvent(getActivity(), key, "foggetPwd");
                break;
            case 5:
                PayStatisticsUtil.onEvent(getActivity(), key, "only_completion");
                break;
            default:
                PayCallBackManager.callBackFailure();
        }
    }
}
