/*
 * Lets a logged-in user type a top-up amount and starts a payment for it through the wallet SDK.
 * onCreate builds the screen and wires up the clear icon, the charge button and a text watcher.
 * The watcher trims the input to two decimals and shows or hides the icon and enables or disables
 * the button as the text changes. The charge button runs doCharge, which checks the amount and the
 * login state and then calls BaiduPay.doPay with this activity as the callback, so the result
 * arrives in onPayResult.
 */
package com.baidu.balance;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.baidu.android.pay.PayCallBack;
import com.baidu.paysdk.api.BaiduPay;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class BalanceChargeActivity extends PluginBeanActivity implements View.OnClickListener, PayCallBack {

    private EditText amountInput;
    private ImageView clearButton;
    private Button chargeButton;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for the soft keyboard to be shown when the window gets focus, so the amount field
        // can be typed into right away.
        mAct.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(ResUtils.layout(mAct, "wallet_balance_charge"));
        initActionBar("bd_wallet_balance_charge");
        initViews();
    }
    
    private void initViews() {
        clearButton = (ImageView) findViewById(ResUtils.id(mAct, "bd_wallet_charge_account_del"));
        clearButton.setOnClickListener(this);
        chargeButton = (Button) findViewById(ResUtils.id(mAct, "bd_wallet_gotocharge_btn"));
        chargeButton.setOnClickListener(this);
        amountInput = (EditText) findViewById(ResUtils.id(mAct, "bd_wallet_charge_account"));
        amountInput.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Only the first dot is looked for, and token holds everything after it; with no
                // dot the token stays empty, so whole numbers are never cut.
                int index = s.toString().indexOf(".");
                String token = "";
                if (index == -1) {
                    LogUtil.d("gaolou", "afterTextChanged.index == -1");
                } else {
                    token = s.toString().substring(index + 1);
                }
                // keep at most two decimal places
                if (token.length() > 2) {
                    // For example, "12.345" has its dot at index 2 and token "345", so the text
                    // becomes substring(0, 5) = "12.34". setText runs this watcher again on the
                    // shorter text, where the token now has two characters and nothing more is
                    // cut. The cursor is moved to the end because setText resets it.
                    amountInput.setText(s.toString().substring(0, index + 3));
                    amountInput.setSelection(amountInput.getText().toString().length());
                }
                // Reads the field after any trimming: the clear icon shows for any text, but the
                // button is enabled only for a positive value, so "0.00" leaves it disabled.
                if (!TextUtils.isEmpty(amountInput.getText())) {
                    if (clearButton != null && chargeButton != null) {
                        clearButton.setVisibility(View.VISIBLE);
                        if (StringUtils.parseFloat(amountInput.getText().toString()) > 0) {
                            chargeButton.setEnabled(true);
                        } else {
                            chargeButton.setEnabled(false);
                        }
                    }
                } else {
                    if (clearButton != null && chargeButton != null) {
                        clearButton.setVisibility(View.GONE);
                        chargeButton.setEnabled(false);
                    }
                }
            }
        });
    }

    private void doCharge() {
        if (amountInput == null || !TextUtils.isEmpty(amountInput.getText().toString())) {
            String amount = amountInput.getText().toString();
            // Zero or negative amounts get a toast and no payment, a second check beside the
            // button's enabled state.
            if (StringUtils.parseFloat(amount) <= 0) {
                GlobalUtils.toast(mAct, ResUtils.getString(mAct, "bd_wallet_please_input_correct_charge_amount"));
                return;
            }
            if (BaiduWallet.getInstance().isLogin()) {
                // Login type and token identify the user, pay_from marks the request as a balance
                // top-up, and pay_amount is the text as typed, with at most two decimals.
                Map<String, String> param = new HashMap<String, String>();
                param.put("userType", String.valueOf(BaiduWallet.getInstance().getLoginType()));
                param.put("tokenValue", BaiduWallet.getInstance().getLoginToken());
                param.put("pay_from", "pay_from_balance_charge");
                param.put("pay_amount", amount);
                BaiduPay.getInstance().doPay(mAct, "", this, param);
            } else {
                GlobalUtils.toast(mAct, "用户未登陆，请先登陆后再重试");
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == ResUtils.id(mAct, "bd_wallet_charge_account_del")) {
            if (amountInput != null) {
                // Setting empty text fires the watcher, which hides this icon and disables the
                // charge button.
                amountInput.setText("");
            }
        } else if (v.getId() == ResUtils.id(mAct, "bd_wallet_gotocharge_btn")) {
            doCharge();
        }
    }

    @Override
    public void onPayResult(int statusCode, String payDesc) {
        // Codes 0 and 1 both set RESULT_OK and close the screen. Code 2 is logged as a cancelled
        // top-up and any other code as a failure; both leave the screen open with the amount kept.
        if (statusCode == 0) {
            mAct.setResult(Activity.RESULT_OK);
            this.finish();
        } else if (statusCode == 1) {
            mAct.setResult(Activity.RESULT_OK);
            this.finish();
        } else if (statusCode == 2) {
            LogUtil.d("gaolou", "statusCode == 2 :取消充值");
        } else {
            LogUtil.d("gaolou", "充值失败");
        }
    }

    @Override
    public boolean isHideLoadingDialog() {
        return false;
    }

    @Override
    public void handleResponse(int taskId, Object response, String msg) {
        
    }
}
