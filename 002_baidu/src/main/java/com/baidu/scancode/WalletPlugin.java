/*
 * Plugin that asks the server for a first scan code as soon as it is created, then routes the
 * outcome. A wait dialog is shown before the request and dismissed in both callbacks. Success
 * stores the response and opens ShowCodeActivity. Failure codes lead to OpenScanCodeActivity, a
 * no-network dialog, a logout, an identity-normalization step that retries, or a toast, and most
 * paths then finish the plugin without animation. checkPwdActivity is a separate entry: after a
 * password check succeeds it records the check time through ScanCodeProtection and shows the code.
 */
package com.baidu.scancode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.scancode.beans.CreateScanCodeBean;
import com.baidu.scancode.beans.ScanCodeBeanFactory;
import com.baidu.scancode.datamodel.CreateScanCodeResponse;
import com.baidu.scancode.ui.OpenScanCodeActivity;
import com.baidu.scancode.ui.ShowCodeActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.plugins.pluginfake.Plugin;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.PassUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.util.Map;

public final class WalletPlugin extends Plugin {

	    /**
	     * Created lazily on the first request and reused afterwards, so a retry after
	     * normalization resets and resends the same bean.
	     */
	    private CreateScanCodeBean createBean;

	    /**
	     * Set only by a successful create request, and passed to ShowCodeActivity as the
	     * "create_code" extra.
	     */
	    CreateScanCodeResponse createResponse = null;

	    private static final String LOG_TAG = WalletPlugin.class
	            .getSimpleName();

	    /**
	     * Bound to the main looper, so error UI posted from the failure callback runs on the UI
	     * thread.
	     */
	    Handler handler = new Handler(Looper.getMainLooper());

	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        requestScanCode();
	    }

	    private void requestScanCode() {
	        GlobalUtils.safeShowDialog(getActivity(), DIALOG_WAIT_S0, "");
	        if (createBean == null) {
	            createBean = (CreateScanCodeBean) ScanCodeBeanFactory.getInstance()
	                    .getBean(getActivity(),
	                            ScanCodeBeanFactory.CREATE_SCAN_CODE, LOG_TAG);
	        }
	        // Pay type "0" with no card and no current pay code. CREATE_FIRST_SCAN_CODE becomes
	        // the id that the bean's getBeanId reports for this request.
	        createBean.setParams("0", null, null, ScanCodeBeanFactory.CREATE_FIRST_SCAN_CODE);
	        createBean.setResponseCallback(new IBeanResponseCallback() {

	            public void onBeanExecSuccess(int bean, Object response,
	                                          String msg) {
	                GlobalUtils.safeDismissDialog(getActivity(), DIALOG_WAIT_S0);
	                createResponse = (CreateScanCodeResponse) response;
	                showCode(getActivity());
	            }

	            public void onBeanExecFailure(int bean, final int errorCode, final String errorMsg) {
	                GlobalUtils.safeDismissDialog(getActivity(), DIALOG_WAIT_S0);
	                // Codes 65231–65233 open OpenScanCodeActivity with the code, then fall through
	                // to the finish below. Codes 65237 and 100015 return without finishing, which
	                // leaves the plugin open. Every other code except 100018 goes to handleError
	                // on the main thread.
	                if (errorCode == 65231 || errorCode == 65232
                        || errorCode == 65233) {
                    openScanCode(getActivity(), errorCode);
                } else if (errorCode == 65237 ||
                        errorCode == 100015) {
                    return ;
                } else if (errorCode != 100018) {
	                handler.post(new Runnable() {

	                    @Override
	                    public void run() {
	                        String msg = TextUtils.isEmpty(errorMsg) ? ResUtils.getString(getActivity(), "fp_get_data_fail") : errorMsg;
	                        handleError(errorCode, msg);
	                        // -8 keeps the plugin alive behind the no-network dialog. 100035 and
	                        // 100036 keep it alive for the normalization callback, which either
	                        // retries or finishes.
	                        if (errorCode != -8 && errorCode != 100035 && errorCode != 100036) {
	                            finishWithoutAnim();
	                        }
	                    }

	                });
	                // Without this return the plugin would finish at once, even for the codes that
	                // must keep it open.
	                return;
	            }
	                // Reached by the 65231-65233 branch and by code 100018, which gets no message
	                // and only finishes.
	                finishWithoutAnim();
	            }
	        });
	        createBean.execBean();
	    }

	    /**
	     * Maps each error code to UI. 5003 toasts a login prompt, logs out and reports 5003 to the
	     * wallet. -2, -3 and -4 show the generic data-fail toast and ignore msg. -8 shows the
	     * no-network dialog. 100035 and 100036 start pass normalization, and any other code toasts
	     * msg.
	     */
	    private void handleError(int code, String msg) {
	        if (code == 5003) {
	            GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(),
	                    "wallet_base_please_login"));
	            AccountManager.getInstance(getActivity()).logout();
	            BaiduWallet.getInstance().handlerWalletError(
	                    5003);
	        } else if (code == -2) {
	            GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(),
	                    "fp_get_data_fail"));
	        } else if (code == -3) {
	            GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(),
	                    "fp_get_data_fail"));
	        }  else if (code == -4) {
                GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(),
                        "fp_get_data_fail"));
            } else if (code == -8) {
	            GlobalUtils.safeShowDialog(getActivity(), DIALOG_NO_NETWORK, "");
	        } else if (code == 100035
                    || code == 100036) {
	            final String tempMsg = msg;
	            // Uses type 2 for 100036 and type 1 for 100035. If the base onNormalize returns
	            // true the scan code is requested again; otherwise the plugin finishes. The
	            // override itself returns false in both cases.
	            PassUtil.passNormalized(getActivity(), tempMsg,
                        code == 100036 ? 2 : 1,
                        new PassUtil.PassNormalize() {
                            @Override
                            public boolean onNormalize(Context ctx, int type, Map param) {
                                if (super.onNormalize(ctx, type, param)) {
                                    requestScanCode();
                                } else {
                                    WalletPlugin.this.finish();
                                }
                                return false;
                            }
                        });
            } else {
	            GlobalUtils.toast(getActivity(), msg);
            }
	    }

	    /**
	     * Called after a successful create and after a password check; it sends whatever
	     * createResponse currently holds, then finishes the plugin.
	     */
	    final void showCode(Context ctx) {
	        Intent i = new Intent();
	        i.setClass(ctx,
	                ShowCodeActivity.class);
	        i.putExtra("create_code", createResponse);
            // Inside this branch isScanCodePlugin is false, so the ternary always puts 2.
            if(!BeanConstants.isScanCodePlugin) {
                i.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", BeanConstants.isScanCodePlugin ? 0 : 2);
            }
	        startActivity(i);
	        finishWithoutAnim();
	    }

    /**
     * Unlike showCode this does not finish; the failure callback finishes after calling it.
     */
    private void openScanCode(Context ctx, int errorCode) {
        Intent i = new Intent();
        i.setClass(ctx,
                OpenScanCodeActivity.class);
        if(!BeanConstants.isScanCodePlugin) {
            i.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", BeanConstants.isScanCodePlugin ? 0 : 2);
        }
        i.putExtra("openScanCodeKey", errorCode);
        startActivity(i);
    }

    /**
     * On success it saves the password, stamps the check time as milliseconds in a string, enables
     * protection, clears the PayDataCache home flag and shows the code. On failure it finishes the
     * plugin.
     */
    public void checkPwdActivity(Context ctx) {
            PasswordController.getPassWordInstance().checkPwd(ctx,
                    "from_b_sao_c_type", new PasswordController.IPwdListener() {

                        public void onSucceed(String pwd) {
                            PasswordController.getPassWordInstance().setMobilePassword(getActivity(), pwd);
                            ScanCodeProtection.getInstance().saveCheckTime(ctx, System.currentTimeMillis() + "");
                            ScanCodeProtection.getInstance().setProtectionEnabled(true);
                            PayDataCache.getInstance().setmPpHome(false);
                            showCode(getActivity());
                        }

                        public void onFail(int code, String msg) {
                            finish();
                        }

                    });
    }
	}
