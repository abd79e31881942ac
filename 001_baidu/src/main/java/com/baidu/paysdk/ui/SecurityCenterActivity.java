/*
 * Binds two checkboxes to boolean keys in PayPreferences and writes each change at once. It also
 * labels the password button from PayDataCache.hasMobilePwd. If no pay response is cached yet,
 * BaiduPay init runs and the label is refreshed in its callback. A tap on the button checks the
 * same flag, then starts either PasswordController's forgot-password flow or its set-password
 * flow.
 */
package com.baidu.paysdk.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.baidu.android.pay.InitCallBack;
import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.storage.PayPreferences;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * The wallet's security settings: privacy protection, hiding the amounts on the home page, and
 * setting / resetting the pay password. The switches are kept in PayPreferences.
 */
public class SecurityCenterActivity extends BaseActivity {

    /**
     * Its label is refreshed when the screen is created, when init returns and when a new password
     * is set.
     */
    Button mPwdButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout(this, "ebpay_activity_security_center"));
        initActionBar("ebpay_security_center");

        bindSwitch("ebpay_privacy_switch", PayPreferences.KEY_PRIVACY_PROTECTION);
        bindSwitch("ebpay_hide_amount_switch", PayPreferences.KEY_AMOUNT_HIDDEN);

        mPwdButton = (Button) findViewById(ResUtils.id(this, "ebpay_pwd_btn"));
        // The first label comes from whatever is cached now; the init callback may change it.
        showPwdButton();
        if (PayDataCache.getInstance().getPayResponse() == null) {
            // No user data cached yet: load and store it to know whether a password exists.
            BaiduPay.getInstance().init(this, null, new InitCallBack() {
                @Override
                public void onInitResult(int statusCode, String desc) {
                    // This runs for every statusCode, so the label follows the cache after init
                    // even if init failed.
                    showPwdButton();
                }
            });
        }
        mPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPwdClicked();
            }
        });
    }

    private void showPwdButton() {
        mPwdButton.setText(ResUtils.getString(this, PayDataCache.getInstance().hasMobilePwd()
                ? "ebpay_reset_pay_pwd" : "ebpay_set_pay_pwd"));
    }

    private void bindSwitch(String idName, final String key) {
        CheckBox box = (CheckBox) findViewById(ResUtils.id(this, idName));
        // A key that was never written reads as false, so the checkbox starts unchecked.
        box.setChecked(PayPreferences.getBoolean(this, key, false));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is saved at once, with no confirmation.
                PayPreferences.putBoolean(SecurityCenterActivity.this, key, isChecked);
            }
        });
    }

    /** Sets a pay password when there is none, else starts the forgot-password flow. */
    void onPwdClicked() {
        if (PayDataCache.getInstance().hasMobilePwd()) {
            PasswordController.getPassWordInstance().fogetPasswd(this, new PasswordController.IPwdListener() {
                @Override
                public void onSucceed(String pwd) {
                    clearTasksTopOf(SecurityCenterActivity.this);
                    GlobalUtils.toast(SecurityCenterActivity.this,
                            ResUtils.getString(SecurityCenterActivity.this, "ebpay_set_pwd_success"));
                }

                // A failed or abandoned flow leaves the screen unchanged.
                @Override
                public void onFail(int errorCode, String errorMsg) {
                }
            });
        } else {
            PasswordController.getPassWordInstance().setPasswdByUser(this, new BaiduPay.IBindCardCallback() {
                @Override
                public void onChangeSucceed() {
                    // The label is switched directly, without asking PayDataCache again.
                    mPwdButton.setText(ResUtils.getString(SecurityCenterActivity.this, "ebpay_reset_pay_pwd"));
                }

                @Override
                public void onChangeFailed(String msg) {
                }
            });
        }
    }
}
