/*
 * Shows the confirmation screen for a transfer to a person, places the order and then hands the
 * returned payment URL to the payment SDK. onCreate restores the shared TransferRequest, checks
 * its required fields, builds the views and registers for the finish event. The pay button runs
 * submitTransfer, which shows a wait dialog and executes the order bean with this activity as
 * callback. handleResponse then calls startPay, and onPayResult reacts to the SDK's status code.
 * onDestroy undoes the EventBus registration made in onCreate.
 */
package com.baidu.transfer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.pay.PayCallBack;
import com.baidu.paysdk.api.BaiduPay;
import com.baidu.transfer.beans.TransferAccountBean;
import com.baidu.transfer.beans.TransferBeanFactory;
import com.baidu.transfer.datamodel.TransferAccountOrderResponse;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.TransferRequest;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.LoadingDialog;
import com.baidu.wallet.base.widget.PluginEditText;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.eventbus.EventBus;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 向个人用户转账
 */
public class TransferAccountConfirmActivity extends PluginBeanActivity implements
        View.OnClickListener, PayCallBack {

    /**
     * Request shared by the whole flow: read from the cache or saved state, re-cached, shown in
     * the views, and given the user's description just before ordering.
     */
    private TransferRequest transferRequest;
    /**
     * Kept from the last order response of the right type; if a later response has another type,
     * this older value is still the one passed to startPay.
     */
    private TransferAccountOrderResponse orderResponse;
    private TextView accountView;
    private TextView accountNameView;
    private TextView amountView;
    private TextView payeePhoneView;
    private Button payButton;
    private PluginEditText descriptionInput;
    private ImageView backgroundImage;
    private TextView userTipsView;
    private View dotLineView;
    private RelativeLayout accountNameLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayStatisticsUtil.onEvent(mAct.getActivity(), "enterTransferAccountConfirmPage", "");
        setContentView(ResUtils.layout(mAct, "wallet_transfer_account_confirm"));
        // A first launch reads the request from the cache; a recreated activity reads it from the
        // Bundle written by onSaveInstanceState under the same key.
        if (savedInstanceState == null) {
            transferRequest = (TransferRequest) BeanRequestCache.getInstance()
                    .getBeanRequestFromCache("request_id_transfer");
        } else {
            transferRequest = (TransferRequest) savedInstanceState.getSerializable("transfer_request");
        }
        // Account, amount and payee mobile are all displayed, so if any of them is missing the
        // screen closes before views are built or the event listener is registered.
        if (transferRequest == null || transferRequest.mAccount == null || transferRequest.mPayAmount == null || transferRequest.mPayeeMobile == null) {
            finish();
            return;
        }
        // Puts the request back under the same key, so a cache lookup finds it even when it was
        // restored from the Bundle.
        BeanRequestCache.getInstance().addBeanRequestToCache("request_id_transfer", transferRequest);
        initActionBar("wallet_transfer_confirm_title");
        initViews();
        // Lets onModuleEvent close this screen when the finish event is posted; the matching
        // unregister is in onDestroy.
        EventBus.getInstance().register(this, "event_key_transfer_finished", 0, EventBus.ThreadMode.MainThread);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("transfer_request", transferRequest);
    }

    private void initViews() {

        backgroundImage = (ImageView) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_bg"));
        dotLineView = findViewById(ResUtils.id(mAct, "dot_line_view2"));
        userTipsView = (TextView) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_account_usertips"));
        // Only payee type "1" picks the wallet-user tip; any other value, including null, picks
        // the other tip.
        if ("1".equals(transferRequest.mPayee_type)) {
            userTipsView.setText(ResUtils.getString(mAct, "wallet_transfer_walletuser_tips"));
        } else {
            userTipsView.setText(ResUtils.getString(mAct, "wallet_transfer_none_baifubao_user_tips"));
        }
        accountNameLayout = (RelativeLayout) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_account_name_layout"));
        // The name row and the dotted line are hidden together when the payee name is empty; the
        // background image is swapped only when a name exists, otherwise the layout's own image
        // stays.
        accountNameLayout.setVisibility(TextUtils.isEmpty(transferRequest.mPayeeName) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(transferRequest.mPayeeName)) {
            backgroundImage.setImageDrawable(ResUtils.getDrawable(mAct, "wallet_transfer_account_bg"));
        }
        dotLineView.setVisibility(TextUtils.isEmpty(transferRequest.mPayeeName) ? View.GONE : View.VISIBLE);
        accountView = (TextView) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_account"));
        accountView.setText(transferRequest.mAccount);

        accountNameView = (TextView) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_account_username"));
        accountNameView.setText(transferRequest.mPayeeName);

        amountView = (TextView) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_account_amount"));
        // The amount string is shown as is with a unit suffix, so "100.00" becomes "100.00 元".
        amountView.setText(transferRequest.mPayAmount + " 元");

        payeePhoneView = (TextView) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_payee_phone"));
        payeePhoneView.setText(transferRequest.mPayeeMobile);

        descriptionInput = (PluginEditText) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_account_description"));

        payButton = (Button) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_gotopay_btn"));
        // The pay button uses its own listener, so the activity-level onClick is never reached
        // from it.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTransfer();
            }
        });

    }

    public void onModuleEvent(EventBus.Event event) {
        if ("event_key_transfer_finished".equals(event.mEventKey)) {
            //关闭窗口
            finishWithoutAnim();
        }
    }

    /**
     * Empty, and no view in this class registers the activity itself as its click listener.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * 转账
     */
    private void submitTransfer() {
        // Ignores rapid repeat taps so that one tap places at most one order.
        if (CheckUtils.isFastDoubleClick()) {
            return;
        }
        // Set before the dialog is shown because onPrepareDialog reads it as the loading text.
        mDialogMsg = ResUtils.getString(mAct, "wallet_base_loading");
        GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S0, "");
        // Copied at submit time, so the request carries the text as it is when the button is
        // pressed.
        transferRequest.mPayeeReason = descriptionInput.getText().toString();
        TransferAccountBean orderBean = (TransferAccountBean) TransferBeanFactory
                .getInstance().getBean(mAct, TransferBeanFactory.BEAN_ID_ACCOUNT_ORDER, "TransferAccountConfirmActivity");
        // Routes the result to handleResponse or handleFailure below.
        orderBean.setResponseCallback(this);
        orderBean.execBean();
    }

    /**
     * 下单后发起支付
     *
     * @param payUrl 支付地址
     */
    private void startPay(String payUrl) {
        // With no URL nothing happens; the wait dialog has already been dismissed in
        // handleResponse.
        if (payUrl == null) {
            return;
        }
        // Extra payment parameters: the login type as a string, the login token and a fixed source
        // tag.
        Map<String, String> map = new HashMap<String, String>();
        map.put("userType", String
                .valueOf(BaiduWallet.getInstance().getLoginType()));
        map.put("tokenValue", BaiduWallet.getInstance().getLoginToken());
        map.put("pay_from", "pay_from_zhuanzhang");
        BaiduPay.getInstance().doPay(mAct, payUrl, this, map);
    }

    @Override
    public void initActionBar(String title) {
        super.initActionBar(title);
    }

    @Override
    public void handleResponse(int requestId, Object obj, String dialogMsg) {
        // The wait dialog is dismissed on every response before the request id is checked.
        GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        if (requestId == TransferBeanFactory.BEAN_ID_ACCOUNT_ORDER) {
            if (obj instanceof TransferAccountOrderResponse) {
                orderResponse = (TransferAccountOrderResponse) obj;
            }
            if (orderResponse != null) {
                startPay(orderResponse.jump_url);
            }
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_WAIT_S0) { // loading
            LoadingDialog loadingDialog = (LoadingDialog) dialog;
            loadingDialog.setMessage(mDialogMsg);
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void handleFailure(int requestId, int errorCode, String failTip) {
        // Order failures only show the server's tip and leave the screen open; other request ids
        // go to the base class.
        GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        if (requestId == TransferBeanFactory.BEAN_ID_ACCOUNT_ORDER) {
            GlobalUtils.toast(mAct, failTip);
        } else {
            super.handleFailure(requestId, errorCode, failTip);
        }
    }

    @Override
    public void onPayResult(int statusCode, String webUrl) {
        // Status 2 dismisses the dialog; 1 toasts, sets RESULT_OK and closes; 0 does nothing; any
        // other value toasts a failure and dismisses the dialog.
        if (statusCode == 2) {
            //支付取消
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        } else if (statusCode == 1) {
            //支付成功
            GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_transfering"));
            setResult(Activity.RESULT_OK);
            finishWithoutAnim();
        } else if (statusCode != 0) {
            //失败
            GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_transfer_fail"));
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        }

    }

    @Override
    public boolean isHideLoadingDialog() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate so the bus no longer holds this activity after it
        // is destroyed.
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }
}
