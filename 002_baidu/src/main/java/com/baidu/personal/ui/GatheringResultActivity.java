/*
 * Shows the outcome of receiving a transfer, taken from the TransfRecvRequest cached under
 * "request_id_tranfer_recv". Success requires that request to be present with isGatheringSuccess
 * set; in that case the amount and the card tail are also shown. The overridden finish removes the
 * cached request on each exit through it.
 */
package com.baidu.personal.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.personal.datamodel.TransfRecvRequest;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.ResUtils;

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
        // The instanceof check also covers a missing entry or an entry of another type, and both
        // count as failure.
        Object cached = BeanRequestCache.getInstance().getBeanRequestFromCache(REQUEST_KEY);
        if (cached instanceof TransfRecvRequest) {
            request = (TransfRecvRequest) cached;
        }
        boolean success = request != null && request.isGatheringSuccess;

        setContentView(ResUtils.layout(this, "wallet_personal_gathering_result"));
        initActionBar("bd_wallet_trans_detail");
        ((TextView) findViewById(ResUtils.id(this, "wallet_gathering_result_tip")))
                .setText(success ? "收款成功" : "收款失败");

        if (success) {
            TextView detail = (TextView) findViewById(ResUtils.id(this, "wallet_gathering_result_detail"));
            // A null card number becomes empty, and one longer than four characters keeps only its
            // last four; for example, 6222021234567890 gives 7890.
            String card = request.recv_card_num == null ? "" : request.recv_card_num;
            if (card.length() > 4) {
                card = card.substring(card.length() - 4);
            }
            // Each part is dropped when it is missing. Amount "100" and card "7890" give "100元
            // 尾号7890", while no amount and no card give empty text.
            detail.setText((request.recvAmount == null ? "" : request.recvAmount + "元")
                    + (card.length() > 0 ? "  尾号" + card : ""));
            detail.setVisibility(View.VISIBLE);
        }

        View done = findViewById(ResUtils.id(this, "wallet_gathering_done"));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // Clearing the cache here rather than in the click handler means every path that goes
        // through finish removes the request, so a later receive does not read this one's state.
        BeanRequestCache.getInstance().removeBeanRequestFromCache(REQUEST_KEY);
        super.finish();
    }
}
