package com.baidu.wallet.base.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.PwdRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.ui.BindCardNoActivity;
import com.baidu.paysdk.ui.PayResultActivity;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.widget.SafeKeyBoardEditText;
import com.baidu.wallet.base.widget.SixNumberPwdView;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.Md5Utils;
import com.baidu.wallet.core.utils.ResUtils;

import java.security.SecureRandom;

/**
 * The six-digit mobile pay password: asking for and checking it, setting a new one inside the
 * running bind flow, the forgot-password and set-password flows, and the verified password kept
 * for the session.
 */
public class PasswordController {

    /** Result of a password step. */
    public interface IPwdListener {
        void onSucceed(String pwd);

        void onFail(int errorCode, String errorMsg);
    }

    /** onFail code when the user closes the password dialog. */
    private static final int ERROR_CANCEL = -1;

    /** Server code of a wrong password: the user may try again. */
    private static final int ERROR_WRONG_PWD = 100015;

    private static final String TAG = "PasswordController";

    private static final String SEED_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static PasswordController sInstance;

    /** Told when the forgot-password flow ends. */
    private IPwdListener mForgetListener;

    private PasswordController() {
    }

    public static synchronized PasswordController getPassWordInstance() {
        if (sInstance == null) {
            sInstance = new PasswordController();
        }
        return sInstance;
    }

    /**
     * A fresh random seed (16 characters); a request sends handlePwd(pwd, seed) with the
     * encrypted seed of the same call.
     */
    public static String getSeed() {
        SecureRandom random = new SecureRandom();
        StringBuilder seed = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            seed.append(SEED_CHARS.charAt(random.nextInt(SEED_CHARS.length())));
        }
        return seed.toString();
    }

    /**
     * The password as sent: md5(md5(pwd) + seed); "" for an empty password.
     */
    public static String handlePwd(String pwd, String seed) {
        if (TextUtils.isEmpty(pwd)) {
            return "";
        }
        return Md5Utils.toMD5(Md5Utils.toMD5(pwd) + (seed == null ? "" : seed));
    }

    public void checkPwd(Context ctx, IPwdListener l) {
        checkPwd(ctx, null, l);
    }

    /**
     * Asks for the mobile password and checks it on the server (bean 258). A wrong password shows
     * the server message and lets the user retry; closing the dialog or another error fails.
     * from names the caller's scenario (scan code passes "from_b_sao_c_type"); the check does
     * not depend on it.
     */
    public void checkPwd(final Context ctx, String from, final IPwdListener l) {
        new PwdDialog(ctx, "ebpay_input_mobile_pwd") {
            @Override
            void onPwd(final String pwd) {
                PwdRequest request = new PwdRequest();
                request.mPayPass = pwd;
                BeanRequestCache.getInstance().addBeanRequestToCache(request.getRequestId(), request);
                final PwdDialog dialog = this;
                BaseBean bean = PayBeanFactory.getInstance()
                        .getBean(ctx, PayBeanFactory.BEAN_ID_CHECK_PASSWORD, TAG);
                bean.setResponseCallback(new IBeanResponseCallback() {
                    @Override
                    public void onBeanExecSuccess(int beanId, Object response, String rawData) {
                        dialog.dismiss();
                        l.onSucceed(pwd);
                    }

                    @Override
                    public void onBeanExecFailure(int beanId, int errCode, String errMsg) {
                        if (errCode == ERROR_WRONG_PWD) {
                            dialog.retry(errMsg);
                            return;
                        }
                        dialog.dismiss();
                        GlobalUtils.toast(ctx, errMsg);
                        l.onFail(errCode, errMsg);
                    }
                });
                bean.execBean();
            }

            @Override
            void onCancelled() {
                l.onFail(ERROR_CANCEL, "");
            }
        }.show();
    }

    /**
     * Asks for a new password twice and sets it in the running flow: the PC-password flow
     * (fromPc), or the cached bind request's flow (bind 1, complete 5, forgot password 3, or the
     * payment with the new card, 0 and 2, which ends on the result page).
     */
    public void setPwd(final Context ctx, final boolean fromPc, final IPwdListener l) {
        new PwdDialog(ctx, "ebpay_set_phone_paycode") {
            private String mFirst;

            @Override
            void onPwd(String pwd) {
                if (mFirst == null) {
                    mFirst = pwd;
                    retry(ResUtils.getString(ctx, "wallet_base_pwd_confirm_tip"));
                } else if (!mFirst.equals(pwd)) {
                    mFirst = null;
                    retry(ResUtils.getString(ctx, "wallet_base_pwd_not_match"));
                } else {
                    dismiss();
                    submitNewPwd(ctx, fromPc, pwd, l);
                }
            }

            @Override
            void onCancelled() {
                l.onFail(ERROR_CANCEL, "");
            }
        }.show();
    }

    private void submitNewPwd(final Context ctx, final boolean fromPc, final String pwd, final IPwdListener l) {
        BeanRequestCache cache = BeanRequestCache.getInstance();
        PwdRequest request = fromPc ? (PwdRequest) cache.getBeanRequestFromCache("key_pwd_request") : null;
        if (request == null) {
            request = new PwdRequest();
        }
        request.mPayPass = pwd;
        cache.addBeanRequestToCache(request.getRequestId(), request);
        showWait(ctx);
        SetPwdBean bean = new SetPwdBean(ctx);
        bean.setResponseCallback(new IBeanResponseCallback() {
            @Override
            public void onBeanExecSuccess(int beanId, Object response, String rawData) {
                PayDataCache.getInstance().setHasPwd();
                BindFastRequest bind = (BindFastRequest) BeanRequestCache.getInstance()
                        .getBeanRequestFromCache("key_bind_card_request");
                int bindFrom = (fromPc || bind == null) ? -1 : bind.mBindFrom;
                if (bindFrom == 1) {
                    runFlowBean(ctx, PayBeanFactory.BEAN_ID_BIND_CARD, pwd, l);
                } else if (bindFrom == 5) {
                    runFlowBean(ctx, PayBeanFactory.BEAN_ID_COMPLETE_CARD, pwd, l);
                } else if (bindFrom == PayController.BIND_FROM_PAY
                        || bindFrom == PayController.BIND_FROM_COMPLETE_PAY) {
                    runFlowBean(ctx, PayBeanFactory.BEAN_ID_SMS_PAY, pwd, l);
                } else {
                    dismissWait(ctx);
                    l.onSucceed(pwd);
                }
            }

            @Override
            public void onBeanExecFailure(int beanId, int errCode, String errMsg) {
                dismissWait(ctx);
                GlobalUtils.toast(ctx, errMsg);
                l.onFail(errCode, errMsg);
            }
        });
        bean.execBean();
    }

    /**
     * Runs the bean that ends the bind flow with the new password. The card payment (13) is also
     * handed to the screen, which shows the result page through PayController.paySucess.
     */
    private void runFlowBean(final Context ctx, final int beanId, final String pwd, final IPwdListener l) {
        BaseBean bean = PayBeanFactory.getInstance().getBean(ctx, beanId, TAG);
        final IBeanResponseCallback screen = (beanId == PayBeanFactory.BEAN_ID_SMS_PAY
                && ctx instanceof IBeanResponseCallback)
                ? (IBeanResponseCallback) ctx : null;
        bean.setResponseCallback(new IBeanResponseCallback() {
            @Override
            public void onBeanExecSuccess(int id, Object response, String rawData) {
                dismissWait(ctx);
                if (screen != null) {
                    screen.onBeanExecSuccess(id, response, rawData);
                } else if (beanId == PayBeanFactory.BEAN_ID_SMS_PAY) {
                    PayController.getInstance().paySucess(ctx,
                            new PayResultActivity.PayResultContent(), false);
                }
                l.onSucceed(pwd);
            }

            @Override
            public void onBeanExecFailure(int id, int errCode, String errMsg) {
                dismissWait(ctx);
                if (screen != null) {
                    screen.onBeanExecFailure(id, errCode, errMsg);
                } else {
                    GlobalUtils.toast(ctx, errMsg);
                }
                l.onFail(errCode, errMsg);
            }
        });
        bean.execBean();
    }

    /**
     * Starts the forgot-password flow (bind flow 3 with the first bound card); it ends with
     * forgetPasswdSucceed.
     */
    public void fogetPasswd(Context ctx, IPwdListener l) {
        mForgetListener = l;
        BindFastRequest request = new BindFastRequest();
        request.mBindFrom = 3;
        request.mBondCard = firstBondCard();
        BeanRequestCache.getInstance().addBeanRequestToCache(request.getRequestId(), request);
        PayController.startActivity(ctx, new Intent(ctx, BindCardNoActivity.class));
    }

    /** The forgotten password was replaced: tells the flow's listener once. */
    public void forgetPasswdSucceed(String pwd) {
        IPwdListener l = mForgetListener;
        mForgetListener = null;
        if (l != null) {
            l.onSucceed(pwd);
        }
    }

    /**
     * "Set a password now" for a user without one: completes the first bound card (flow 5) or
     * binds a card (flow 1), setting the password on the way; the result goes to cb.
     */
    public void setPasswdByUser(Context ctx, BaiduPay.IBindCardCallback cb) {
        BeanRequestCache.getInstance().clearPaySdkRequestCache();
        BaiduPay.getInstance().setBindCardCallback(cb);
        BindFastRequest request = new BindFastRequest();
        request.needSetPwd = true;
        request.mBondCard = firstBondCard();
        request.mBindFrom = request.mBondCard != null ? 5 : 1;
        BeanRequestCache.getInstance().addBeanRequestToCache(request.getRequestId(), request);
        Intent intent = new Intent(ctx, BindCardNoActivity.class);
        intent.putExtra("bind_is_first", request.mBindFrom == 1);
        PayController.startActivity(ctx, intent);
    }

    /** Told of a verified password; the session keeps no copy of it. */
    public void setMobilePassword(Context ctx, String pwd) {
    }

    /** Told when the password is to be forgotten; nothing is kept, so nothing to clear. */
    public void removeMobilePassWord() {
    }

    private static CardData.BondCard firstBondCard() {
        DirectPayContentResponse response = PayDataCache.getInstance().getPayResponse();
        CardData.BondCard[] cards = response == null ? null : response.getBondCards();
        return (cards != null && cards.length > 0) ? cards[0] : null;
    }

    private static void showWait(Context ctx) {
        if (ctx instanceof Activity) {
            GlobalUtils.safeShowDialog((Activity) ctx, BaseActivity.DIALOG_WAIT_S0, "");
        }
    }

    private static void dismissWait(Context ctx) {
        if (ctx instanceof Activity) {
            GlobalUtils.safeDismissDialog((Activity) ctx, BaseActivity.DIALOG_WAIT_S0);
        }
    }

    /**
     * The six-digit password dialog (built on SixNumberPwdView, typed on the safe keyboard).
     * Six digits call onPwd; closing it calls onCancelled.
     */
    abstract static class PwdDialog extends Dialog implements SixNumberPwdView.OnPwdChangedListener {

        private TextView mTip;

        private SixNumberPwdView mPwdView;

        private boolean mDone;

        PwdDialog(Context ctx, String titleName) {
            super(ctx, ResUtils.style(ctx, "EbpayPromptDialog"));
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(ResUtils.layout(ctx, "wallet_base_pwd_dialog"));
            ((TextView) findViewById(ResUtils.id(ctx, "pwd_dialog_title")))
                    .setText(ResUtils.getString(ctx, titleName));
            mTip = (TextView) findViewById(ResUtils.id(ctx, "pwd_dialog_tip"));
            mPwdView = (SixNumberPwdView) findViewById(ResUtils.id(ctx, "pwd_dialog_pwd_view"));
            mPwdView.addSixNumberPwdChangedListenter(this);
            final SafeKeyBoardEditText input = (SafeKeyBoardEditText) findViewById(ResUtils.id(ctx, "pwd_input"));
            input.initSafeKeyBoardParams((ViewGroup) findViewById(ResUtils.id(ctx, "pwd_dialog_root")),
                    null, mPwdView, false);
            findViewById(ResUtils.id(ctx, "pwd_dialog_cancel")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
            setCanceledOnTouchOutside(false);
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!mDone) {
                        mDone = true;
                        onCancelled();
                    }
                }
            });
            setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    input.requestFocus();
                }
            });
        }

        @Override
        public void onPwdChanged(int len) {
            if (len == SixNumberPwdView.PWD_LEN && !mDone) {
                onPwd(mPwdView.getPwd());
            }
        }

        /** Clears the input and shows the tip (a server message or the next step). */
        void retry(String tip) {
            mPwdView.resetPwd();
            mTip.setText(tip);
            mTip.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
        }

        /** Reports the close before dismiss() marks the dialog done (the cancel listener runs later). */
        @Override
        public void cancel() {
            if (!mDone) {
                mDone = true;
                onCancelled();
            }
            super.cancel();
        }

        @Override
        public void dismiss() {
            mDone = true;
            super.dismiss();
        }

        abstract void onPwd(String pwd);

        abstract void onCancelled();
    }
}
