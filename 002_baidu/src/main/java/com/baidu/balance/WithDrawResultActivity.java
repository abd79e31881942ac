/*
 * Shows the outcome of a withdrawal using the WithdrawState singleton. On success it shows the
 * success text plus the estimated message when there is one. On failure it swaps in the fail icon,
 * shows the failure message and relabels the button. The button only finishes the screen, the back
 * key is consumed, and onDestroy resets WithdrawState for the next withdrawal.
 */
package com.baidu.balance;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.balance.state.WithdrawState;
import com.baidu.wallet.core.plugins.pluginfake.PluginFakeActivity;
import com.baidu.wallet.core.utils.ResUtils;

public class WithDrawResultActivity extends PluginFakeActivity {

    public ImageView mResultImg;

    public TextView mResultText, mTips;

    public Button mResultButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout(getActivity(), "wallet_balance_withdraw_result"));
        initActionBarWithoutBack("ebpay_bd_my_wallet");
        initViews();
    }

    private void initViews() {

        mResultImg = (ImageView) findViewById(ResUtils.id(getActivity(), "ebpay_withdraw_result_icon"));
        mResultButton = (Button) findViewById(ResUtils.id(getActivity(), "withdraw_success_bt"));
        mResultButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        mResultText = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_withdraw_result_tip"));
        mTips = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_withdraw_other_tip"));

        // The success path keeps the layout's default icon and button text.
        if (WithdrawState.getInstance().getSuccess()) {
            mResultText.setText(ResUtils.getString(getActivity(), "ebpay_withdraw_success"));
            if (!TextUtils.isEmpty(WithdrawState.getInstance().getEstimatedMsg())) {
                mTips.setText(WithdrawState.getInstance().getEstimatedMsg());
            }

        } else {

            mResultImg.setImageDrawable(ResUtils.getDrawable(getActivity(),
                "wallet_base_result_fail"));

            mResultText.setText(ResUtils.getString(getActivity(), "ebpay_withdraw_failed"));

            String other_tip = WithdrawState.getInstance().getFailMessage();
            mTips.setText(other_tip);
            mResultButton.setText(ResUtils.getString(getActivity(), "ebpay_know"));
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The state is cleared only when this screen goes away, so it must be set before the
        // screen is created.
        WithdrawState.getInstance().reset();
    }

    // 拦截返回键
    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back key, so the user leaves through the result button.
        return true;
    }

}
