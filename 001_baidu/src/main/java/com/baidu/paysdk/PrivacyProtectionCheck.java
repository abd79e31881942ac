package com.baidu.paysdk;

import android.content.Context;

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

    /** Opens the service, after a passed password check when isChecked. */
    public void checkPwdActivity(final Context ctx, final long serviceId) {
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
