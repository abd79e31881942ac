package com.baidu.wallet.core.plugins.pluginfake;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.plugins.pluginproxy.BaseWalletProxyActivity;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * Base of the hosted feature screens that run beans. Bean results reach handleResponse and
 * handleFailure on the UI thread; the login and network codes get a shared treatment.
 */
public abstract class PluginBeanActivity extends PluginFakeActivity implements IBeanResponseCallback {

    public static final int RESULT_OK = Activity.RESULT_OK;

    /**
     * The hosting proxy, set in onCreate before subclass code runs.
     */
    protected BaseWalletProxyActivity mAct;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAct = getActivity();
    }

    @Override
    public void onBeanExecSuccess(final int beanId, final Object response, final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mAct == null || mAct.isFinishing()) {
                    return;
                }
                handleResponse(beanId, response, msg);
            }
        });
    }

    @Override
    public void onBeanExecFailure(final int beanId, final int errorCode, final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mAct == null || mAct.isFinishing()) {
                    return;
                }
                handleFailure(beanId, errorCode, msg);
            }
        });
    }

    public abstract void handleResponse(int beanId, Object response, String msg);

    /**
     * Shared treatment of 5003 (login), -2/-3/-4 (no data) and -8 (no network). Other codes are
     * left to the subclass.
     */
    public void handleFailure(int beanId, int errorCode, String msg) {
        if (errorCode == 5003) {
            GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_base_please_login"));
            AccountManager.getInstance(mAct).logout();
            BaiduWallet.getInstance().handlerWalletError(5003);
        } else if (errorCode == -2 || errorCode == -3 || errorCode == -4) {
            GlobalUtils.toast(mAct, ResUtils.getString(mAct, "fp_get_data_fail"));
        } else if (errorCode == -8) {
            GlobalUtils.safeShowDialog(mAct, DIALOG_NO_NETWORK, "");
        }
    }

    /**
     * Runs when the confirm button of the prompt dialog is pressed, after it is dismissed.
     */
    protected void positiveBtnOnClick() {
    }

    /**
     * The prompt dialog gets a confirm button that dismisses it and calls positiveBtnOnClick.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_PROMPT) {
            PromptDialog promptDialog = (PromptDialog) dialog;
            promptDialog.setPositiveBtn(ResUtils.string(mAct, "ebpay_confirm"), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GlobalUtils.safeDismissDialog(mAct, DIALOG_PROMPT);
                    positiveBtnOnClick();
                }
            });
        }
    }
}
