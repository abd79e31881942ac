/*
 * Turns the outcome of a pay bean into the next screen. A successful card (SMS) or credit payment
 * is copied into a PayResultContent and passed to PayController.paySucess. A failure closes the
 * wait dialog and shows the no-network dialog or an error tip. Error 15500 that carries
 * CardInfoUpdateContent opens dialog 34 instead, and its buttons run the overridable
 * TipDialogAction hooks. mDialogMsg is shared by the failure handlers and onPrepareDialog, so it
 * is always set before the dialog is shown. mCardInfoUpdateContent is written on the 15500 path
 * and read later by the positive button.
 */
package com.baidu.paysdk.ui;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.datamodel.BalancePayResponse;
import com.baidu.paysdk.datamodel.CardInfoUpdateContent;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.core.beans.BeanActivity;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * Shared behaviour of the pay screens: success of a card or credit payment, the update-card tip
 * (dialog 34) and the default error dialogs.
 */
public abstract class PayBaseActivity extends BeanActivity {

    protected boolean isOneKeyPay;

    /**
     * Stays null until error 15500 arrives with card data; the positive button of dialog 34 hands
     * it to PayController.updateCardInfoPay.
     */
    protected CardInfoUpdateContent mCardInfoUpdateContent;

    /** Negative button of dialog 34: closes it. */
    protected TipDialogAction getNegBtnFuncOfUpdateTipDlg() {
        // A new action is built on each call, so a subclass can override this method to change
        // what the cancel button does.
        return new TipDialogAction() {
            @Override
            public void execute() {
                GlobalUtils.safeDismissDialog(PayBaseActivity.this, 34);
            }
        };
    }

    /** Positive button of dialog 34, run before the card update starts: nothing by default. */
    protected TipDialogAction getPosBtnFuncOfUpdateTipDlg() {
        return new TipDialogAction() {
            @Override
            public void execute() {
            }
        };
    }

    /** Stops the SMS count-down (the SMS screens override it). */
    protected void stopCountDown() {
    }

    /** Card (13) and credit (263) payments: the result page. */
    @Override
    public void handleResponse(int beanId, Object response, String msg) {
        // Any other bean id returns at once and leaves the wait dialog open, so a subclass that
        // runs other beans handles them in its own override.
        if (beanId != PayBeanFactory.BEAN_ID_SMS_PAY
                && beanId != PayBeanFactory.BEAN_ID_CREDIT_PAY) {
            return;
        }
        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
        PayResultActivity.PayResultContent result = new PayResultActivity.PayResultContent();
        // A response of any other type still opens the result page, with an empty
        // PayResultContent.
        if (response instanceof BalancePayResponse) {
            BalancePayResponse pay = (BalancePayResponse) response;
            result.notify = pay.notify;
            result.paytype_desc = pay.paytype_desc;
            result.coupon_msg = pay.coupon_msg;
            // The business part is optional; without it the recharge message and expected time
            // stay unset.
            if (pay.business != null) {
                result.stream_recharge_msg = pay.business.stream_recharge_msg;
                result.expected_time = pay.business.expected_time;
            }
            result.coupon_find_prompt = pay.coupon_find_prompt;
            result.total_amount = pay.total_amount;
            result.cash_amount = pay.cash_amount;
            result.discount_amount = pay.discount_amount;
            result.pay_detail_info = pay.pay_detail_info;
            result.paytype_info = pay.paytype_info;
        }
        PayController.getInstance().paySucess(this, result, false);
    }

    /** -8: no-network dialog; else the message in dialog 12 (5003 as BeanActivity does). */
    @Override
    public void handleFailure(int beanId, int errCode, String errMsg) {
        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
        if (errCode == 5003) {
            super.handleFailure(beanId, errCode, errMsg);
        } else if (errCode == -8) {
            GlobalUtils.safeShowDialog(this, DIALOG_NO_NETWORK, "");
        } else {
            // An empty server message falls back to the fp_get_data_fail string. The message is
            // stored before the tip dialog is shown.
            mDialogMsg = TextUtils.isEmpty(errMsg) ? ResUtils.getString(this, "fp_get_data_fail") : errMsg;
            GlobalUtils.safeShowDialog(this, DIALOG_TIP_CLOSE, "");
        }
    }

    /** 15500 with card data to update: the update tip (34). */
    @Override
    protected void onBeanExecFailureWithErrContent(int beanId, int errCode, String errMsg, Object errContent) {
        // Both checks must hold. Code 15500 without CardInfoUpdateContent, or any other code, goes
        // to the base handling.
        if (errCode == 15500 && errContent instanceof CardInfoUpdateContent) {
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            mCardInfoUpdateContent = (CardInfoUpdateContent) errContent;
            mDialogMsg = errMsg;
            GlobalUtils.safeShowDialog(this, 34, "");
        } else {
            super.onBeanExecFailureWithErrContent(beanId, errCode, errMsg, errContent);
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Only dialog 34 is filled in here; every other id is prepared by the base class.
        if (id != 34) {
            super.onPrepareDialog(id, dialog);
            return;
        }
        // Dialog 34 is treated as a PromptDialog; a dialog of another class would fail this cast.
        PromptDialog prompt = (PromptDialog) dialog;
        // mDialogMsg holds the errMsg stored with the 15500 content.
        prompt.setMessage(mDialogMsg);
        prompt.setCanceledOnTouchOutside(false);
        prompt.setNegativeBtn(ResUtils.string(this, "ebpay_cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hook is fetched when the button is clicked, so a subclass override is used
                // each time.
                getNegBtnFuncOfUpdateTipDlg().execute();
            }
        });
        prompt.setPositiveBtn(ResUtils.string(this, "ebpay_confirm"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps run in order: close the tip, run the subclass hook, then start the card
                // update with the content saved from the error.
                GlobalUtils.safeDismissDialog(PayBaseActivity.this, 34);
                getPosBtnFuncOfUpdateTipDlg().execute();
                PayController.getInstance().updateCardInfoPay(PayBaseActivity.this, mCardInfoUpdateContent);
            }
        });
    }
}
