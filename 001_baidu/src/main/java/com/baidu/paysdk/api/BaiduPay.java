/*
 * Singleton that starts one SDK flow at a time and holds that flow's result callback until the
 * flow ends. init, startPay and startBind each run a UserInfoBean request. Its
 * DirectPayContentResponse is decrypted and stored through storeCashier, after which a pay flow
 * hands control to PayController and a bind flow opens BindCardNoActivity. startPay, doBindCardExt
 * and doBindCard each drop the callbacks of the other kinds, so PayCallBackManager's getPayBack /
 * reportBind reach the running flow. Held callbacks are nulled before they are invoked, so each
 * flow reports at most once.
 */
package com.baidu.paysdk.api;

import java.math.BigDecimal;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.android.pay.BindBack;
import com.baidu.android.pay.InitCallBack;
import com.baidu.android.pay.PayCallBack;
import com.baidu.paysdk.beans.UserInfoBean;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.LBSDirectPayResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.ui.BindCardNoActivity;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.base.widget.LoadingDialog;
import com.baidu.wallet.core.beans.BeanRequestBase;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * Entry of the pay SDK: pays an order, binds a card, and keeps the callback of the running flow
 * (PayCallBackManager and PayController report to it).
 */
public class BaiduPay {

    /** Result of a bind started inside the wallet. */
    public interface IBindCardCallback {

        /**
         * Called by reportBind only when the bind ends with code 0.
         */
        void onChangeSucceed();

        /** msg is a string resource name (or ""). */
        void onChangeFailed(String msg);
    }

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static BaiduPay sInstance;

    /**
     * Application context, so the singleton keeps no Activity alive; set only by init.
     */
    private Context mAppContext;
    /**
     * Pay callback of the running flow; null outside a pay flow and after it has been reported.
     */
    private PayCallBack mPayBack;
    private BindBack mBindBack;
    /**
     * Also set by setBindCardCallback, which leaves the other two callbacks as they are.
     */
    private IBindCardCallback mBindCardCallback;

    private BaiduPay() {
    }

    public static synchronized BaiduPay getInstance() {
        if (sInstance == null) {
            sInstance = new BaiduPay();
        }
        return sInstance;
    }

    /** Stores the context and the login, loads the user's wallet data and reports the result. */
    public void init(Context ctx, Map kargs, final InitCallBack callback) {
        // With no context nothing is stored; the caller gets -10.
        if (ctx == null) {
            if (callback != null) {
                callback.onInitResult(-10, "");
            }
            return;
        }
        mAppContext = ctx.getApplicationContext();
        // The login handed over in kargs is saved first, so the isLogin check below runs after it
        // is stored.
        saveLogin(ctx, kargs);
        // A user who is not logged in gets success (0) without any user data being loaded.
        if (!AccountManager.getInstance(ctx).isLogin()) {
            if (callback != null) {
                callback.onInitResult(0, "");
            }
            return;
        }
        // The application context is captured so the stored data is not tied to ctx, which may be
        // gone when the answer arrives.
        final Context appCtx = mAppContext;
        UserInfoBean bean = new UserInfoBean(ctx);
        bean.setResponseCallback(new IBeanResponseCallback() {
            @Override
            public void onBeanExecSuccess(int beanId, Object response, String rawData) {
                // An answer of another type still reports 0 but stores nothing.
                if (response instanceof DirectPayContentResponse) {
                    storeCashier(appCtx, (DirectPayContentResponse) response);
                }
                if (callback != null) {
                    callback.onInitResult(0, "");
                }
            }

            @Override
            public void onBeanExecFailure(int beanId, int errCode, String errMsg) {
                if (callback != null) {
                    callback.onInitResult(errCode, errMsg);
                }
            }
        });
        bean.execBean();
    }

    /** Pays an order (query string or cashier URL, see PayRequest) and reports to callback. */
    public void doPay(Context ctx, String orderInfo, PayCallBack callback, Map kargs) {
        startPay(ctx, orderInfo, callback, kargs);
    }

    /** Pays an order placed by another account (PayDataCache.isRemotePay() is set by the caller). */
    public void doRemotePay(Context ctx, String orderInfo, PayCallBack callback, Map kargs) {
        startPay(ctx, orderInfo, callback, kargs);
    }

    private void startPay(final Context ctx, String orderInfo, final PayCallBack callback, Map kargs) {
        // The new pay callback replaces any held one and the bind callbacks are dropped, so
        // PayCallBackManager.finish reports to this payment and not to an older bind.
        mPayBack = callback;
        mBindBack = null;
        mBindCardCallback = null;
        saveLogin(ctx, kargs);
        // The transfer screens store their request just before they pay: it outlives the clear.
        BeanRequestBase transfer = BeanRequestCache.getInstance().getBeanRequestFromCache("request_id_transfer");
        BeanRequestCache.getInstance().clearPaySdkRequestCache();
        BeanRequestCache.getInstance().addBeanRequestToCache("request_id_transfer", transfer);
        // The pay state content of an earlier payment is cleared.
        PayDataCache.getInstance().setPayStateContent(null);
        PayRequest request = new PayRequest();
        request.setOrderInfo(orderInfo);
        // Without kargs no pay_from is set; a missing key sets null.
        if (kargs != null) {
            request.setPayFrom((String) kargs.get("pay_from"));
        }
        // For a balance charge the amount comes from kargs in yuan and is stored in fen, e.g.
        // "0.125" becomes "12.5", rounded half up to "13".
        if (request.isBalanceCharge() && kargs != null) {
            request.setOrderPrice(yuanToFen((String) kargs.get("pay_amount")));
        }
        BeanRequestCache.getInstance().addBeanRequestToCache(request.getRequestId(), request);

        // A cached LBS response is used once: it is cleared before use so the next payment loads
        // from the server, and no user data request or dialog is run for it.
        LBSDirectPayResponse lbs = PayDataCache.getInstance().getLBSDirectPayResponse();
        if (lbs != null) {
            PayDataCache.getInstance().setLBSDirectPayResponse(null);
            onCashier(ctx, lbs);
            return;
        }
        // No dialog when the callback shows its own; showLoading can still return null, which
        // dismiss accepts.
        final LoadingDialog loading = callback != null && callback.isHideLoadingDialog() ? null : showLoading(ctx);
        UserInfoBean bean = new UserInfoBean(ctx);
        bean.setResponseCallback(new IBeanResponseCallback() {
            @Override
            public void onBeanExecSuccess(int beanId, Object response, String rawData) {
                dismiss(loading);
                // Content that is of another type or fails checkResponseValidity ends the flow
                // through failPay.
                if (response instanceof DirectPayContentResponse
                        && ((DirectPayContentResponse) response).checkResponseValidity()) {
                    onCashier(ctx, (DirectPayContentResponse) response);
                } else {
                    failPay(ctx, -4, "");
                }
            }

            @Override
            public void onBeanExecFailure(int beanId, int errCode, String errMsg) {
                dismiss(loading);
                // failPay reports 3 whatever errCode is; errMsg becomes the toast and the reported
                // text when not empty.
                failPay(ctx, errCode, errMsg);
            }
        });
        bean.execBean();
    }

    /** The cashier content is known: store it and let the controller open the first screen. */
    private void onCashier(Context ctx, DirectPayContentResponse response) {
        // The data is stored before PayController.startPay runs.
        storeCashier(ctx, response);
        PayController.getInstance().startPay(ctx);
    }

    private static void storeCashier(Context ctx, DirectPayContentResponse response) {
        // Nested parts are decrypted in place before storeResponse; absent parts are skipped.
        if (response.user != null) {
            response.user.decrypt();
        }
        if (response.pay != null && response.pay.easypay != null) {
            response.pay.easypay.decrypt();
        }
        response.storeResponse(ctx);
    }

    /** Loading the order failed: toast and report failure (3). */
    private void failPay(Context ctx, int errCode, String errMsg) {
        // An empty error message is replaced by the fp_get_data_fail resource string; that same
        // text is toasted and reported.
        String msg = TextUtils.isEmpty(errMsg) ? ResUtils.getString(ctx, "fp_get_data_fail") : errMsg;
        GlobalUtils.toast(ctx, msg);
        BeanRequestCache.getInstance().clearPaySdkRequestCache();
        // The callback is nulled before the call, so a second failure reports nothing.
        PayCallBack cb = mPayBack;
        mPayBack = null;
        if (cb != null) {
            cb.onPayResult(3, msg);
        }
    }

    /** Binds a card for the host; the result goes to callback. */
    public void doBindCardExt(Context ctx, BindBack callback, Map kargs) {
        mPayBack = null;
        mBindCardCallback = null;
        mBindBack = callback;
        // Unlike doBindCard, the host bind saves a login handed over in kargs.
        saveLogin(ctx, kargs);
        startBind(ctx);
    }

    /** Binds a card from a wallet screen; the result goes to callback. */
    public void doBindCard(Context ctx, IBindCardCallback callback) {
        mPayBack = null;
        mBindBack = null;
        mBindCardCallback = callback;
        startBind(ctx);
    }

    /** Loads the user's data (password state), then opens the card number screen (bind-from 1). */
    private void startBind(final Context ctx) {
        // Cached requests of an earlier flow are cleared before the new BindFastRequest is cached.
        BeanRequestCache.getInstance().clearPaySdkRequestCache();
        final LoadingDialog loading = showLoading(ctx);
        UserInfoBean bean = new UserInfoBean(ctx);
        bean.setResponseCallback(new IBeanResponseCallback() {
            @Override
            public void onBeanExecSuccess(int beanId, Object response, String rawData) {
                dismiss(loading);
                if (response instanceof DirectPayContentResponse) {
                    storeCashier(ctx, (DirectPayContentResponse) response);
                }
                BindFastRequest request = new BindFastRequest();
                request.mBindFrom = 1;
                // needSetPwd is true when hasMobilePwd is false; it is read after the response has
                // been stored.
                request.needSetPwd = !PayDataCache.getInstance().hasMobilePwd();
                BeanRequestCache.getInstance().addBeanRequestToCache(request.getRequestId(), request);
                Intent intent = new Intent(ctx, BindCardNoActivity.class);
                intent.putExtra("bind_is_first", true);
                // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
                // context.
                if (!(ctx instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                ctx.startActivity(intent);
            }

            @Override
            public void onBeanExecFailure(int beanId, int errCode, String errMsg) {
                dismiss(loading);
                // A toast only appears with a message; the bind is reported as failed (3) either
                // way.
                if (!TextUtils.isEmpty(errMsg)) {
                    GlobalUtils.toast(ctx, errMsg);
                }
                reportBind(3, errMsg);
            }
        });
        bean.execBean();
    }

    /**
     * Reports the end of a bind to its callback, once: BindBack gets code (0 bound, 2 cancelled,
     * 3 failed), IBindCardCallback succeeds on 0 and fails otherwise. Returns false when no bind
     * callback is held.
     */
    public boolean reportBind(int code, String msg) {
        // Both are read and nulled before any call, so a nested or later report returns false.
        // When both are held, BindBack gets the result and the wallet callback is dropped
        // unreported.
        BindBack back = mBindBack;
        IBindCardCallback cb = mBindCardCallback;
        mBindBack = null;
        mBindCardCallback = null;
        if (back != null) {
            back.onBindResult(code, msg == null ? "" : msg);
            return true;
        }
        if (cb != null) {
            if (code == 0) {
                cb.onChangeSucceed();
            } else {
                // A null message reaches the wallet callback as "".
                cb.onChangeFailed(msg == null ? "" : msg);
            }
            return true;
        }
        // False when no bind callback is held; PayCallBackManager.finish ignores it.
        return false;
    }

    public PayCallBack getPayBack() {
        return mPayBack;
    }

    /** Makes callback the bind callback of the running flow (PasswordController.setPasswdByUser). */
    public void setBindCardCallback(IBindCardCallback callback) {
        mBindCardCallback = callback;
    }

    /** Forgets every callback (each is reported once). */
    public void clearCallBacks() {
        mPayBack = null;
        mBindBack = null;
        mBindCardCallback = null;
    }

    /** Saves the login handed over in kargs (userType, tokenValue). */
    private static void saveLogin(Context ctx, Map kargs) {
        // Without a context or kargs nothing is saved.
        if (ctx == null || kargs == null) {
            return;
        }
        Object type = kargs.get("userType");
        Object token = kargs.get("tokenValue");
        // A missing or empty token saves nothing, whatever userType holds.
        if (token == null || TextUtils.isEmpty(token.toString())) {
            return;
        }
        // A missing or non-integer userType falls back to 0 (String.valueOf(null) gives "null",
        // which fails to parse); "1" gives 1.
        int t = 0;
        try {
            t = Integer.parseInt(String.valueOf(type));
        } catch (NumberFormatException e) {
            t = 0;
        }
        AccountManager.getInstance(ctx).saveBdussOrToken(t, token.toString());
    }

    /** "12.5" yuan to "1250" fen; "" when not a number. */
    private static String yuanToFen(String yuan) {
        if (TextUtils.isEmpty(yuan)) {
            return "";
        }
        try {
            // movePointRight(2) turns "12.5" into 1250, setScale(0) rounds any third decimal half
            // up, and "abc" throws NumberFormatException, giving "".
            return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return "";
        }
    }

    private static LoadingDialog showLoading(Context ctx) {
        // No dialog for a non-Activity context or a finishing activity, since there is no window
        // to show it in.
        if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing()) {
            return null;
        }
        try {
            LoadingDialog dialog = new LoadingDialog(ctx);
            dialog.setCancelable(false);
            dialog.show();
            return dialog;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void dismiss(LoadingDialog dialog) {
        // Only a dialog still showing is dismissed; a failure is swallowed because the window may
        // already be gone.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // the window is gone already
            }
        }
    }
}
