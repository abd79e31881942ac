package com.baidu.wallet.core.beans;

import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * A screen that receives bean answers: they reach handleResponse / handleFailure on the UI thread,
 * unless the screen is finishing.
 */
public abstract class BeanActivity extends BaseActivity implements IBeanResponseCallback {

    @Override
    public void onBeanExecSuccess(final int beanId, final Object response, final String rawData) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    handleResponse(beanId, response, rawData);
                }
            }
        });
    }

    @Override
    public void onBeanExecFailure(final int beanId, final int errCode, final String errMsg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    onBeanExecFailureWithErrContent(beanId, errCode, errMsg, null);
                }
            }
        });
    }

    /** A failure with the parsed error content (null when none); default: handleFailure. */
    protected void onBeanExecFailureWithErrContent(int beanId, int errCode, String errMsg, Object errContent) {
        handleFailure(beanId, errCode, errMsg);
    }

    public abstract void handleResponse(int beanId, Object response, String rawData);

    /**
     * Handles the shared codes: 5003 (not logged in) logs out; -2, -3, -4 toast a data failure;
     * -8 shows the no-network dialog. Screens show the server message of other codes themselves.
     */
    public void handleFailure(int beanId, int errCode, String errMsg) {
        switch (errCode) {
            case 5003:
                GlobalUtils.toast(this, ResUtils.getString(this, "wallet_base_please_login"));
                AccountManager.getInstance(this).logout();
                BaiduWallet.getInstance().handlerWalletError(5003);
                break;
            case -2:
            case -3:
            case -4:
                GlobalUtils.toast(this, ResUtils.getString(this, "fp_get_data_fail"));
                break;
            case -8:
                GlobalUtils.safeShowDialog(this, DIALOG_NO_NETWORK, "");
                break;
            default:
                break;
        }
    }
}
