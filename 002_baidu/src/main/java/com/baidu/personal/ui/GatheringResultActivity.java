package com.baidu.personal.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.personal.datamodel.TransfRecvRequest;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanRequestCache;

/**
 * Result of receiving a transfer, from the cached TransfRecvRequest: success with amount and
 * card tail, or failure. The button (and back) closes it and drops the cached request.
 */
public class GatheringResultActivity extends BaseActivity {

    private static final String REQUEST_KEY = "request_id_tranfer_recv";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransfRecvRequest request = null;
        Object cached = BeanRequestCache.getInstance().getBeanRequestFromCache(REQUEST_KEY);
        if (cached instanceof TransfRecvRequest) {
            request = (TransfRecvRequest) cached;
        }
        boolean success = request != null && request.isGatheringSuccess;

        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView result = new TextView(this);
        result.setTextColor(Color.BLACK);
        result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        result.setText(success ? "收款成功" : "收款失败");
        root.addView(result);

        if (success) {
            TextView detail = new TextView(this);
            detail.setTextColor(Color.DKGRAY);
            String card = request.recv_card_num == null ? "" : request.recv_card_num;
            if (card.length() > 4) {
                card = card.substring(card.length() - 4);
            }
            detail.setText((request.recvAmount == null ? "" : request.recvAmount + "元")
                    + (card.length() > 0 ? "  尾号" + card : ""));
            root.addView(detail);
        }

        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(done);
        setContentView(root);
    }

    @Override
    public void finish() {
        BeanRequestCache.getInstance().removeBeanRequestFromCache(REQUEST_KEY);
        super.finish();
    }
}
