/*
 * Shows the bound card chosen in the card list, read from BankCardManager, which must have been
 * set before the view is created. onCreateView registers the fragment as WalletPlugin's current
 * activity callback, inflates the layout, and fills in bank name, card type, a masked number and,
 * when the phone is long enough, a masked phone. setText looks up each row by resource name
 * through ResUtils.
 */
package com.baidu.personal.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.personal.WalletPlugin;
import com.baidu.personal.manager.BankCardManager;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.widget.DialogFragment;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * Details of the card chosen in the card list (from BankCardManager): bank, card type, masked
 * number and masked phone. Back closes it.
 */
public class BankCardDetailFragment extends DialogFragment implements WalletPlugin.ActivityCallback {

    public BankCardDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CardData.BondCard card = BankCardManager.getInstance().getBondCard();
        // With no stored card, the fragment closes at once and returns no view, before it
        // registers as the callback.
        if (card == null) {
            finish();
            return null;
        }
        WalletPlugin.setCurrentActivityCallback(this);
        View root = inflater.inflate(ResUtils.layout(mAct, "wallet_personal_bank_card_detail"),
                container, false);
        initActionBar(root, "wallet_personal_my_bank_card");
        setText(root, "wallet_bank_card_name", card.bank_name);
        // Any card_type other than CARD_TYPE_CREDIT is shown as debit.
        String type = card.card_type == CardData.BondCard.CARD_TYPE_CREDIT
                ? "wallet_base_mode_credit" : "wallet_base_mode_debit";
        setText(root, "wallet_bank_card_type", ResUtils.getString(mAct, type));
        // Only the four digits from getLast4Num are real; the rest is a fixed mask.
        setText(root, "wallet_bank_card_no", "**** **** **** " + card.getLast4Num());
        // The phone needs at least 7 characters so the first 3 and the last 4 do not overlap; for
        // example, 12345678901 becomes 123****8901. A shorter or empty phone leaves the row as the
        // layout defines it.
        if (!TextUtils.isEmpty(card.mobile) && card.mobile.length() >= 7) {
            setText(root, "wallet_bank_card_mobile", card.mobile.substring(0, 3) + "****"
                    + card.mobile.substring(card.mobile.length() - 4)).setVisibility(View.VISIBLE);
        }
        return root;
    }

    private TextView setText(View root, String idName, String text) {
        TextView row = (TextView) root.findViewById(ResUtils.id(mAct, idName));
        // Null text is shown as an empty string. The row is returned so the caller can change its
        // visibility.
        row.setText(text == null ? "" : text);
        return row;
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press by closing the fragment.
        finish();
        return true;
    }
}
