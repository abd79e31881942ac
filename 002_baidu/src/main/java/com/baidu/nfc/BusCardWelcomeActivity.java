package com.baidu.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.wallet.core.utils.ResUtils;

/**
 * Welcome page of the NFC transit-card top-up: tells whether the phone can read a card (no NFC,
 * NFC off with a button to the settings, or ready).
 */
public class BusCardWelcomeActivity extends Activity {

    private TextView stateView;
    private Button settingsButton;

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
        }
    }
}
