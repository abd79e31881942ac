/*
 * Shows the outcome of a payment and sends the user's next step back to the calling client.
 * onCreate takes the result content and the pay request either from the saved state or from the
 * shared caches, and if either is missing it reports a cancel and stops. On success it builds a
 * sub-tip whose text depends on where the payment came from, highlights digits in the score tip,
 * shows any coupon and calls showMoneyInfo to fill the amount breakdown. On failure it shows an
 * error and offers a cancel button and a choose-another-method button. onClick turns those buttons
 * into PayCallBackManager callbacks, a finish, or a scan-exit event.
 */
package com.baidu.paysdk.ui;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.balance.datamodel.WithdrawRequest;
import com.baidu.paysdk.PayCallBackManager;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.TransferRequest;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.BdActionBar;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.eventbus.EventBus;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.NFCUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 快捷支付结果页面
 */
public class PayResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result data for this page; it is Serializable so onSaveInstanceState can put it in the
     * Bundle under "mPayModle" and onCreate can read it back after a restore.
     */
    public static class PayResultContent implements Serializable {
        /**
         * 提示内容
         */
        public String mErrorMsg;

        /**
         * 是否支付成功
         */
        public boolean isPaySuccess;

        /**
         * 百战分提示信息
         */
        public String score_tip;

        /**
         * Not read by this page; only score_tip is displayed.
         */
        public String score;

        /**
         * 优惠券提示信息
         */
        public String coupon_msg;

        /**
         * Shown under coupon_msg, and only when coupon_msg is non-empty.
         */
        public String coupon_find_prompt;

        public String stream_recharge_msg;

        /**
         * 支付方式描述
         */
        public String paytype_desc;

        /**
         * Passed unchanged to PayCallBackManager.callBackClientSuccess when the user confirms a
         * successful payment.
         */
        public String notify;

        /**
         * Used as the sub-tip for transfers of type 1, and for type 2 unless the payee type is "2"
         * or "3".
         */
        public String expected_time;
        /**
         * 实际需要支付的金额。（总金额减去优惠).
         */
        public String cash_amount;
        /**
         * Shown with a "￥" prefix; its row is hidden when empty.
         */
        public String total_amount;
        /**
         * Shown as a deduction with a "-￥" prefix; its row is hidden when empty.
         */
        public String discount_amount;

        /**
         * Fallback sub-tip when the payment source matches none of the special cases in onCreate.
         */
        public String pay_detail_info;

        /**
         * 名称, 金额
         */
        public String[][] paytype_info;
    }

    private TextView mainTipText;
    private TextView subTipText;

    private Button payButton;
    private Button selectPayTypeButton;
    private Button cancelButton;

    private TextView baizhuanfenTipText;

    private RelativeLayout rootView;

    /**
     * Null after onCreate means the page shows nothing and the client was already told to cancel.
     */
    private PayResultContent payResultContent;

    private PayRequest payRequest;

    private TextView couponContentText;
    private TextView couponTitleText;
    private View couponLayout;

    private ImageView mainIcon;
    private View moneyLayout;

    private View realMoneyLayout;
    private TextView realMoneyText;
    private View realMoneyContainer;

    private View orderAmountLayout;
    private TextView orderAmountText;
    private View orderCouponLayout;
    private TextView orderCouponText;

    /**
     * Receives one inflated row per pay-type entry; it is made visible only once a row is actually
     * added.
     */
    private LinearLayout unionPayInfoLayout;

    private WithdrawRequest withdrawRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setFlagPaySdk();
        // The layout is inflated before the null check below, so the page has its views even when
        // it bails out early.
        setContentView(ResUtils.layout(getActivity(), "ebpay_activity_pay_result"));
        setActionBarTitle("ebpay_bd_my_wallet");

        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState; otherwise a recreated
            // page finds nulls and reports a cancel.
            payResultContent = (PayResultContent) savedInstanceState.getSerializable("mPayModle");
            payRequest = (PayRequest) savedInstanceState.getSerializable("mPayRequest");
        } else {
            payResultContent = PayDataCache.getInstance().getPayStateContent();
            payRequest = (PayRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_pay_request");
        }

        mainIcon = (ImageView) findViewById(ResUtils.id(getActivity(), "payresult_maininfo_icon"));
        mainTipText = (TextView) findViewById(ResUtils.id(getActivity(), "payresult_maininfo_main_tip"));
        subTipText = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_maininfo_sub_tip"));
        baizhuanfenTipText = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_baizhuanfen_tip"));

        moneyLayout = findViewById(ResUtils.id(getActivity(), "payresult_money_layout"));
        realMoneyLayout = findViewById(ResUtils.id(getActivity(), "payresult_real_money_layout"));

        realMoneyText = (TextView) findViewById(ResUtils.id(getActivity(), "payresult_real_money_text"));
        realMoneyContainer = findViewById(ResUtils.id(getActivity(), "payresult_real_money_layout"));
        orderAmountLayout = findViewById(ResUtils.id(getActivity(), "payresult_order_amount_layout"));
        orderAmountText = (TextView) findViewById(ResUtils.id(getActivity(), "payresult_order_amount_text"));
        orderCouponLayout = findViewById(ResUtils.id(getActivity(), "payresult_order_coupon_layout"));
        orderCouponText = (TextView) findViewById(ResUtils.id(getActivity(), "payresult_order_coupon_text"));
        unionPayInfoLayout = (LinearLayout) findViewById(ResUtils.id(getActivity(), "payresult_union_pay_info"));

        selectPayTypeButton = (Button) findViewById(ResUtils.id(getActivity(), "select_paytype_bt"));
        cancelButton = (Button) findViewById(ResUtils.id(getActivity(), "pay_cancel"));
        payButton = (Button) findViewById(ResUtils.id(getActivity(), "pay_success_bt"));
        selectPayTypeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
        rootView = (RelativeLayout) findViewById(ResUtils.id(getActivity(), "root_view"));

        // The transfer-finished event is posted whenever the request came from a transfer, before
        // the result content is checked, so listeners hear it even when that content is missing.
        if (payRequest != null && "pay_from_zhuanzhang".equals(payRequest.mPayFrom)) {
            EventBus eb = EventBus.getInstance();
            eb.post(eb.new Event("event_key_transfer_finished", null));
        }

        // Without both the result and the request nothing can be shown, so the client gets a
        // cancel callback and the rest of setup is skipped.
        if (payResultContent == null || payRequest == null) {
            PayCallBackManager.callBackClientCancel();
            return;
        }


        if (payResultContent.isPaySuccess) {
            mainTipText.setText(ResUtils.getString(getActivity(), "ebpay_pay_success"));

            SpannableString msp = null;
            payRequest.getOrderPrice();
            payRequest.getEasyPayAmount();
            String pay_type = payResultContent.paytype_desc;
            // Sources are checked in order: top-up, transfer cashier, plain transfer, then the
            // detail info. A top-up builds an empty string, so its sub-tip ends up hidden.
            if (payRequest != null && "pay_from_huafei".equals(payRequest.mPayFrom)) {
                StringBuilder sb = new StringBuilder();
                msp = new SpannableString(sb.toString());
            } else if (payRequest != null && payRequest.isZhuanZhangCashier()) {
                StringBuilder sb = new StringBuilder();
                // Joins the goods name and the pay type with a full-width comma, e.g. "Phone" and
                // "Balance" give "Phone，Balance". With no goods name the text starts with the
                // comma.
                if (!TextUtils.isEmpty(payRequest.mGoodName)) {
                    sb.append(payRequest.mGoodName);
                }
                if (!TextUtils.isEmpty(pay_type)) {
                    sb.append('，')
                      .append(pay_type);
                }
                msp = new SpannableString(sb.toString());
            } else if ("pay_from_zhuanzhang".equals(payRequest.mPayFrom)) {
                //显示不同于快捷支付的转账相关提示信息
                TransferRequest trequest = (TransferRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("request_id_transfer");
                if (trequest != null && trequest.mTransferType == 1) {
                    StringBuilder sb = new StringBuilder();
                    if (!TextUtils.isEmpty(payResultContent.expected_time)) {
                        sb.append(payResultContent.expected_time);
                    }
                    msp = new SpannableString(sb.toString());
                } else if (trequest != null && trequest.mTransferType == 2) {
                    //区别于收款方类型 passId 2 3显示无passId对应的内容
                    if("3".equals(trequest.mPayee_type)
                            || "2".equals(trequest.mPayee_type)){
                        msp = new SpannableString(ResUtils.getString(getActivity(), "ebpay_none_passid_tips"));

                    }else{
                        StringBuilder sb = new StringBuilder();
                        if (!TextUtils.isEmpty(payResultContent.expected_time)) {
                            sb.append(payResultContent.expected_time);
                        }
                        msp = new SpannableString(sb);
                    }
                } else {
                    // No cached transfer request, or a type other than 1 or 2, leaves the sub-tip
                    // empty so it is hidden below.
                    msp = new SpannableString("");
                }
            } else if (!TextUtils.isEmpty(payResultContent.pay_detail_info)) {
                msp = new SpannableString(payResultContent.pay_detail_info);
            } else {
                msp = new SpannableString("");
            }
            // Any empty result from the branches above hides the sub-tip rather than showing a
            // blank line.
            if (msp == null || TextUtils.isEmpty(msp)) {
                subTipText.setVisibility(View.GONE);
            } else {
                subTipText.setText(msp);
            }
            //将百战分提示中的数字部分标为橘色
            if (!TextUtils.isEmpty(payResultContent.score_tip) && !payResultContent.score_tip.contains("$")) {
                SpannableString msp_tip = new SpannableString(payResultContent.score_tip);
                int indexStart = -1;
                int indexEnd = 0;
                int length = msp_tip.length();
                for (int i = 0; i < length; i++) {
                    if (indexStart < 0 && msp_tip.charAt(i) >= '0' && msp_tip.charAt(i) <= '9') {
                        indexStart = i;
                        continue;
                    }
                    if (indexStart >= 0 && !(msp_tip.charAt(i) >= '0' && msp_tip.charAt(i) <= '9')) {
                        indexEnd = i;
                        break;
                    }
                }
                // 数字位于末尾时标到结尾
                if (indexStart < 0) {
                    indexStart = 0;
                } else if (indexEnd <= indexStart) {
                    indexEnd = length;
                }
                msp_tip.setSpan(new ForegroundColorSpan(Color.rgb(0xff, 0x78, 0x00)), indexStart, indexEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                baizhuanfenTipText.setText(msp_tip);
            }

            // Success shows only the confirm button; the failure branch shows the other two
            // instead.
            payButton.setVisibility(View.VISIBLE);
            selectPayTypeButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            if (payResultContent != null && !TextUtils.isEmpty(payResultContent.coupon_msg)) {
                couponLayout = findViewById(ResUtils.id(getActivity(), "hongbao_layout"));
                couponTitleText = (TextView) findViewById(ResUtils.id(getActivity(), "pay_success_benifit_title"));
                couponContentText = (TextView) findViewById(ResUtils.id(getActivity(), "pay_success_benefit_content"));
                couponTitleText.setText(payResultContent.coupon_msg);
                couponContentText.setText(payResultContent.coupon_find_prompt);
                couponLayout.setVisibility(View.VISIBLE);
            }

            // For a bus-card top-up, the confirm button's label changes to a "next" string; its
            // click handling is the same.
            if (payRequest != null && "pay_from_nfc_buscard_charge".equals(payRequest.mPayFrom)) {
                payButton.setText(ResUtils.getString(getActivity(), "wallet_base_payresult_goto_next"));
            }

            showMoneyInfo();
        } else {
            //失败
            mainIcon.setImageResource(ResUtils.drawable(getActivity(), "wallet_base_result_fail"));
            String tip = "";
            // Top-up and transfer sources get their own headline; every other case, including a
            // null request, gets the generic fail text.
            if (payRequest != null && "pay_from_huafei".equals(payRequest.mPayFrom)) {
                tip = ResUtils.getString(getActivity(), "ebpay_pay_error_huafei");
            } else if (payRequest != null && "pay_from_zhuanzhang".equals(payRequest.mPayFrom)) {
                tip = ResUtils.getString(getActivity(), "ebpay_pay_error_zhuanzhuang");
            } else if (payRequest != null) {
                tip = ResUtils.getString(getActivity(), "ebpay_pay_fail");
            } else {
                tip = ResUtils.getString(getActivity(), "ebpay_pay_fail");
            }

            mainTipText.setText(tip);

            if (payResultContent != null && !TextUtils.isEmpty(payResultContent.mErrorMsg)) {
                subTipText.setText(payResultContent.mErrorMsg);
            } else {
                subTipText.setVisibility(View.GONE);
            }

            payButton.setVisibility(View.GONE);
            selectPayTypeButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);

            // A failed payment never shows amounts, so showMoneyInfo is called only on success.
            moneyLayout.setVisibility(View.GONE);
        }

        payButton.setOnClickListener(this);
        selectPayTypeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        TransferRequest transRequest = (TransferRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("request_id_transfer");

    }

    /**
     * Fills the amount area from payResultContent, so it must run after the null check in
     * onCreate. With cash_amount "90.00", total_amount "100.00" and discount_amount "10.00", the
     * rows read ￥90.00, ￥100.00 and -￥10.00.
     */
    private void showMoneyInfo() {
        if (!TextUtils.isEmpty(payResultContent.cash_amount)) {
            realMoneyText.setText("￥" + payResultContent.cash_amount);

            if (!TextUtils.isEmpty(payResultContent.total_amount)) {
                orderAmountText.setText("￥" + payResultContent.total_amount);
            } else {
                orderAmountLayout.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(payResultContent.discount_amount)) {
                orderCouponText.setText("-￥" + payResultContent.discount_amount);
            } else {
                orderCouponLayout.setVisibility(View.GONE);
            }
            if (payResultContent.paytype_info != null && payResultContent.paytype_info.length > 0) {
                int length = payResultContent.paytype_info.length;
                // The separator becomes visible as soon as the array has rows, even if each row is
                // later skipped.
                View line = findViewById(ResUtils.id(getActivity(), "payresult_union_pay_line"));
                line.setVisibility(View.VISIBLE);
                // One LayoutParams with full width and a height from a dimension resource is
                // shared by every added row.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(ResUtils.dimen(getActivity(), "wallet_base_42dp")));
                for (int i = 0; i < length; i++) {
                    // An empty inner array is skipped, and a missing amount becomes "" so the row
                    // shows only its name.
                    if (payResultContent.paytype_info[i].length > 0) {
                        String name = payResultContent.paytype_info[i][0];
                        String value = "";
                        if (payResultContent.paytype_info[i].length > 1) {
                            value = payResultContent.paytype_info[i][1];
                        }
                        addPayTypeItem(name, value, lp);
                    }
                }
            }
        } else {
            //无需展示金额区域
            moneyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Assumes onCreate got past its null check, because the pay branch reads payRequest.mPayFrom
     * without a null test.
     */
    public void onClick(View v) {
        if (v == payButton) {
            // Logs the click with the merchant and order numbers from buildStatisticsParams before
            // choosing what to do next.
            PayStatisticsUtil.onEvent(this, "resultClickBtn", "", buildStatisticsParams());
            if (withdrawRequest != null) {
                finish();
            } else if ("pay_from_b_sao_c".equals(payRequest.mPayFrom)) {
                //发送扫一扫返回的event
                GlobalUtils.hideKeyboard(getActivity());
                postScanCodeExit();
            } else {
                // The default path returns success to the client along with the server's notify
                // string.
                PayCallBackManager.callBackClientSuccess(payResultContent.notify);
            }
        } else if (v == selectPayTypeButton) {
            selectOtherPayType();
        } else if (v == cancelButton) {
            // Cancelling from the failure page reports an error to the client, not a cancel.
            PayCallBackManager.callBackClientError();
        } else if (v == subTipText) {
            if (payResultContent.isPaySuccess
                    && payRequest != null &&
                    ("pay_from_huafei".equals(payRequest.mPayFrom)
                            || "pay_from_zhuanzhang".equals(payRequest.mPayFrom))) {
                BaiduWallet.getInstance().checkTransRecords(getActivity(), false);
                PayCallBackManager.callBackClientSuccess(payResultContent.notify);
            }
        }
    }

    /** Closes the failure page, so the payment choice below it shows again. */
    private void selectOtherPayType() {
        finish();
    }

    /**
     * 支付完成后退出扫一扫
     */
    private void postScanCodeExit() {
        // Posts "ev_scancode_exit" on the shared EventBus so that subscribers for the scan flow
        // can close it.
        EventBus eb = EventBus.getInstance();
        EventBus.Event event = eb.new Event("ev_scancode_exit", null);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The first two keys are the ones onCreate reads back on recreation.
        outState.putSerializable("mPayModle", payResultContent);
        outState.putSerializable("mPayRequest", payRequest);
        outState.putSerializable("mRequest", withdrawRequest);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored, so the user can leave only through the page's buttons.
        return;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Page statistics start here and end in onPause, so each visible period is counted once.
        PayStatisticsUtil.onPageStart(getActivity(), "PayResultActivity");
        // Foreground NFC dispatch is enabled only on API 10 and above, and only while the page is
        // resumed; onPause turns it off again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            NFCUtil.getInstance().enableForegroundDispatch(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PayStatisticsUtil.onPageEnd(getActivity(), "PayResultActivity");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            NFCUtil.getInstance().disableForegroundDispatch(getActivity());
        }
    }

    /**
     * Always returns two entries, the merchant number then the order number, using empty strings
     * when there is no request, so the event's parameter order stays fixed.
     */
    private ArrayList buildStatisticsParams() {
        ArrayList<String> paramsList = new ArrayList<String>();
        paramsList.add(payRequest != null ? payRequest.mSpNO : "");
        paramsList.add(payRequest != null ? payRequest.mOrderNo : "");
        return paramsList;
    }

    private void setActionBarTitle(String content) {
        BdActionBar actionBar = (BdActionBar) findViewById(ResUtils.id(getActivity(), "bdactionbar"));
        // A layout without the action bar is tolerated: the title is then simply not set.
        if (null != actionBar) {
            actionBar.setTitle(ResUtils.string(getActivity(), content));
            actionBar.hideLeftZone();
        }
    }

    /**
     * 添加支付方式信息
     *
     * @param name  支付方式名称
     * @param value 支付金额
     * @param lp    条目布局参数
     */
    private void addPayTypeItem(String name, String value, LinearLayout.LayoutParams lp) {
        // Rows with an empty name add nothing and leave the container's visibility unchanged.
        if (!TextUtils.isEmpty(name)) {
            View itemLayout = getLayoutInflater().inflate(
                    ResUtils.layout(getActivity(), "ebpay_activity_pay_result_extra"), null);
            TextView keyView = (TextView) itemLayout.findViewById(ResUtils.id(getActivity(), "payresult_item_key"));
            TextView valueView = (TextView) itemLayout.findViewById(ResUtils.id(getActivity(), "payresult_item_value"));
            keyView.setText(name);
            if (!TextUtils.isEmpty(value)) {
                valueView.setText(value);
                // The value shown is the one with the currency prefix, e.g. "10.00" appears as
                // ￥10.00.
                valueView.setText("￥" + value);
            }
            itemLayout.setLayoutParams(lp);
            unionPayInfoLayout.addView(itemLayout);
            unionPayInfoLayout.setVisibility(View.VISIBLE);
        }
    }

}
