package com.baidu.paysdk;

import android.content.Context;

import com.baidu.android.pay.InitCallBack;
import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.storage.PayPreferences;
import com.baidu.wallet.WalletLauncher;
import com.baidu.wallet.base.controllers.PasswordController;

/**
 * Asks for the pay password before a protected service (records, balance, cash back) when the
 * privacy protection switch is on and the user left the wallet since the last check.
 */
public class PrivacyProtectionCheck {

    public static final long SERVICE_RECORDS = 16L;
    public static final long SERVICE_BALANCE = 32L;
    public static final long SERVICE_CASHBACK = 8192L;

    private static PrivacyProtectionCheck sInstance;

    private PrivacyProtectionCheck() {
    }

    public static synchronized PrivacyProtectionCheck getInstance() {
        if (sInstance == null) {
            sInstance = new PrivacyProtectionCheck();
        }
        return sInstance;
    }

    /** True when the password must be asked: switch on, a password exists, not yet checked. */
    public boolean isChecked(Context ctx) {
        return PayPreferences.getBoolean(ctx, PayPreferences.KEY_PRIVACY_PROTECTION, false)
                && PayDataCache.getInstance().hasMobilePwd()
                && PayDataCache.getInstance().getmPpHome();
    }

    /**
     * Opens the service, after a passed password check when isChecked. With the switch on and no
     * user data cached yet, the user's data (his password state) is loaded and stored first.
     */
    public void checkPwdActivity(final Context ctx, final long serviceId) {
        if (PayDataCache.getInstance().getPayResponse() == null
                && PayPreferences.getBoolean(ctx, PayPreferences.KEY_PRIVACY_PROTECTION, false)) {
            BaiduPay.getInstance().init(ctx, null, new InitCallBack() {
                @Override
                public void onInitResult(int statusCode, String desc) {
                    checkPwd(ctx, serviceId);
                }
            });
            return;
        }
        checkPwd(ctx, serviceId);
    }

    private void checkPwd(final Context ctx, final long serviceId) {
        if (!isChecked(ctx)) {
            open(ctx, serviceId);
            return;
        }
        PasswordController.getPassWordInstance().checkPwd(ctx, new PasswordController.IPwdListener() {
            @Override
            public void onSucceed(String pwd) {
                PayDataCache.getInstance().setmPpHome(false);
                open(ctx, serviceId);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
            }
        });
    }

    private static void open(Context ctx, long serviceId) {
        if (serviceId == SERVICE_BALANCE) {
            WalletLauncher.getInstance().openBalance(ctx);
        } else if (serviceId == SERVICE_RECORDS) {
            WalletLauncher.getInstance().openTransRecords(ctx);
        } else if (serviceId == SERVICE_CASHBACK) {
            WalletLauncher.getInstance().openCashBackAccumulate(ctx);
        }
    }
}
