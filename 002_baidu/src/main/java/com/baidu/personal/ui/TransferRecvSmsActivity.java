/*
 * Verifies an SMS code before a transfer is received. The TransfRecvRequest comes from
 * BeanRequestCache on first creation, or from the saved bundle on recreation. initViews wires the
 * views, registers an SMS content observer and immediately requests a code. requestSmsCode and
 * submitSmsCode each run a lazily created bean whose results return through handleResponse or
 * handleFailure, keyed by bean id. A 60-second CountDownTimer locks the resend link after each
 * send request and is cancelled on failure or destroy, while firstSend limits the wait dialog and
 * the one-time setup of the code field to the first send.
 */
package com.baidu.personal.ui;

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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.personal.beans.PersonalBeanFactory;
import com.baidu.personal.beans.SmsSendBean;
import com.baidu.personal.beans.SmsVerifyBean;
import com.baidu.personal.datamodel.TransfRecvRequest;
import com.baidu.personal.datamodel.TransferRecvSmSResponse;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.SafeKeyBoardEditText;
import com.baidu.wallet.base.widget.SafeScrollView;
import com.baidu.wallet.core.beans.BeanActivity;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.support.SmsContent;

/**
 * 收款前，短信验证界面
 */
public class TransferRecvSmsActivity extends BeanActivity implements View.OnClickListener {

    private SafeKeyBoardEditText codeInput;
    private TextView resendView;
    private TextView errorTip;
    private TextView bottomRightTip;
    private LinearLayout rootView;
    private SafeScrollView scrollView;
    /**
     * Receives the typed code in submitSmsCode and the success flag after verification; saved
     * across recreation in onSaveInstanceState.
     */
    private TransfRecvRequest request;
    /**
     * Stays true until the first send either fails or returns a TransferRecvSmSResponse; it gates
     * the wait dialog and the one-time field setup.
     */
    private boolean firstSend = true;
    private SmsContent smsObserver;
    private SmsSendBean sendSmsBean;
    private SmsVerifyBean verifyBean;
    private CountDownTimer countDownTimer;
    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout(getActivity(), "ebpay_activity_bind_sms"));
        initActionBar("bd_wallet_trans_detail");
        // A fresh start reads the cached request. After recreation the cache is not consulted and
        // the copy saved in onSaveInstanceState is used instead.
        if (savedInstanceState == null){
            request = (TransfRecvRequest) BeanRequestCache.getInstance().getBeanRequestFromCache(
                    "request_id_tranfer_recv");
        } else {
            request = (TransfRecvRequest) savedInstanceState.getSerializable("request_data");
        }
        firstSend = true;
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("request_data", request);
    }

    private void initViews(){
        nextButton = (Button) this.findViewById(ResUtils.id(getActivity(), "ebpay_next_btn"));
        nextButton.setOnClickListener(this);
        String phone = request.phone;
        
        // The number is masked only when it is longer than 7 characters. Characters 0-2 and those
        // from index 7 on are kept, with four asterisks between, so an 11-character number shows
        // its first 3 and last 4 characters. A null or shorter number leaves the tip text
        // unchanged.
        if(phone != null && phone.length()>7){
            String hide = phone.substring(0, 3) + "****" + phone.substring(7);
            String tip = String.format(ResUtils.getString(getActivity(), "wallet_transfer_recv_sms_tips"),
                    hide);
            TextView tipView = (TextView) this.findViewById(ResUtils.id(getActivity(), "ebpay_tip_top_left"));
            tipView.setText(tip);
        }
        codeInput = (SafeKeyBoardEditText) this.findViewById(ResUtils.id(getActivity(), "ebpay_message_vcode_id"));
        // The observer is handed the code field and watches the whole SMS provider tree
        // (notifyForDescendants is true); onDestroy unregisters it.
        smsObserver = new SmsContent(getActivity(), new Handler(), codeInput, "");
        this.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true,
                smsObserver);

        codeInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The next button follows the validity of the text after every edit.
                nextButton.setEnabled(CheckUtils.isVodeAvailable(s.toString()));
            }
        });

        resendView = (TextView) this.findViewById(ResUtils.id(getActivity(), "ebpay_get_vcode_id"));
        resendView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestSmsCode();
                // Clearing the field also reruns the watcher, so the next button is re-evaluated
                // for the empty text.
                codeInput.setText("");
            }
        });
        errorTip = (TextView) this.findViewById(ResUtils.id(getActivity(), "ebpay_error_tip"));
        bottomRightTip = (TextView) this.findViewById(ResUtils.id(getActivity(), "ebpay_tip_bottom_right"));
        bottomRightTip.setOnClickListener(this);

        rootView = (LinearLayout) this.findViewById(ResUtils.id(getActivity(), "root_view"));
        scrollView = (SafeScrollView) this.findViewById(ResUtils.id(getActivity(), "scrollview"));
        // Starts on the system keyboard; the safe keyboard is switched on later only if the first
        // send response asks for style 0.
        codeInput.initSafeKeyBoardParams(rootView, scrollView, nextButton, false);
        codeInput.setUseSafeKeyBoard(false);
        // A code is requested as soon as the screen is built, and this counts as the first send.
        requestSmsCode();
    }

    private void requestSmsCode() {
        // The countdown starts before the request goes out, so the resend link is disabled while
        // the request is pending.
        startCountdown();
        if (this.firstSend) {
            GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0, "");
        }

        // One bean is reused for every resend. It is tagged with the activity name so that
        // onDestroy can remove it.
        if (this.sendSmsBean == null) {
            this.sendSmsBean = (SmsSendBean) PersonalBeanFactory.getInstance().getBean(this,
                    PersonalBeanFactory.BEAN_ID_SMS_SEND, "TransferRecvSmsActivity");
        }
        this.sendSmsBean.setResponseCallback(this);
        this.sendSmsBean.execBean();
    }

    private void startCountdown() {
        // Any running timer is cancelled first, so at most one timer updates resendView.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        long total = 60000;
        long interval = 1000;
        countDownTimer = new CountDownTimer(total, interval) {
            // Shows whole seconds left, truncated: 59,999 ms remaining displays 59.
            public void onTick(long millisUntilFinished) {
                resendView.setText(String.format(ResUtils.getString(getActivity(), "ebpay_resend"),
                        (int) (millisUntilFinished / 1000)));
            }

            public void onFinish() {
                resendView.setText(ResUtils.getString(TransferRecvSmsActivity.this, "ebpay_get_sms_code"));
                resendView.setEnabled(true);
            }
        };
        this.countDownTimer.start();
        resendView.setEnabled(false);
        // Starting a send clears any earlier verification error.
        showError("");
    }

    private void showError(String error) {
        if (!TextUtils.isEmpty(error)) {
            errorTip.setVisibility(View.VISIBLE);
            errorTip.setText(error);
        } else {
            // INVISIBLE rather than GONE keeps the tip's space, so the layout does not shift.
            errorTip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleResponse(int beanId, Object data, String pointJson) {
        if (beanId == PersonalBeanFactory.BEAN_ID_SMS_VERIFY){
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            // A successful verification marks the request and opens the result screen. finish
            // removes this screen so that back does not return to it.
            request.isGatheringSuccess = true;
            Intent intent = new Intent();
            intent.setClass(getActivity() , GatheringResultActivity.class);
            startActivity(intent);
            this.finish();
        } else if (beanId == PersonalBeanFactory.BEAN_ID_SMS_SEND) {
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            TransferRecvSmSResponse response = null;
            if (data != null && data instanceof TransferRecvSmSResponse) {
                response = (TransferRecvSmSResponse) data;
            }
            // Only the first send response carrying a TransferRecvSmSResponse reconfigures the
            // field. A failed first send also clears firstSend, so a later successful resend skips
            // this setup.
            if (this.firstSend && response != null) {
                this.firstSend = false;

                if (this.codeInput != null) {
                    // These defaults apply when the response omits a field or the field does not
                    // parse as an integer. A parse failure is reported as a statistics event and
                    // the default is kept. For example, sms_length "6" limits input to 6
                    // characters, while an empty or non-numeric value leaves the limit at 10.
                    int smsStyle = 1;
                    int smsLength = 10;
                    if (!TextUtils.isEmpty(response.sms_type)) {
                        try {
                            smsStyle = Integer.parseInt(response.sms_type);
                        } catch (Exception e) {
                            PayStatisticsUtil.onEvent(this, "smsStyleNull", "");
                        }
                    }
                    if (!TextUtils.isEmpty(response.sms_length)) {
                        try {
                            smsLength = Integer.parseInt(response.sms_length);
                        } catch (Exception e) {
                            PayStatisticsUtil.onEvent(this, "smsLengthNull", "");
                        }
                    }

                    // Style 0 switches to numeric input on the safe keyboard and hides the system
                    // keyboard. Any other value keeps the system keyboard and shows it.
                    if (smsStyle == 0) {
                        this.codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        this.codeInput.setUseSafeKeyBoard(true);
                        this.codeInput.initSafeKeyBoardParams(rootView, scrollView, nextButton, true);
                    } else {
                        getWindow()
                                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        this.codeInput.initSafeKeyBoardParams(rootView, scrollView, nextButton, true);
                    }
                    // Replaces any existing filters on the field with this length limit alone.
                    InputFilter[] filters = { new InputFilter.LengthFilter(smsLength) };
                    this.codeInput.setFilters(filters);
                }
            }
        }
    }

    @Override
    public void handleFailure(int beanId, int errCode, String errMsg) {
        // A rejected code clears the field, shows the server message and ends the countdown, so a
        // new code can be requested at once.
        if (beanId == PersonalBeanFactory.BEAN_ID_SMS_VERIFY){
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            codeInput.setText("");
            codeInput.requestFocus();
            showError(errMsg);
            resetCountdown();
        } else if (beanId == PersonalBeanFactory.BEAN_ID_SMS_SEND) {
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            if (this.firstSend) {
                this.firstSend = false;
            }
            // An empty message falls back to a local resource string before it is toasted.
            if (TextUtils.isEmpty(errMsg)) {
                errMsg = getString(ResUtils.string(getActivity(), "ebpay_send_fail"));
            }
            GlobalUtils.toast(getActivity(), errMsg);
            resetCountdown();
        } else {
            // Failures from any other bean are left to the base class.
            super.handleFailure(beanId, errCode, errMsg);
        }
    }

    /**
     * Unlike startCountdown, this stops the timer without starting another one and re-enables
     * resend immediately.
     */
    private void resetCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        resendView.setText(ResUtils.getString(this, "ebpay_get_sms_code"));
        resendView.setEnabled(true);
    }

    private void submitSmsCode(){
        // The wait dialog stays up until handleResponse or handleFailure dismisses it for
        // BEAN_ID_SMS_VERIFY.
        GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0, ResUtils.getString(this, "ebpay_safe_handle"));
        // The code is stored on the request before the bean runs.
        request.sms_code = this.codeInput.getText().toString();
        if (this.verifyBean == null) {
            this.verifyBean = (SmsVerifyBean) PersonalBeanFactory.getInstance().getBean(this,
                    PersonalBeanFactory.BEAN_ID_SMS_VERIFY,"TransferRecvSmsActivity");
        }
        this.verifyBean.setResponseCallback(this);
        this.verifyBean.execBean();
    }

    public void onClick(View v) {
        if (v == bottomRightTip) {
            GlobalUtils.safeShowDialog(this, DIALOG_ITP_SMS, "");
        } else if (v == nextButton){
            submitSmsCode();
        }
    }

    @Override
    public void onDestroy() {
        // The tag matches the one passed to getBean for both beans. The timer is cancelled below
        // so that no tick or finish callback touches views after destroy.
        BeanManager.getInstance().removeAllBeans("TransferRecvSmsActivity");
        if (smsObserver != null) {
            getContentResolver().unregisterContentObserver(smsObserver);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

}
