/*
 * Builds a plain white dialog in code that explains withdrawal limits: a line with today's
 * maximum, a vertical block of rows, and a button that dismisses the dialog. The constructor
 * creates these views once and keeps the max line and the row block in fields. setQuotaInfoMessage
 * fills them later and may be called again, each call replacing the rows.
 */
package com.baidu.balance.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.balance.datamodel.WithDrawQuotaResponse;
import com.baidu.wallet.core.utils.StringUtils;

import java.util.Locale;

/**
 * Explains the withdrawal limits: today's maximum and one row per kind of user. The rows are
 * built in code and rebuilt on every setQuotaInfoMessage.
 */
public class WithdrawQuotaInfoDialog extends Dialog {

    private final LinearLayout mRows;

    private final TextView mMaxView;

    public WithdrawQuotaInfoDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16dp turned into pixels; for example, density 2.0 gives 32, and the row block then gets
        // half of it, 16, above and below.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        mMaxView = new TextView(context);
        mMaxView.setTextColor(Color.BLACK);
        root.addView(mMaxView);

        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        mRows.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(mRows);

        Button ok = new Button(context);
        ok.setText("知道了");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(ok);
        setContentView(root);
    }

    /**
     * Shows today's maximum (yuan) and one row per info (quota in fen shown as yuan).
     */
    public void setQuotaInfoMessage(float maxAmount, WithDrawQuotaResponse.WithDrawQuotaInfo[] infos) {
        // Locale.US keeps a dot as the decimal separator, so 1234.5f shows as 1234.50.
        mMaxView.setText(String.format(Locale.US, "今日最多可提现%.2f元", maxAmount));
        // Cleared first so a second call does not append to the rows of the first; with null infos
        // only the max line remains.
        mRows.removeAllViews();
        if (infos == null) {
            return;
        }
        for (WithDrawQuotaResponse.WithDrawQuotaInfo info : infos) {
            if (info == null) {
                continue;
            }
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView desc = new TextView(getContext());
            desc.setTextColor(Color.DKGRAY);
            desc.setText(info.user_desc == null ? "" : info.user_desc);
            // Width 0 with weight 1 gives the description all the space the quota text leaves,
            // which pushes the quota to the right edge.
            row.addView(desc, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView quota = new TextView(getContext());
            quota.setTextColor(Color.DKGRAY);
            quota.setGravity(Gravity.RIGHT);
            // quota is in fen, and fen2Yuan turns it into yuan text.
            quota.setText(StringUtils.fen2Yuan(info.quota) + "元/日");
            row.addView(quota);
            mRows.addView(row);
        }
    }
}
