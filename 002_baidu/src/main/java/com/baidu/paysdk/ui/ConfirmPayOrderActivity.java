/*
 * Shows the order confirmation page, with merchant, goods and price. When the order belongs to
 * another account, it also shows both the order account and the paying account, plus a tip.
 * onCreate reads the cached DirectPayContentResponse. If that response is missing or invalid, it
 * hands control back through PayController.onConfirmPay and finishes; otherwise it builds the
 * views and fills them. The pay button also calls onConfirmPay, and order data comes from the
 * inherited mPayReq.
 */
package com.baidu.paysdk.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

public class ConfirmPayOrderActivity extends SelectPayActivity {
    private DirectPayContentResponse payResponse;
    private TextView spName;
    private TextView priceNum;
    private TextView goodName;
    private TextView orderAccount;
    private TextView payAccount;
    private TextView payTips;

    private View spNameTipLayout;
    private View goodNameTipLayout;
    private View orderAccountTipLayout;
    private View payAccountTipLayout;

    private Button payButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are set up only after the cached response passes checkResponseValidity, so
        // bindData can read it without further null checks.
        payResponse = PayDataCache.getInstance().getPayResponse();
        if ((payResponse != null) && payResponse.checkResponseValidity()) {
            initViews();
            bindData();
        } else {
            PayController.getInstance().onConfirmPay();
            ConfirmPayOrderActivity.this.finish();
        }
    }

    private void initViews() {
        setContentView(ResUtils.layout(getActivity(), "ebpay_activity_confirm_pay"));
        initActionBar("ebpay_confirm_title_tips");
        priceNum = (TextView)findViewById(ResUtils.id(getActivity(), "ebpay_price_num"));
        spName = (TextView)findViewById(ResUtils.id(getActivity(), "ebpay_sp_name"));
        goodName = (TextView)findViewById(ResUtils.id(getActivity(), "ebpay_good_name"));
        orderAccount = (TextView)findViewById(ResUtils.id(getActivity(), "ebpay_order_account"));
        payAccount = (TextView)findViewById(ResUtils.id(getActivity(), "ebpay_pay_account"));
        payTips = (TextView)findViewById(ResUtils.id(getActivity(), "ebpay_pay_tips"));
        spNameTipLayout = findViewById(ResUtils.id(getActivity(), "bpay_sp_name_tip_layout"));
        goodNameTipLayout = findViewById(ResUtils.id(getActivity(), "ebpay_good_name_tip_layout"));
        orderAccountTipLayout = findViewById(ResUtils.id(getActivity(), "ebpay_order_account_tips_layout"));
        payAccountTipLayout = findViewById(ResUtils.id(getActivity(), "ebpay_pay_account_tips_layout"));
        payButton = (Button)findViewById(ResUtils.id(getActivity(), "ebpay_to_pay"));
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayController.getInstance().onConfirmPay();
            }
        });

    }

    /**
     * bind data and show
     */
    private void bindData() {
        // The order price from getOrderPrice goes through fen2Yuan before it is put into the price
        // format string.
        goodName.setText(mPayReq.mGoodName);
        spName.setText(payResponse.getSpName());
        priceNum.setText(String.format(ResUtils.getString(getActivity(), "ebpay_confirm_price"),
                StringUtils.fen2Yuan(mPayReq.getOrderPrice())));
        // The two account rows appear only when the order has a remote user id that differs from
        // the current pass uid, compared without case.
        if (!TextUtils.isEmpty(mPayReq.mRemotePayUserId)
                && !mPayReq.mRemotePayUserId.equalsIgnoreCase(BaiduWallet.getInstance().getPassUid())) {
            orderAccountTipLayout.setVisibility(View.VISIBLE);
            orderAccount.setText(mPayReq.mRemotePayUserAccountName);
            payAccountTipLayout.setVisibility(View.VISIBLE);
            // Prefers the pass user name, and uses the response's display name when that is empty.
            payAccount.setText(TextUtils.isEmpty(BaiduWallet.getInstance().getPassUserName()) ? payResponse
                    .getDisplayName() : BaiduWallet.getInstance().getPassUserName());
            payTips.setVisibility(View.VISIBLE);

        } else {
            orderAccountTipLayout.setVisibility(View.GONE);
            payAccountTipLayout.setVisibility(View.GONE);
        }
        // The button label depends on isUseOneKeyPay: the confirm-pay label when it returns true,
        // and the add-card-and-pay label otherwise.
        if (PayDataCache.getInstance().isUseOneKeyPay(this)) {
            payButton.setText(ResUtils.getString(getActivity(), "ebpay_confirm_pay_tips"));
        } else {
            payButton.setText(ResUtils.getString(getActivity(), "ebpay_confirm_add_card_pay_tips"));
        }
    }

    /**
     * Back does not finish the page; it opens the exit-client dialog.
     */
    @Override
    public void onBackPressed() {
        showBaseDialog(DIALOG_EXIT_CLIENT, "");
    }

    @Override
    public void handleFailure(int msgWhat, int errorNo, String msg) {
        super.handleFailure(msgWhat, errorNo, msg);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Ignores every bean response, including ids the superclass might handle, because this
     * override does not call super.
     */
    @Override
    public void handleResponse(int msgWhat, Object obj, String msg) {

    }

    @Override
    public void onResume() {
        super.onResume();
        PayStatisticsUtil.onPageStart(this, "ConfirmPayOrderActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        PayStatisticsUtil.onPageEnd(this, "ConfirmPayOrderActivity");
    }
}
