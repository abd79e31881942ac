package com.baidu.wallet.core.plugins.pluginfake;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.baidu.paysdk.PayCallBackManager;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.ui.widget.IdentifyCodeGetFailDialog;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.BdActionBar;
import com.baidu.wallet.base.widget.LoadingDialog;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.base.widget.PromptImageDialog;
import com.baidu.wallet.base.widget.PromptTipDialog;
import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.plugins.pluginproxy.BaseWalletProxyActivity;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * 代理Activity的父类
 */
public class PluginFakeActivity extends PluginBase implements NoProguard {

    /**
     * 等待动画
     */
    public static final int DIALOG_WAIT_S0 = 0;

    /**
     * Loading dialog that the user can cancel; cancelling it is passed to the proxy as a back
     * press (see onPrepareDialog).
     */
    public static final int DIALOG_WAIT_S1 = -1;

    /**
     * Loading dialog that the user can cancel; cancelling it calls cancleRequest instead of going
     * back.
     */
    public static final int DIALOG_WAIT_S2 = -2;

    /**
     * 显示带有image的dialog
     */
    public static final int DIALOG_IMAGE_TIP = 2;

    /**
     * 显示提示对话框
     */
    public static final int DIALOG_PROMPT = 3;
    /**
     * 退出收银台
     */
    public static final int DIALOG_EXIT_CLIENT = 4;

    /**
     * 无网络的ActionDialog
     */
    public static final int DIALOG_NO_NETWORK = 11;

    /**
     * Prompt showing mDialogMsg with a single confirm button that only dismisses it.
     */
    public static final int DIALOG_TIP_CLOSE = 12;

    /**
     * Created as a PromptTipDialog; onPrepareDialog leaves it unconfigured.
     */
    public static final int DIALOG_TIP_MOBILE = 13;

    /**
     * 补全信息成功
     */
    public static final int DIALOG_TIP_COMPLETE = 15;

    /**
     * 登录账户被冻结
     */
    public static final int DIALOG_ACCOUNT_LOCKED = 17;

    /**
     * 简版支付密码支付的支付确认界面
     */
    public static final int DIALOG_PWDPAY_CONFIM = 18;

    /**
     * 支持短信的DIALOG
     */
    public static final int DIALOG_ITP_SMS = 23;

    /**
     * Message text read by onPrepareDialog for DIALOG_PROMPT and DIALOG_TIP_CLOSE, so it must be
     * assigned before those dialogs are prepared; with the default it shows an empty message.
     */
    public String mDialogMsg = "";

    /**
     * Null until setActivityProxy runs; nearly every method below dereferences it without a null
     * check.
     */
    private BaseWalletProxyActivity proxyActivity = null;

    private static final String logTag = PluginFakeActivity.class.getSimpleName();

    public PluginFakeActivity() {
        // Passes no proxy to PluginBase; the proxy is attached afterwards through
        // setActivityProxy.
        super(null);
    }

    public final void runOnUiThread(Runnable action) {
        proxyActivity.runOnUiThread(action);
    }

    public void setActivityProxy(BaseWalletProxyActivity activityProxy) {
        // Registers the proxy with PluginBase and also keeps a typed reference, so the
        // activity-specific forwarding methods can reach it.
        super.setPluginProxy(activityProxy);
        proxyActivity = activityProxy;
    }

    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(logTag, "onCreate. class = " + this.getClass().getSimpleName());
        // getPluginName reads from the proxy, so the proxy must already be attached when onCreate
        // runs.
        PayStatisticsUtil.onPageStart(proxyActivity.getActivity(), getPluginName(), this.getClass().getSimpleName());
    }

    public void onResume() {
        LogUtil.d(logTag, "onResume. class = " + this.getClass().getSimpleName());
    }

    public void onStart() {
        LogUtil.d(logTag, "onStart. class = " + this.getClass().getSimpleName());
    }

    public void onStop() {
        LogUtil.d(logTag, "onStop. class = " + this.getClass().getSimpleName());
    }

    public void onPause() {
        LogUtil.d(logTag, "onPause. class = " + this.getClass().getSimpleName());
    }

    public void onDestroy() {
        LogUtil.d(logTag, "onDestroy. class = " + this.getClass().getSimpleName());
    }

    public void onSaveInstanceState(Bundle outState) {
        LogUtil.d(logTag, "onSaveInstanceState. class = " + this.getClass().getSimpleName());
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.d(logTag, "onRestoreInstanceState. class = " + this.getClass().getSimpleName());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(logTag, "onActivityResult. class = " + this.getClass().getSimpleName());
    }

    public Dialog onCreateDialog(int id) {
        LogUtil.d(logTag, "onCreateDialog. id = " + id);
        // Ids 0, -1 and -2 give a LoadingDialog, 13 a PromptTipDialog, 2 a PromptImageDialog and
        // 23 an IdentifyCodeGetFailDialog. Every other id falls to PromptDialog; for example, id 4
        // yields a PromptDialog, which onPrepareDialog then casts and fills in.
        switch (id) {
            case DIALOG_WAIT_S0:
            case DIALOG_WAIT_S1:
            case DIALOG_WAIT_S2:
                return new LoadingDialog(proxyActivity);
            case DIALOG_TIP_MOBILE:
                return new PromptTipDialog(proxyActivity);
            case DIALOG_IMAGE_TIP:
                return new PromptImageDialog(proxyActivity);
            case DIALOG_ITP_SMS:
                return new IdentifyCodeGetFailDialog(proxyActivity);
            default:
                return new PromptDialog(proxyActivity);
        }
    }

    public void onPrepareDialog(int id, Dialog dialog) {
        LogUtil.d(logTag, "onPrepareDialog. id = " + id);
        // Each cast assumes the dialog came from onCreateDialog with the same id. A subclass that
        // returns another type for one of these ids would hit a ClassCastException here.
        switch (id) {
            case DIALOG_WAIT_S0:
                LoadingDialog waitS0Dialog = (LoadingDialog) dialog;
                // Not cancelable, so the back key cannot close this loading dialog.
                waitS0Dialog.setCancelable(false);
                break;
            case DIALOG_WAIT_S1:
                LogUtil.i("xl",
                        "PluginFake.DIALOG_WAIT");
                LoadingDialog waitS1Dialog = (LoadingDialog) dialog;
                waitS1Dialog.setCancelable(true);
                waitS1Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LogUtil.i("xl",
                                "PluginFake.onDialogCancle@dialog_s1");
                        // Cancelling this loading dialog is treated as a back press on the host
                        // activity.
                        proxyActivity.onBackPressed();
                    }
                });
                break;
            case DIALOG_WAIT_S2:
                LoadingDialog waitS2Dialog = (LoadingDialog) dialog;
                waitS2Dialog.setCancelable(true);
                waitS2Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LogUtil.i("xl",
                                "PluginFake.onDialogCancle@dialog_s2");
                        // Goes to the cancleRequest hook, which is empty here unless a subclass
                        // overrides it.
                        cancleRequest();
                    }
                });
                break;
            // 对话框提示
            case DIALOG_PROMPT:
                final PromptDialog promptDlalog = (PromptDialog) dialog;
                promptDlalog.setMessage(mDialogMsg);
                promptDlalog.setCanceledOnTouchOutside(false);
                // Leaves only the positive button, so the dialog has a single button.
                promptDlalog.hideNegativeButton();
                break;
            case DIALOG_EXIT_CLIENT:
                final PromptDialog exitPromptDlg = (PromptDialog) dialog;
                exitPromptDlg.setCanceledOnTouchOutside(false);
                exitPromptDlg.setMessage(ResUtils.getString(proxyActivity,
                        "ebpay_confirm_abandon_pay"));
                exitPromptDlg.setNegativeBtn(
                        ResUtils.string(proxyActivity, "ebpay_cancel"),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // The negative choice only closes the dialog, and the payment flow
                                // carries on.
                                GlobalUtils.safeDismissDialog(proxyActivity, DIALOG_EXIT_CLIENT);
                            }
                        });
                exitPromptDlg.setPositiveBtn(
                        ResUtils.string(proxyActivity, "ebpay_abandon_pay"), new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // The dialog is dismissed before the client is told of the cancel.
                                GlobalUtils.safeDismissDialog(proxyActivity, DIALOG_EXIT_CLIENT);
                                PayCallBackManager.callBackClientCancel();
                            }
                        });
                break;
            case DIALOG_NO_NETWORK:
                PromptDialog mBankDialog = (PromptDialog) dialog;
                mBankDialog.setMessage(ResUtils.string(proxyActivity, "ebpay_no_network"));
                mBankDialog.setCanceledOnTouchOutside(false);
                mBankDialog.setNegativeBtn(
                        ResUtils.string(proxyActivity, "ebpay_cancel"),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // Cancel only closes the dialog, without opening settings.
                                GlobalUtils.safeDismissDialog(proxyActivity, DIALOG_NO_NETWORK);
                            }
                        });
                mBankDialog.setPositiveBtn(
                        ResUtils.string(proxyActivity, "ebpay_setting"),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                GlobalUtils.safeDismissDialog(proxyActivity, DIALOG_NO_NETWORK);
                                try {
                                    // Opens the system settings screen through the proxy with
                                    // request code 0. Any exception, such as no activity handling
                                    // the intent, is logged instead of thrown.
                                    startActivityForResult(new Intent(
                                            Settings.ACTION_SETTINGS), 0);
                                } catch (Exception e) {
                                    LogUtil.e(logTag, "onPrepareDialog. " +
                                            "DIALOG_NO_NETWORK. onClick", e);
                                }
                            }
                        });
                break;
            case DIALOG_TIP_CLOSE:
                PromptDialog tipDlg = (PromptDialog) dialog;
                tipDlg.setMessage(mDialogMsg);
                tipDlg.setCanceledOnTouchOutside(false);
                tipDlg.setPositiveBtn(ResUtils.string(proxyActivity, "ebpay_confirm"), new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        GlobalUtils.safeDismissDialog(proxyActivity, DIALOG_TIP_CLOSE);
                    }
                });
                tipDlg.hideNegativeButton();
                break;
            // Ids 2, 13, 15, 17, 18 and 23 get no setup here and are shown as created.
            default:
                break;
        }
    }

    /**
     * Base hooks return false and take no action; subclasses override them to change this.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Empty hook, called when DIALOG_WAIT_S2 is cancelled by the user.
     */
    protected void cancleRequest() {

    };
    // // // // <!-- Activity的API Start

    // 由Activity实现
    public void startActivity(Intent intent) {

        LogUtil.d(logTag, "onCreate. class = " + this.getClass().getSimpleName());
        // Launches through the proxy, so the host activity's context and task are used.
        proxyActivity.startActivity(intent);
    }

    public ComponentName startService(Intent service) {
        LogUtil.d(logTag, "onCreate. class = " + this.getClass().getSimpleName());
        return proxyActivity.startService(service);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        LogUtil.d(logTag, "onCreate. class = " + this.getClass().getSimpleName());
        proxyActivity.startActivityForResult(intent, requestCode);
    }

    public void startActivityForResultWithoutAnim(Intent intent, int requestCode) {
        LogUtil.d(logTag, "onCreate. class = " + this.getClass().getSimpleName());
        // Forwards to the proxy's variant that starts the activity without a transition animation.
        proxyActivity.startActivityForResultWithoutAnim(intent, requestCode);
    }

    public void setResult(int resultCode) {
        // The result is set on the proxy activity, which is what the launching caller receives.
        proxyActivity.setResult(resultCode);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        proxyActivity.addContentView(view, params);
    }

    public void setContentView(int layoutResID) {
        // The layout is inflated into the proxy activity's window, so the resource id must be one
        // the proxy can resolve.
        proxyActivity.setContentView(layoutResID);
    }

    public void setContentView(View view) {
        proxyActivity.setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        proxyActivity.setContentView(view, params);
    }

    // // // // End Activity的几个关键方法 -->

    public BaseWalletProxyActivity getActivity() {
        // Exposes the host activity for calls this class does not forward.
        return proxyActivity;
    }

    // 代理实现的Activity的API Start

    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return proxyActivity.bindService(service, conn, flags);
    }

    public final void dismissDialog(int id) {
        // Dismisses by id on the proxy, matching the ids handled in onCreateDialog.
        proxyActivity.dismissDialog(id);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // The dispatch hooks return false by default and do not pass the event anywhere.
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return false;
    }

    public View findViewById(int id) {
        // Searches the proxy's content, so it returns views only after setContentView has been
        // called.
        return proxyActivity.findViewById(id);
    }

    public void finish() {
        proxyActivity.finish();
    }

    public void finishWithoutAnim() {
        proxyActivity.finishWithoutAnim();
    }

    // // // // End Activity的API -->

    /**
     * 初始化标题栏
     *
     * @param id 标题的ID
     */
    public void initActionBar(final String id) {
        // The bar is looked up by the resource name "bdactionbar", and id is a string resource
        // name for the title, not a view id. If the layout has no such bar, nothing happens.
        final BdActionBar bar = (BdActionBar) findViewById(ResUtils.id(proxyActivity, "bdactionbar"));
        if (null != bar) {
            bar.setTitle(ResUtils.string(proxyActivity, id));
            bar.setTitleAlignment(1);
            bar.setTitleColor(Color.WHITE);
            bar.setLeftZoneOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    // Hides the soft keyboard before the host activity finishes.
                    GlobalUtils.hideKeyboard(proxyActivity.getActivity());
                    proxyActivity.finish();
                }

            });
        }
    }

    /**
     * 初始化标题栏(不带回退按钮)
     *
     * @param id 标题栏ID
     */
    public void initActionBarWithoutBack(final String id) {
        final BdActionBar bar = (BdActionBar) findViewById(
                ResUtils.id(proxyActivity, "bdactionbar"));
        if (null != bar) {
            // Unlike initActionBar, this sets a tab-bar background and hides the left zone, so the
            // bar offers no back control.
            bar.setBackgroundResource(
                    ResUtils.drawable(proxyActivity, "wallet_base_tab_bar_bg"));
            bar.setTitle(ResUtils.string(proxyActivity, id));
            bar.setTitleAlignment(1);
            bar.setTitleColor(Color.WHITE);
            bar.hideLeftZone();
        }
    }

    /**
     * 首页的标题栏
     *
     * @param id 标题栏ID
     */
    public void initHomeActionBar(final String id) {
        final BdActionBar bar = (BdActionBar) findViewById(ResUtils.id(proxyActivity, "bdactionbar"));
        if (null != bar) {
            bar.setTitle(ResUtils.string(proxyActivity, id));
            bar.setTitleAlignment(1);
            bar.setTitleColor(Color.WHITE);
            bar.setLeftZoneOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    // When BeanConstants.mHasHomePage is false, the cache flag is set before
                    // finishing. When it is true, only the keyboard is hidden and the activity
                    // finishes.
                    if (!BeanConstants.mHasHomePage) {
                        PayDataCache.getInstance().setmPpHome(true);
                    }
                    GlobalUtils.hideKeyboard(proxyActivity.getActivity());
                    proxyActivity.finish();
                }

            });
        }
    }

    public String getPluginName() {
        // Taken from the proxy, so it is valid only once the proxy is attached.
        return proxyActivity.getPluginName();
    }

    public Context getApplicationContext() {
        return proxyActivity.getApplicationContext();
    }

    /**
     * 显示软键盘
     */
    protected void showKeyboard(final View view) {
        LogUtil.logd("showKeyboard");
        // A null view returns early, with only the log entry made.
        if (view == null) {
            return;
        }
        // Posts to the view's queue and shows the soft input 100 ms later instead of at once; the
        // input method manager comes from the proxy activity.
        view.postDelayed(new Runnable() {

            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) proxyActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(view, 0);
            }

        }, 100);
    }

}
