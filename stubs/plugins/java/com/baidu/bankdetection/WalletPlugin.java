/*
 * Stand-in for the bank-card check plugin (com.baidu.bankdetection), which is shipped outside
 * this program: a plain WalletPlugin that shows one screen saying what it stands for. It is on the
 * class path of the tests and the example only, where the plugin path finds it after downloading
 * and installing the plugin file.
 */
package com.baidu.bankdetection;

import android.os.Bundle;
import android.widget.TextView;

import com.baidu.wallet.core.plugins.pluginfake.Plugin;

/** Entry class of the stand-in bank-card check plugin. */
public class WalletPlugin extends Plugin {

    /** The text of the one screen. */
    public static final String TEXT = "Stand-in for the bank-card check plugin (com.baidu.bankdetection)";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(getActivity());
        text.setText(TEXT);
        setContentView(text);
    }
}
