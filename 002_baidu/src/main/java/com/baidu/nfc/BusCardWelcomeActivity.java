package com.baidu.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pay.PayCallBack;
import com.baidu.nfc.beans.BusCardOrderBean;
import com.baidu.nfc.datamodel.BusCardOrderResponse;
import com.baidu.paysdk.api.BaiduPay;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.NFCUtil;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Welcome page of the NFC transit-card top-up: tells whether the phone can read a card (no NFC,
 * NFC off with a button to the settings, or ready). When ready it takes the card the phone reads
 * (known by its tag id), orders a top-up of the typed amount and pays it through the pay SDK, then
 * shows the card's new balance.
 */
public class BusCardWelcomeActivity extends Activity {

    private TextView stateView;
    private Button settingsButton;
    private TextView cardView;
    private EditText amountInput;
    private Button chargeButton;
    /** Tag id (hex) of the card read last. */
    private String cardNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout(this, "wallet_nfc_welcome"));
        stateView = (TextView) findViewById(ResUtils.id(this, "wallet_nfc_state"));
        settingsButton = (Button) findViewById(ResUtils.id(this, "wallet_nfc_settings"));
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            }
        });
        cardView = (TextView) findViewById(ResUtils.id(this, "wallet_nfc_card"));
        amountInput = (EditText) findViewById(ResUtils.id(this, "wallet_nfc_amount"));
        chargeButton = (Button) findViewById(ResUtils.id(this, "wallet_nfc_charge"));
        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCharge();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from the settings shows the new state.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter == null) {
            stateView.setText(ResUtils.getString(this, "wallet_nfc_unsupported"));
            settingsButton.setVisibility(View.GONE);
        } else if (!adapter.isEnabled()) {
            stateView.setText(ResUtils.getString(this, "wallet_nfc_disabled"));
            settingsButton.setVisibility(View.VISIBLE);
        } else {
            stateView.setText(ResUtils.getString(this, "wallet_nfc_ready"));
            settingsButton.setVisibility(View.GONE);
            // Cards held to the phone come to this page (onNewIntent) while it is in front.
            NFCUtil.getInstance().enableForegroundDispatch(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NFCUtil.getInstance().disableForegroundDispatch(this);
    }

    /** A card was read: it is known by its tag id, and the amount can be typed. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : tag.getId()) {
            hex.append(String.format("%02X", b & 0xff));
        }
        cardNo = hex.toString();
        cardView.setText(String.format(ResUtils.getString(this, "wallet_nfc_card"), cardNo));
        cardView.setVisibility(View.VISIBLE);
        amountInput.setVisibility(View.VISIBLE);
        chargeButton.setVisibility(View.VISIBLE);
    }

    private void doCharge() {
        String amount = amountInput.getText().toString();
        // An empty amount or one that parses to zero gets a toast and no order.
        if (StringUtils.parseFloat(amount) <= 0) {
            GlobalUtils.toast(this, ResUtils.getString(this, "bd_wallet_please_input_correct_charge_amount"));
            return;
        }
        BusCardOrderBean bean = new BusCardOrderBean(this);
        bean.setParams(cardNo, StringUtils.yuan2Fen(amount));
        bean.setResponseCallback(new IBeanResponseCallback() {
            @Override
            public void onBeanExecSuccess(int beanId, Object response, String rawData) {
                doPay((BusCardOrderResponse) response);
            }

            @Override
            public void onBeanExecFailure(int beanId, int errCode, String errMsg) {
                GlobalUtils.toast(BusCardWelcomeActivity.this, errMsg);
            }
        });
        bean.execBean();
    }

    /** Pays the order as an NFC top-up; only a paid order shows the balance the server gave. */
    private void doPay(final BusCardOrderResponse order) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("userType", String.valueOf(BaiduWallet.getInstance().getLoginType()));
        param.put("tokenValue", BaiduWallet.getInstance().getLoginToken());
        param.put("pay_from", "pay_from_nfc_buscard_charge");
        BaiduPay.getInstance().doPay(this, order.cashierUrl, new PayCallBack() {
            @Override
            public void onPayResult(int statusCode, String payDesc) {
                if (statusCode == 0) {
                    cardView.setText(String.format(ResUtils.getString(BusCardWelcomeActivity.this,
                            "wallet_nfc_charged"), StringUtils.fen2Yuan(order.balance)));
                } else {
                    cardView.setText(ResUtils.getString(BusCardWelcomeActivity.this, "wallet_nfc_not_charged"));
                }
            }

            @Override
            public boolean isHideLoadingDialog() {
                return false;
            }
        }, param);
    }
}
