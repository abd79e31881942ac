/*
 * Runs the password step of a balance withdrawal: it takes the pending WithdrawRequest and pay
 * content (from the caches on a fresh start, from the saved Bundle after a restore), shows a
 * six-digit password box, and submits through WithdrawBean once all six digits are typed. A
 * success stores its outcome in the WithdrawState singleton and opens WithDrawResultActivity. A
 * failure either shows an inline error or hides the password layout behind a dialog. Backing out
 * asks for confirmation through dialog 18, and abandoning reports a client cancel before
 * finishing.
 */
package com.baidu.balance;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.balance.beans.BalanceBeanFactory;
import com.baidu.balance.beans.WithdrawBean;
import com.baidu.balance.datamodel.WithdrawRequest;
import com.baidu.balance.datamodel.WithdrawResponse;
import com.baidu.balance.state.WithdrawState;
import com.baidu.paysdk.PayCallBackManager;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.PwdRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.base.widget.SafeKeyBoardEditText;
import com.baidu.wallet.base.widget.SafeScrollView;
import com.baidu.wallet.base.widget.SixNumberPwdView;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

public class WithdrawPwdCheckActivity extends PluginBeanActivity implements
        View.OnClickListener {

    private SafeScrollView scrollView;
    private TextView payAmountText;
    private TextView paymentText;
    private Button payButton;
    private LinearLayout payLayout;
    private LinearLayout pwdPayLayout;
    private SafeKeyBoardEditText pwdInput;
    private View forgetPwdView;
    private TextView errorTip;
    private View errorLayout;
    private ImageView nextIcon;
    private TextView firstLaunchTip;
    private SixNumberPwdView pwdInputBox;
    /**
     * Kept together with withdrawRequest in the Bundle by onSaveInstanceState, so both survive the
     * activity being recreated.
     */
    private DirectPayContentResponse payContent;
    private WithdrawRequest withdrawRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null Bundle means a fresh start, so the data comes from the shared caches; otherwise
        // it comes from the keys written in onSaveInstanceState.
        if (null == savedInstanceState) {
            withdrawRequest = (WithdrawRequest) BeanRequestCache.getInstance()
                    .getBeanRequestFromCache("request_id_withdraw");
            payContent = PayDataCache.getInstance().getPayResponse();

        } else {
            withdrawRequest = (WithdrawRequest) savedInstanceState
                    .getSerializable("mRequest");
            payContent = (DirectPayContentResponse) savedInstanceState
                    .getSerializable("mUserInfo");
        }

        // Leaving before setContentView means initView, which reads withdrawRequest.mAmount, never
        // runs without a valid request and pay content.
        if (withdrawRequest == null || !withdrawRequest.checkRequestValidity() || payContent == null) {
            PayCallBackManager.callBackClientCancel();
            finish();
            return;
        }

        // Puts the request back into the cache under its own id, which matters after a restore,
        // where the request came from the Bundle and not from the cache.
        BeanRequestCache.getInstance().addBeanRequestToCache(
                withdrawRequest.getRequestId(), withdrawRequest);
        setContentView(ResUtils.layout(mAct, "wallet_base_ebpay_pwdpay_activity"));
        initView();

    }

    private void initView() {

        this.findViewById(ResUtils.id(mAct, "btn_close")).setOnClickListener(
                this);

        scrollView = (SafeScrollView) this.findViewById(ResUtils.id(mAct,
                "scrollview"));

        initActionBar("ebpay_input_mobile_pwd");// 输入支付密码

        payAmountText = (TextView) this.findViewById(ResUtils.id(mAct,
                "pay_amount"));
        payAmountText.setText(String.format(
                ResUtils.getString(mAct, "bd_wallet_yuan"),
                StringUtils.formatAmount(withdrawRequest.mAmount)));

        paymentText = (TextView) this.findViewById(ResUtils.id(mAct, "payment"));
        paymentText
                .setText(String
                        .format(ResUtils.getString(mAct, "ebpay_pwdpay_payment_pre"),
                                ResUtils.getString(mAct, "ebpay_pwdpay_balance_pay")));

        forgetPwdView = this.findViewById(ResUtils.id(mAct, "forget_pwd"));
        forgetPwdView.setOnClickListener(this);
        errorTip = (TextView) this.findViewById(ResUtils.id(mAct, "error_tip"));
        errorLayout = this.findViewById(ResUtils.id(mAct, "error_layout"));
        errorLayout.setVisibility(View.INVISIBLE);
        nextIcon = (ImageView) this.findViewById(ResUtils.id(mAct, "next"));
        nextIcon.setVisibility(View.GONE);
        firstLaunchTip = (TextView) this.findViewById(ResUtils.id(mAct,
                "score_tip_first_launch"));
        firstLaunchTip.setVisibility(View.GONE);
        payButton = (Button) this.findViewById(ResUtils.id(mAct, "pay_btn"));
        payButton.setText(ResUtils.getString(mAct, "bd_wallet_withdraw_verify_btn_txt"));
        // The generic pay layout is hidden and only the password layout is shown, so this screen
        // offers nothing but password entry.
        payLayout = (LinearLayout) findViewById(ResUtils.id(getActivity(), "pay_layout"));
        payLayout.setVisibility(View.GONE);

        pwdPayLayout = (LinearLayout) findViewById(ResUtils.id(getActivity(), "pwd_pay_layout"));
        pwdPayLayout.setVisibility(View.VISIBLE);

        LogUtil.d("", "initView. pwd input box id = " + ResUtils.id(mAct, "pwd_input_box"));
        LogUtil.d("", "initView. pwd input box = " + findViewById(ResUtils.id(mAct, "pwd_input_box")));
        pwdInputBox = (SixNumberPwdView) findViewById(ResUtils.id(mAct, "pwd_input_box"));
        pwdInput = (SafeKeyBoardEditText) pwdInputBox.findViewById(ResUtils.id(mAct, "pwd_input"));
        pwdInput.initSafeKeyBoardParams(scrollView, scrollView, payButton, false);
        pwdInput.setGap(20);
        LogUtil.d("", "initView. pwd input box add listener ");
        // The listener fires on every length change but submits only at SixNumberPwdView.PWD_LEN,
        // so a partial entry never reaches the server.
        pwdInputBox.addSixNumberPwdChangedListenter(new SixNumberPwdView.OnPwdChangedListener() {

            @Override
            public void onPwdChanged(int length) {
                if (length == SixNumberPwdView.PWD_LEN) {

                    submitPassword();
                }
            }
        });
        LogUtil.d("", "initView. pwd input box add listener 2");
    }


    /**
     * Consumes the back key by returning true: instead of closing, it asks to confirm abandoning
     * and hides the password layout while the dialog is up.
     */
    @Override
    public boolean onBackPressed() {
        GlobalUtils.safeShowDialog(mAct, 18, "");
        pwdPayLayout.setVisibility(View.GONE);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mUserInfo", payContent);
        outState.putSerializable("mRequest", withdrawRequest);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // Dialog 18 is the one onBackPressed shows. Outside touches can't dismiss it, so the
            // user leaves through a button, and only the negative button brings back the password
            // layout that onBackPressed hid.
            case 18:
                PromptDialog confirm = (PromptDialog) dialog;
                confirm.setCanceledOnTouchOutside(false);
                confirm.setMessage(ResUtils.getString(mAct, "ebpay_confirm_abandon_withdraw"));
                confirm.setNegativeBtn(ResUtils.string(mAct, "ebpay_cancel"), new View.OnClickListener() {

                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, 18);
                        pwdPayLayout.setVisibility(View.VISIBLE);
                    }
                });
                confirm.setPositiveBtn(ResUtils.string(mAct, "ebpay_abandon_withdraw"), new View.OnClickListener() {

                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, 18);
                        // Reports a client cancel before finishing, the same exit onCreate takes
                        // when its data is missing.
                        PayCallBackManager.callBackClientCancel();
                        finish();
                    }
                });

                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // 关闭首页
        if (id == ResUtils.id(mAct, "btn_close")) {
            // The close button finishes after hiding the keyboard and, unlike the abandon button
            // in dialog 18, makes no cancel callback.
            GlobalUtils.hideKeyboard(mAct.getActivity());
            finish();

        }
        // 忘记密码
        else if (id == ResUtils.id(mAct, "forget_pwd")) {
            PasswordController.getPassWordInstance().fogetPasswd(mAct,
                    new PasswordController.IPwdListener() {

                        // A successful password reset clears any earlier wrong-password error,
                        // calls BaseActivity.exitEbpay and shows a toast. onFail does nothing, so
                        // the screen stays as it was.
                        @Override
                        public void onSucceed(String result) {
                            if (errorLayout != null)
                                errorLayout.setVisibility(View.INVISIBLE);
                            BaseActivity.exitEbpay();
                            GlobalUtils.toast(mAct,
                                    ResUtils.getString(mAct, "ebpay_set_pwd_success"));
                        }

                        @Override
                        public void onFail(int resultCode, String result) {

                        }
                    });
        }
    }

    /**
     * 密码输入满6位后校验密码并提交提现请求
     */
    private void submitPassword() {
        // The wait dialog stays up until handleResponse or handleFailure dismisses it for the
        // withdraw bean id.
        GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S0, "");
        PwdRequest vrequest = new PwdRequest();
        // Carries the six digits read from the box, and is cached so that WithdrawBean can read
        // them back from BeanRequestCache when it builds its parameters.
        vrequest.mRequestType = 1;
        vrequest.mPayPass = pwdInputBox.getPwd();

        BeanRequestCache.getInstance().addBeanRequestToCache(
                vrequest.getRequestId(), vrequest);

        // The tag registers the bean with BeanManager through the factory, and onDestroy removes
        // every bean under that same tag.
        WithdrawBean bean = (WithdrawBean) BalanceBeanFactory.getInstance()
                .getBean(mAct,
                        BalanceBeanFactory.BEAN_ID_WIDTHDRAW,
                        "WithdrawPwdCheckActivity");

        bean.setResponseCallback(this);
        bean.execBean();

    }

    /**
     * Shows the password layout again when the positive button of a base-class dialog is pressed,
     * since handleFailure hides it before showing the no-network or prompt dialog.
     */
    @Override
    protected void positiveBtnOnClick() {
        pwdPayLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void handleResponse(int beanId, Object data, String message) {
        if (beanId == BalanceBeanFactory.BEAN_ID_WIDTHDRAW) {

            WithdrawResponse response = null;
            if (data instanceof WithdrawResponse) {
                response = (WithdrawResponse) data;
            }
            // The estimated message is stored only when it is non-empty, so an empty or missing
            // one leaves whatever the singleton already held.
            if (response != null && !TextUtils.isEmpty(response.estimated_msg)) {
                WithdrawState.getInstance().setEstimatedMsg(response.estimated_msg);
            }
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
            navigateToResult(true, null);

        }
    }

    @Override
    public void handleFailure(int beanId, int errorType, String message) {
        if (beanId == BalanceBeanFactory.BEAN_ID_WIDTHDRAW) {
            // Clears the six digits on every withdraw failure, so the next full entry triggers a
            // new submit.
            pwdInputBox.resetPwd();
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
            if (errorType == 100015) {// 支付密码错误
                showErrorTip(message);
                errorLayout.setVisibility(View.VISIBLE);
                forgetPwdView.setVisibility(View.VISIBLE);
            } else if (errorType == 100018) {// 支付密码被锁定
                // An empty server message falls back to the ebpay_pass_locked_tip string. Both
                // password errors keep the password layout visible and show the inline tip and the
                // forgot-password link.
                mDialogMsg = TextUtils.isEmpty(message) ? ResUtils.getString(mAct, "ebpay_pass_locked_tip") : message;
                showErrorTip(mDialogMsg);
                errorLayout.setVisibility(View.VISIBLE);
                forgetPwdView.setVisibility(View.VISIBLE);
            } else if (errorType == -8) {
                GlobalUtils.safeShowDialog(mAct, DIALOG_NO_NETWORK, "");
                pwdPayLayout.setVisibility(View.GONE);

            } else {
                mDialogMsg = message;
                GlobalUtils.safeShowDialog(mAct, DIALOG_PROMPT, "");
                pwdPayLayout.setVisibility(View.GONE);

            }
        } else {
            super.handleFailure(beanId, errorType, message);
        }
    }

    /**
     * Writes to WithdrawState before starting the result activity, so the outcome is already in
     * the singleton when the next screen opens. The amount is stored only on success and the fail
     * message only on failure. Within this class it is only called with true.
     */
    private void navigateToResult(boolean success, String failMessage) {
        WithdrawState.getInstance().setSuccess(success);
        Intent intent = new Intent(mAct, WithDrawResultActivity.class);
        // Sends 0 when BeanConstants.isBalancePlugin is set, else 2, under the plugin load flag
        // extra.
        intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", BeanConstants.isBalancePlugin ? 0 : 2);
        if (success) {
            WithdrawState.getInstance().setAmount(withdrawRequest.mAmount);
        } else {
            WithdrawState.getInstance().setFailMessage(failMessage);
        }
        startActivity(intent);
        mAct.setResult(RESULT_OK);
        finishWithoutAnim();
    }

    private void showErrorTip(String error) {
        if (errorTip != null) {
            // A null or empty message hides the tip instead of showing an empty line.
            errorTip.setVisibility(TextUtils.isEmpty(error)
                    ? View.GONE : View.VISIBLE);
            errorTip.setText(error);
        }
    }

    @Override
    public void onDestroy() {
        BeanManager.getInstance().removeAllBeans("WithdrawPwdCheckActivity");
        super.onDestroy();
    }
}
