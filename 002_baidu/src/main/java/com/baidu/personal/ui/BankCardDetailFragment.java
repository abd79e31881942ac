package com.baidu.personal.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.personal.WalletPlugin;
import com.baidu.personal.manager.BankCardManager;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.widget.DialogFragment;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * Details of the card chosen in the card list (from BankCardManager): bank, card type, masked
 * number and masked phone. Built in code; back closes it.
 */
public class BankCardDetailFragment extends DialogFragment implements WalletPlugin.ActivityCallback {

    public BankCardDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CardData.BondCard card = BankCardManager.getInstance().getBondCard();
        if (card == null) {
            finish();
            return null;
        }
        WalletPlugin.setCurrentActivityCallback(this);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                mAct.getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(mAct);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(mAct);
        title.setPadding(pad, pad, pad, pad);
        title.setText("< " + ResUtils.getString(mAct, "wallet_personal_my_bank_card"));
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(title);

        addRow(root, pad, card.bank_name);
        addRow(root, pad, ResUtils.getString(mAct, card.card_type == CardData.BondCard.CARD_TYPE_CREDIT
                ? "wallet_base_mode_credit" : "wallet_base_mode_debit"));
        addRow(root, pad, "**** **** **** " + card.getLast4Num());
        if (!TextUtils.isEmpty(card.mobile) && card.mobile.length() >= 7) {
            addRow(root, pad, card.mobile.substring(0, 3) + "****"
                    + card.mobile.substring(card.mobile.length() - 4));
        }
        return root;
    }

    private void addRow(LinearLayout root, int pad, String text) {
        TextView row = new TextView(mAct);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        row.setTextColor(Color.BLACK);
        row.setText(text == null ? "" : text);
        root.addView(row);
    }

    @Override
    public boolean onBackPressed() {
        finish();
        return true;
    }
}
