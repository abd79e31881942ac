/*
 * Runs the password step of a scan-code payment. It shows the goods name and amounts from the
 * order info passed in the launching intent, collects the password, and submits it through a pay
 * bean. Every bean reports back to handleResponse or handleFailure on this activity. A direct
 * success hands result content to PayController and finishes the activity. A pay_type "2" answer
 * instead starts polling a pay-query bean on a CountDownTimer, with queryPending and remainMillis
 * shared between the timer and the handlers, until trans_state "0" arrives or the countdown ends.
 */
package com.baidu.scancode.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.UserInfoBean;
import com.baidu.paysdk.beans.PayQueryBean;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.PayQueryRequest;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.datamodel.QueryPayResponse;
import com.baidu.paysdk.ui.PayResultActivity;
import com.baidu.scancode.beans.ScanCodeBeanFactory;
import com.baidu.scancode.beans.ScanCodePayBean;
import com.baidu.scancode.datamodel.ScanCodeLimitPayResponse;
import com.baidu.scancode.datamodel.ScanCodeTransInfo;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.base.widget.SafeKeyBoardEditText;
import com.baidu.wallet.base.widget.SafeScrollView;
import com.baidu.wallet.base.widget.SixNumberPwdView;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.plugins.pluginproxy.BaseWalletProxyActivity;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.PassUtil;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.util.Map;

/**
 * Acts as the click listener, the password-length listener and the response callback of every bean
 * it starts, so the two handlers dispatch on the bean id they receive.
 */
public class ScanCodePwdPayActivity extends PluginBeanActivity implements View.OnClickListener, SixNumberPwdView.OnPwdChangedListener {
    /**
     * Passed as the owner key to every getBean call and to removeAllBeans in onDestroy, so all
     * beans created here are released together.
     */
    private static final String tag = ScanCodePwdPayActivity.class.getSimpleName();

    private LinearLayout payLayout;
    private TextView payAmount;
    private TextView payAmountBeforeChannel;
    private TextView goodsName;
    private SixNumberPwdView pwdInputBox;
    private View forgetPwdView;
    private LinearLayout payArea;
    private Button payButton;
    private View errorLayout;
    private TextView errorTip;
    private ImageButton backButton;
    private SafeScrollView scrollView;
    private SafeKeyBoardEditText pwdInput;
    private UserInfoBean userInfoBean;
    private PayQueryBean payQueryBean;
    private ScanCodePayBean payBean;
    private ScanCodeTransInfo transInfo;
    private PayQueryRequest payQueryRequest;
    private BaseWalletProxyActivity proxyActivity;

    /**
     * True while a pay query is outstanding. Timer callbacks skip sending another query while it
     * is set, and every query response or failure clears it, so at most one query is in flight.
     */
    private boolean queryPending = false;
    private CountDownTimer countDownTimer;
    /**
     * Time left on the countdown, updated on each tick and zeroed in onFinish. A non-success query
     * result shows the timeout dialog only when this is 0, and startPayQuery resumes from it when
     * it is positive.
     */
    private long remainMillis = 0;

    /**
     * Enables payArea, which is the view whose click calls requestPay, and swaps the button icon
     * and text colour to match. Called with false at creation and from onPwdChanged, so paying is
     * possible only once the full password length is entered.
     */
    private void updatePayButton(boolean active) {
        payArea.setEnabled(active);
        if (active) {
            payButton.setCompoundDrawablesWithIntrinsicBounds(ResUtils.drawable(mAct, "wallet_base_pwdpay_logo_normal"), 0, 0, 0);
            payButton.setTextColor(ResUtils.getColor(mAct, "ebpay_white"));
        } else {
            payButton.setCompoundDrawablesWithIntrinsicBounds(ResUtils.drawable(mAct, "wallet_base_pwdpay_logo_disable"), 0, 0, 0);
            payButton.setTextColor(ResUtils.getColor(mAct, "ebpay_gray_disable"));
        }
    }

    /**
     * An empty or null message hides the tip instead of leaving a blank line. Nothing happens if
     * the view was not bound.
     */
    private void showError(String errorMsg) {
        if (errorTip != null) {
            errorTip.setVisibility(TextUtils.isEmpty(errorMsg) ? View.GONE : View.VISIBLE);
            errorTip.setText(errorMsg);
        }
    }

    /**
     * Repeated fast taps are ignored. The wait dialog shown here is dismissed by whichever handler
     * receives the result. A new bean is fetched on every call and registered under tag, and the
     * password is read from pwdInputBox at the moment of the tap.
     */
    private void requestPay() {
        if (CheckUtils.isFastDoubleClick()) {
            return;
        }
        // dialog 0 is the progress dialog
        GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S0, "");
        payBean = (ScanCodePayBean) ScanCodeBeanFactory.getInstance().getBean(proxyActivity, ScanCodeBeanFactory.SCAN_CODE_PAY, tag);
        payBean.setPayParams(transInfo.sp_no, transInfo.order_no, transInfo.pay_code, pwdInputBox.getPwd());
        payBean.setResponseCallback(this);
        payBean.execBean();
    }

    /**
     * The launching intent must carry a ScanCodeTransInfo under ORDER_INFO_KEY, because
     * showOrderInfo dereferences transInfo directly. bindViews must run before showOrderInfo and
     * updatePayButton, since both use the bound views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        proxyActivity = getActivity();
        mAct.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(ResUtils.layout(proxyActivity, "wallet_scancode_pwdpay_activity"));
        transInfo = (ScanCodeTransInfo) mAct.getActivity().getIntent().getSerializableExtra("ORDER_INFO_KEY");
        bindViews();
        showOrderInfo();
        updatePayButton(false);
    }

    /**
     * All views are looked up by resource name through ResUtils. error_layout starts hidden, and
     * pwd_input is searched for inside pwdInputBox rather than at activity level.
     */
    private void bindViews() {
        payLayout = (LinearLayout) findViewById(ResUtils.id(proxyActivity, "pwd_pay_layout"));
        payAmount = (TextView) findViewById(ResUtils.id(proxyActivity, "pay_amount"));
        payAmountBeforeChannel = (TextView) findViewById(ResUtils.id(proxyActivity, "pay_amount_before_channel"));
        backButton = (ImageButton) findViewById(ResUtils.id(proxyActivity, "back_btn"));
        backButton.setOnClickListener(this);
        goodsName = (TextView) findViewById(ResUtils.id(proxyActivity, "payment"));
        pwdInputBox = (SixNumberPwdView) findViewById(ResUtils.id(proxyActivity, "pwd_input_box"));
        pwdInputBox.addSixNumberPwdChangedListenter(this);
        errorLayout = findViewById(ResUtils.id(proxyActivity, "error_layout"));
        errorLayout.setVisibility(View.GONE);
        errorTip = (TextView) findViewById(ResUtils.id(proxyActivity, "error_tip"));
        forgetPwdView = findViewById(ResUtils.id(proxyActivity, "forget_pwd"));
        forgetPwdView.setOnClickListener(this);
        payArea = (LinearLayout) findViewById(ResUtils.id(proxyActivity, "pay_layout"));
        payArea.setOnClickListener(this);
        payButton = (Button) findViewById(ResUtils.id(proxyActivity, "pay_btn"));
        scrollView = (SafeScrollView) findViewById(ResUtils.id(getActivity(), "scrollview"));
        pwdInput = (SafeKeyBoardEditText) pwdInputBox.findViewById(ResUtils.id(getActivity(), "pwd_input"));
    }

    /**
     * Amounts arrive in fen and are converted with fen2Yuan. The struck-through original total
     * appears only when it is non-null and differs from the payable amount. For example, total
     * 1000 and pay 800 give different strings, so the total is shown crossed out; equal amounts
     * hide that line.
     */
    private void showOrderInfo() {
        goodsName.setText(transInfo.goods_name);
        String payAmountStr = StringUtils.fen2Yuan(transInfo.pay_amount);
        String totalAmountStr = StringUtils.fen2Yuan(transInfo.total_amount);
        if (null != totalAmountStr && !totalAmountStr.equals(payAmountStr)) {
            payAmountBeforeChannel.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            payAmountBeforeChannel.getPaint().setAntiAlias(true);
            payAmountBeforeChannel.setText(String.format(ResUtils.getString(proxyActivity, "scan_code_pay_price"), totalAmountStr));
            payAmountBeforeChannel.setVisibility(View.VISIBLE);
        } else {
            payAmountBeforeChannel.setVisibility(View.GONE);
        }
        payAmount.setText(String.format(ResUtils.getString(proxyActivity, "scan_code_pay_price"), payAmountStr));

        // Attaches the password field's keyboard handling to the scroll view, with payButton
        // passed as the related view. This needs pwdInput, which bindViews looks up.
        pwdInput.initSafeKeyBoardParams(scrollView, scrollView, payButton, false);
        pwdInput.setGap(20);
    }

    /**
     * Back asks for confirmation through dialog 18 and hides payLayout while it is open; that
     * dialog's buttons either restore the layout or finish. Forgot-password fetches user info
     * first, and the response starts the reset flow.
     */
    public void onClick(View v) {
        if (v == backButton) {
            GlobalUtils.hideKeyboard(mAct.getActivity());
            GlobalUtils.safeShowDialog(mAct, 18, "");
            payLayout.setVisibility(View.GONE);
        } else if (v == payArea) {
            requestPay();
        } else if (v == forgetPwdView) {
            fetchUserInfo();
        }
    }

    @Override
    public void onPwdChanged(int pwdLength) {
        // Only the exact full length enables paying. Any shorter input, including the empty state
        // after resetPwd, disables it.
        updatePayButton(pwdLength == SixNumberPwdView.PWD_LEN);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    /**
     * Each case fills in the PromptDialog before it is shown and turns off outside-touch
     * cancelling, so the payLayout hidden by the caller comes back only through a button. Ids not
     * listed fall through to the superclass.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // no network
            case DIALOG_NO_NETWORK:
                PromptDialog noNetworkDialog = (PromptDialog) dialog;
                noNetworkDialog.setMessage(ResUtils.getString(mAct, "ebpay_no_network"));
                noNetworkDialog.setCanceledOnTouchOutside(false);

                noNetworkDialog.setNegativeBtn(ResUtils.string(mAct, "ebpay_cancel"), new View.OnClickListener() {
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, DIALOG_NO_NETWORK);
                        payLayout.setVisibility(View.VISIBLE);
                    }
                });

                noNetworkDialog.setPositiveBtn(ResUtils.string(mAct, "ebpay_setting"), new View.OnClickListener() {
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, DIALOG_NO_NETWORK);
                        try {
                            // A failure to open system settings is swallowed, and the layout is
                            // restored either way. Request code 0 is not the 100 that
                            // onActivityResult reacts to.
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        } catch (Exception e) {
                        }
                        payLayout.setVisibility(View.VISIBLE);
                    }
                });
                break;
            // message with a single confirm button
            case DIALOG_TIP_CLOSE:
                PromptDialog promptDialog = (PromptDialog) dialog;
                promptDialog.setMessage(mDialogMsg);
                promptDialog.setCanceledOnTouchOutside(false);
                promptDialog.setPositiveBtn(ResUtils.string(mAct, "ebpay_confirm"), new View.OnClickListener() {
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, DIALOG_TIP_CLOSE);
                        // Confirming this dialog ends the activity, so every failure routed
                        // through DIALOG_TIP_CLOSE is final for this screen.
                        finishWithoutAnim();
                    }
                });
                promptDialog.hideNegativeButton();
                break;
            // confirm abandoning the payment
            case 18:
                PromptDialog confirmAbandonDialog = (PromptDialog) dialog;
                confirmAbandonDialog.setCanceledOnTouchOutside(false);
                confirmAbandonDialog.setMessage(ResUtils.getString(proxyActivity, "ebpay_confirm_abandon_pay"));
                confirmAbandonDialog.setNegativeBtn(ResUtils.string(proxyActivity, "ebpay_cancel"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, 18);
                        payLayout.setVisibility(View.VISIBLE);
                    }
                });
                confirmAbandonDialog.setPositiveBtn(ResUtils.string(proxyActivity, "ebpay_abandon_pay"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, 18);
                        finishWithoutAnim();
                    }
                });
                break;
            // pay query timed out
            case 22:
                PromptDialog timeOutDialog = (PromptDialog) dialog;
                timeOutDialog.setMessage(ResUtils.getString(getActivity(), "ebpay_accept"));
                timeOutDialog.setCanceledOnTouchOutside(false);
                timeOutDialog.setPositiveBtn(ResUtils.string(getActivity(), "ebpay_confirm"), new View.OnClickListener() {
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, 22);
                        // Only dismisses the dialog and drops the cached query request. The
                        // activity stays open and no further query is sent.
                        BeanRequestCache.getInstance().removeBeanRequestFromCache("key_request_pay_query");
                    }
                });

                timeOutDialog.hideNegativeButton();
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void handleResponse(int what, Object obj, String msg) {
        // The wait dialog is dismissed first for every response, before the branch is chosen by
        // bean id.
        GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        if (what == PayBeanFactory.BEAN_ID_USER_INFO) {
            DirectPayContentResponse response = (DirectPayContentResponse) obj;
            // User and easypay data are decrypted before storeResponse saves them, and only then
            // does the forgot-password flow start. On success the whole wallet flow exits rather
            // than returning here; on failure the screen is left as it is.
            response.user.decrypt();
            response.pay.easypay.decrypt();
            response.storeResponse(mAct);
            PasswordController.getPassWordInstance().fogetPasswd(proxyActivity, new PasswordController.IPwdListener() {
                @Override
                public void onSucceed(String s) {
                    if (errorLayout != null) {
                        errorLayout.setVisibility(View.GONE);
                    }
                    GlobalUtils.toast(proxyActivity, ResUtils.getString(proxyActivity, "ebpay_set_pwd_success"));
                    BaseWalletProxyActivity.exitEbpay();
                }

                @Override
                public void onFail(int i, String s) {
                    //do nothing
                }
            });
        } else if (what == PayBeanFactory.BEAN_ID_PAY_QUERY) {
            // Clearing this lets the next timer tick send another query.
            queryPending = false;
            QueryPayResponse response = (QueryPayResponse) obj;
            // Only trans_state "0" counts as success. The timer is cancelled first so no further
            // query fires, and the result fields are copied into transInfo before the result is
            // shown.
            if (response != null && null != response.trans_state && "0".equals(response.trans_state)) {
                LogUtil.logd("######. query ok = " + System.currentTimeMillis());
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                transInfo.notify = response.notify;
                transInfo.score_tip = response.score_tip;
                transInfo.paytype_desc = response.paytype_desc;
                showPaySuccess(response);
                return;
            }
            LogUtil.logd("mTimeAmount====" + remainMillis);
            // For any other state, while the countdown is still running the next tick simply
            // queries again. Once onFinish has zeroed remainMillis, the final answer brings up
            // dialog 22 instead.
            if (remainMillis == 0) {
                GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
                GlobalUtils.safeShowDialog(mAct, 22, "");
            }
        } else if (what == ScanCodeBeanFactory.SCAN_CODE_PAY && obj instanceof ScanCodeLimitPayResponse) {
            queryPending = false;
            ScanCodeLimitPayResponse response = (ScanCodeLimitPayResponse) obj;
            if (response.checkResponseValidity()) {
                transInfo.notify = response.notify;
                transInfo.score_tip = response.score_tip;

                // pay_type "2", compared case-insensitively, means the result is not known yet.
                // The bank number and bank-side transaction number go into a PayQueryRequest that
                // is created once and reused, and it is cached under its request id before polling
                // starts. Every other pay type is treated as an immediate success.
                if ("2".equalsIgnoreCase(response.pay_type)) {
                    if (null == payQueryRequest) {
                        payQueryRequest = new PayQueryRequest();
                    }
                    payQueryRequest.mBankNo = response.bank_no;
                    payQueryRequest.mOrderNo = response.bank_send_trans_no;
                    BeanRequestCache.getInstance().addBeanRequestToCache(payQueryRequest.getRequestId(), payQueryRequest);
                    startPayQuery();
                } else {
                    transInfo.paytype_desc = response.paytype_desc;
                    showPaySuccess(response);
                }
            }
        }
    }

    @Override
    public void handleFailure(int what, int error, String msg) {
        // The branches below split first by bean id, then by error code.
        LogUtil.d(tag, "handleFailure. beanId = " + what + ", errcode = " + error + ", err msg = " + msg);
        GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        if (what == ScanCodeBeanFactory.SCAN_CODE_PAY || what == PayBeanFactory.BEAN_ID_SMS_PAY) {
            // These codes, and 100018 below, clear the entered password so it can be typed again.
            // They also show the server message inline with the forgot-password link. The screen
            // stays open.
            if (error == 15414 || error == 15432 || error == 100015) {
                pwdInputBox.resetPwd();
                String errTip = msg;
                showError(errTip);
                errorLayout.setVisibility(View.VISIBLE);
                forgetPwdView.setVisibility(View.VISIBLE);
            } else if (error == 100018) {
                String errTip = msg;
                pwdInputBox.resetPwd();

                showError(errTip);
                errorLayout.setVisibility(View.VISIBLE);
                forgetPwdView.setVisibility(View.VISIBLE);
            } else if (error == -8) {
                GlobalUtils.safeShowDialog(mAct, DIALOG_NO_NETWORK, "");
                payLayout.setVisibility(View.GONE);
            } else {
                // Any other pay error shows its message, or a fallback string when it is empty, in
                // the tip dialog, and confirming it finishes the activity.
                mDialogMsg = TextUtils.isEmpty(msg) ? ResUtils.getString(proxyActivity, "fp_get_data_fail") : msg;
                GlobalUtils.safeShowDialog(mAct, DIALOG_TIP_CLOSE, "");
                payLayout.setVisibility(View.GONE);
            }

            // Only SMS-pay failures are reported to statistics, with the error code as the value.
            if (what == PayBeanFactory.BEAN_ID_SMS_PAY) {
                PayStatisticsUtil.onEvent(proxyActivity, "onekeyPayAcceptFail", error + "");
            }

        } else if (what == PayBeanFactory.BEAN_ID_PAY_QUERY) {
            queryPending = false;
            // A query error of -1 or higher is final: polling stops and the message is shown,
            // closing on confirm. Lower codes act like an unfinished poll. For example, -8 keeps
            // polling until the countdown ends, while 0 or any positive code stops it at once.
            if (error >= -1) {
                GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                mDialogMsg = TextUtils.isEmpty(msg) ? ResUtils.getString(getActivity(), "ebpay_pay_fail") : msg;
                GlobalUtils.safeShowDialog(mAct, DIALOG_TIP_CLOSE, "");
                payLayout.setVisibility(View.GONE);
                return;
            }
            LogUtil.logd("mTimeAmount=" + remainMillis);
            if (remainMillis == 0) {
                GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
                GlobalUtils.safeShowDialog(mAct, 22, "");
            }
        } else if (error == 100035 || error == 100036) {
            // Reached only for bean ids other than pay, SMS-pay and pay query. Code 100036 passes
            // direction 2 and 100035 passes 1. If the superclass normalize step succeeds, user
            // info is fetched and leads into the reset flow; otherwise the activity finishes.
            int direct = error == 100036 ? 2 : 1;
            PassUtil.passNormalized(getActivity(), msg, direct, new PassUtil.PassNormalize() {
                @Override
                public boolean onNormalize(Context con, int direction, Map smsTypes) {
                    if (super.onNormalize(con, direction, smsTypes)) {
                        fetchUserInfo();
                    } else {
                        ScanCodePwdPayActivity.this.finish();
                    }
                    return false;
                }
            });

        } else {
            // Remaining failures from other beans, such as the user-info fetch, are shown inline
            // with the forgot-password link.
            showError(msg);
            errorLayout.setVisibility(View.VISIBLE);
            forgetPwdView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Consumes the back key and asks for confirmation the same way as the back button, without
     * hiding the keyboard.
     */
    @Override
    public boolean onBackPressed(){
        GlobalUtils.safeShowDialog(mAct, 18, "");
        payLayout.setVisibility(View.GONE);
        return true;
    }

    /**
     * Cancelling the timer stops ticks from sending queries after destruction. removeAllBeans then
     * releases every bean registered under tag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        BeanManager.getInstance().removeAllBeans(tag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 restores the layout. The settings launch uses code 0, so returning
        // from settings changes nothing here.
        if (requestCode == 100) {
            payLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null response is ignored and the activity stays open. Otherwise a fresh PayRequest
     * carrying the goods name and the pay-from marker is cached under its id. The query's result
     * fields are copied into the content handed to PayController, and the activity finishes.
     */
    private void showPaySuccess(QueryPayResponse queryPayResponse) {
        if (null == queryPayResponse) {
            return;
        }

        final PayRequest request = new PayRequest();
        request.mGoodName = transInfo.goods_name;
        request.setPayFrom("pay_from_b_sao_c");
        BeanRequestCache.getInstance().addBeanRequestToCache(request.getRequestId(), request);

        PayResultActivity.PayResultContent content = new PayResultActivity.PayResultContent();
        content.notify = queryPayResponse.notify;
        content.score_tip = queryPayResponse.score_tip;
        content.paytype_desc = queryPayResponse.paytype_desc;
        content.coupon_msg = queryPayResponse.coupon_msg;
        content.coupon_find_prompt = queryPayResponse.coupon_find_prompt;
        content.cash_amount = queryPayResponse.cash_amount;
        content.total_amount = queryPayResponse.total_amount;
        content.discount_amount = queryPayResponse.discount_amount;
        content.pay_detail_info = queryPayResponse.pay_detail_info;
        content.paytype_info = queryPayResponse.paytype_info;
        PayController.getInstance().paySucess(mAct, content, false);
        finishWithoutAnim();
    }

    /**
     * Same flow as the query variant. Here notify, score_tip and paytype_desc come from the top
     * level and the rest from the nested pay_result; when pay_result is null those fields stay
     * unset.
     */
    private void showPaySuccess(ScanCodeLimitPayResponse limitPayResponse) {
        if (null == limitPayResponse) {
            return;
        }

        final PayRequest request = new PayRequest();
        request.mGoodName = transInfo.goods_name;
        request.setPayFrom("pay_from_b_sao_c");
        BeanRequestCache.getInstance().addBeanRequestToCache(request.getRequestId(), request);

        PayResultActivity.PayResultContent content = new PayResultActivity.PayResultContent();
        content.notify = limitPayResponse.notify;
        content.score_tip = limitPayResponse.score_tip;
        content.paytype_desc = limitPayResponse.paytype_desc;
        if (limitPayResponse.pay_result != null) {
            content.coupon_msg = limitPayResponse.pay_result.coupon_msg;
            content.coupon_find_prompt = limitPayResponse.pay_result.coupon_find_prompt;
            content.cash_amount = limitPayResponse.pay_result.cash_amount;
            content.total_amount = limitPayResponse.pay_result.total_amount;
            content.discount_amount = limitPayResponse.pay_result.discount_amount;
            content.pay_detail_info = limitPayResponse.pay_result.pay_detail_info;
            content.paytype_info = limitPayResponse.pay_result.paytype_info;
        }

        PayController.getInstance().paySucess(mAct, content, false);
        finishWithoutAnim();
    }

    /**
     * The bean is created once and reused, with the callback set again before every run. Its
     * response reaches the BEAN_ID_USER_INFO branch of handleResponse, which dismisses the wait
     * dialog shown here.
     */
    private void fetchUserInfo() {
        GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S0, "");
        if (userInfoBean == null) {
            userInfoBean = (UserInfoBean) PayBeanFactory.getInstance().getBean(mAct, PayBeanFactory.BEAN_ID_USER_INFO, tag);
        }
        userInfoBean.setResponseCallback(this);
        userInfoBean.execBean();
    }

    /**
     * Sends the first query immediately, then polls every 3000 ms for either the remaining time or
     * a 20000 ms default. On a fresh start that is a 20 s window with ticks about 3 s apart. Each
     * tick queries only if the previous answer has arrived, and onFinish sends one last query if
     * none is pending.
     */
    private void startPayQuery() {
        if (null == payQueryBean) {
            payQueryBean = (PayQueryBean) PayBeanFactory.getInstance().getBean(mAct, PayBeanFactory.BEAN_ID_PAY_QUERY, tag);
        }
        queryPending = true; // the first query is in flight
        GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S0, ResUtils.getString(mAct, "ebpay_safe_handle"));
        payQueryBean.setResponseCallback(this);
        payQueryBean.execBean();

        // Cancels any earlier timer so that two countdowns never poll at once.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // CountDownTimer delivers its first tick right after start. queryPending is already true
        // from the query above, so that tick sends nothing.
        countDownTimer = new CountDownTimer(remainMillis > 0 ? remainMillis : 20000, 3000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Recorded even on skipped ticks, so a restart mid-countdown resumes from here
                // instead of from 20000.
                remainMillis = millisUntilFinished;
                if (queryPending) {
                    LogUtil.logd("######. onTick. query return = " + System.currentTimeMillis());
                    return;
                }
                LogUtil.logd("######. onTick. query = " + System.currentTimeMillis() + " , remain millis = " + millisUntilFinished);
                queryPending = true;
                payQueryBean.setResponseCallback(ScanCodePwdPayActivity.this);
                payQueryBean.execBean();
            }

            @Override
            public void onFinish() {
                // Zeroing this is what makes the next non-success query result show the timeout
                // dialog, and it makes a later restart use the full 20000 ms again.
                remainMillis = 0;
                if (queryPending) {
                    LogUtil.logd("######. onFinish. query return = " + System.currentTimeMillis());
                    return;
                }
                queryPending = true;
                payQueryBean.setResponseCallback(ScanCodePwdPayActivity.this);
                payQueryBean.execBean();
                LogUtil.logd("######. onTick. query = " + System.currentTimeMillis());
            }
        };
        countDownTimer.start();
    }
}
