/*
 * Shows one transaction record, passed in the fragment arguments, as a detail screen and lets the
 * user pay, close or receive it depending on its state and business type. onCreateView reads the
 * record and a response token, inflates the layout and calls bindViews, which fills the common
 * rows and delegates the type-specific rows to bindExtra. The pay button leads to doPay2, which
 * either hands pay_url to the payment SDK or, for an incoming transfer, goes to receiveTransfer
 * and the SMS verification flow; the close button opens a prompt whose confirm runs
 * requestCloseTrans or requestCloseTransfer. Bean results come back through handleResponse and
 * handleFailure, and a successful close re-runs bindViews to redraw the record. Success paths set
 * the needFinish flag, which onResume checks so the screen closes once the payment or verification
 * UI returns.
 */
package com.baidu.personal.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pay.PayCallBack;
import com.baidu.paysdk.api.BaiduPay;
import com.baidu.personal.WalletPlugin;
import com.baidu.personal.beans.CloseTransBean;
import com.baidu.personal.beans.CloseTransferBean;
import com.baidu.personal.beans.PersonalBeanFactory;
import com.baidu.personal.beans.SmsVerifyBean;
import com.baidu.personal.datamodel.TransRecord;
import com.baidu.personal.datamodel.TransfRecvRequest;
import com.baidu.personal.transfer.TransferReceiveManager;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.TransferRequest;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.DialogFragment;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.DisplayUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for the expected-time row and the merchant link, and as the plugin's
 * activity callback, which onCreateView registers.
 */
public class TransDetailFragment extends DialogFragment implements OnClickListener,WalletPlugin.ActivityCallback {

    /**
     * Dialog id passed to safeShowDialog and matched in onPrepareDialog; it has to differ from
     * OFF_MSG_DLG (21) so each id gets its own dialog setup.
     */
    private final int closeTransDialogId = 20;
    /**
     * Assigned only in onCreateView; handleResponse later changes its state and state_name in
     * place after a close.
     */
    private TransRecord transRecord;
    /**
     * Sent with both close requests; it stays "" when the fragment has no arguments.
     */
    private String responseToken = "";

    /**
     * Given to TransferReceiveManager both for starting SMS verification and for showing the
     * receive result. When isShowVcode is true it finishes the host activity directly; otherwise
     * it records a success result and sets needFinish so that onResume closes the fragment.
     */
    private final TransferReceiveManager.ReceiveCallback finishCallback = new TransferReceiveManager.ReceiveCallback() {

        @Override
        public void onResult(boolean isShowVcode) {
            if(isShowVcode){
                mAct.finish();
            }else{
                finishWithResult();
                needFinish = true;
            }
            
        }
       
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registers this fragment as the plugin's current activity callback before anything else
        // runs.
        WalletPlugin.setCurrentActivityCallback(this);
        Object objTransRecord = null;
        if (this.getArguments() != null) {
            objTransRecord = this.getArguments().getSerializable("extra_trans_record");
            responseToken = getArguments().getString("extra_response_token");
        }

        // instanceof already rejects null, so a missing or wrongly typed record finishes the
        // fragment and returns no view; bindViews never runs without a record.
        if (objTransRecord != null && objTransRecord instanceof TransRecord) {
            this.transRecord = (TransRecord) objTransRecord;
        } else {
            this.finish();
            return null;
        }

        // 先从xml创建RootView，然后对layout进行绑定
        rootView = (LinearLayout) inflater.inflate(
                ResUtils.layout(mAct, "wallet_personal_trans_detail"), container, false);
        // Every view lookup in bindViews goes through rootView, so it has to be inflated first.
        bindViews();
        this.initActionBar(rootView, "bd_wallet_trans_detail");
        return rootView;
    }

    /**
     * Fills every view from transRecord and sets its listeners. handleResponse calls it again
     * after a close, so each call looks the views up again and reapplies visibility from the
     * current state.
     */
    private void bindViews() {

        goodsDescView = (TextView) rootView.findViewById(ResUtils.id(mAct,"bd_wallet_goods_desc"));
        if(!TextUtils.isEmpty(transRecord.goods_desc)){
            goodsDescView.setText(transRecord.goods_desc);
        }else{
            // INVISIBLE rather than GONE, so the description still takes its space in the layout.
            goodsDescView.setVisibility(View.INVISIBLE);
        }
        resultLayout = rootView.findViewById(ResUtils.id(mAct, "bd_wallet_result_layout"));
        // Only states 1 and 9 get the need-pay background. Padding is set after each background
        // because setBackgroundResource can replace the padding with the drawable's own padding.
        if (transRecord.state != 1 && transRecord.state != 9) {
            // 不需要支付的情况
            resultLayout.setBackgroundResource(ResUtils.drawable(mAct, "wallet_base_trans_noneed_pay"));
            resultLayout.setPadding(DisplayUtils.dip2px(mAct, 19), DisplayUtils.dip2px(mAct, 27),
                    DisplayUtils.dip2px(mAct, 19), DisplayUtils.dip2px(mAct, 25));
        } else {
            resultLayout.setBackgroundResource(ResUtils.drawable(mAct, "wallet_personal_trans_need_pay"));
            resultLayout.setPadding(DisplayUtils.dip2px(mAct, 19), DisplayUtils.dip2px(mAct, 27),
                    DisplayUtils.dip2px(mAct, 19), DisplayUtils.dip2px(mAct, 25));
        }
        ((TextView) resultLayout.findViewById(ResUtils.id(mAct, "bd_wallet_result"))).setText(transRecord.state_name);

        priceView = (TextView) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_price"));
        // 支付金额
        String strPrice = transRecord.goods_amount;
        // The amount is formatted into a currency string resource before the size span is applied
        // to its last character.
        SpannableString span = new SpannableString(String.format(
                ResUtils.getString(mAct, "bd_wallet_yuan"), strPrice));
        // Shrinks only the last character of the formatted amount to a quarter of its size.
        span.setSpan(new RelativeSizeSpan(0.25f), span.length() - 1, span.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceView.setText(span);

        // 节省金额
        saveView = (TextView) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_save"));
        // For biz_type 9 the tip reads receiver name, bank name and, only for card numbers longer
        // than 8 characters, the last 8. For example, a 16-character number gives substring(8); an
        // 8-character number is left out entirely.
        if(transRecord.biz_type==9){
            StringBuilder tradeName = new StringBuilder();
            tradeName.append(transRecord.recv_name);
            tradeName.append(" "+transRecord.recv_bank_name);
            if( !TextUtils.isEmpty(transRecord.recv_card_num) && 
                transRecord.recv_card_num.length() > 8){
                
                tradeName.append(" "+transRecord.recv_card_num.substring(transRecord.recv_card_num.length()-8));
            }
            TextView resultTipTv = (TextView)rootView.findViewById(ResUtils.id(mAct, "bd_wallet_result_tip"));
            resultTipTv.setText(String.format(ResUtils.getString(mAct, "bd_wallet_transfer_to"), 
                    tradeName.toString()));
        }else if(transRecord.biz_type==5||transRecord.biz_type==6){
            TextView resultTipTv = (TextView)rootView.findViewById(ResUtils.id(mAct, "bd_wallet_result_tip"));
            resultTipTv.setText(transRecord.goods_name + " - " + transRecord.mobile_number);
        }else{
            TextView resultTipTv = (TextView)rootView.findViewById(ResUtils.id(mAct, "bd_wallet_result_tip"));
            resultTipTv.setText(transRecord.goods_name);
        }
        
        // The merchant link is shown only for states 2 or 3 that have a goods_url; clicks on it go
        // to this fragment's onClick.
        if((transRecord.state==2 || transRecord.state==3)&&
        		!TextUtils.isEmpty(transRecord.goods_url)){
            TextView toSpTv = (TextView)rootView.findViewById(ResUtils.id(mAct, "bd_wallet_to_sp"));
            toSpTv.setOnClickListener(this);
            toSpTv.setVisibility(View.VISIBLE);
        }

        // 绑定额外的数据
        bindExtra(rootView);

        // 商家名称
        ((TextView) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_sp_name"))).setText(!TextUtils
                .isEmpty(transRecord.sp_name) ? transRecord.sp_name : ResUtils.getString(mAct, "bd_wallet_no_data"));
        // 交易类型
        ((TextView) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_trans_type"))).setText(!TextUtils
                .isEmpty(transRecord.trans_type_name) ? transRecord.trans_type_name : ResUtils.getString(mAct,
                "bd_wallet_no_data"));
        // 交易时间
        ((TextView) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_trans_time"))).setText(!TextUtils
                .isEmpty(transRecord.create_time) ? transRecord.create_time
                : ResUtils.getString(mAct, "bd_wallet_no_data"));

        // 交易单号
        ((TextView) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_trans_no")))
                .setText(!TextUtils.isEmpty(transRecord.trans_di) ? transRecord.trans_di : ResUtils
                        .getString(mAct, "bd_wallet_no_data"));

        // 支付方式
        payInfoLayout = (LinearLayout) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_payinfo_layout"));
        payWayView = (TextView) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_payway_txt"));
        // With no pay_info the whole payment-method row is removed, not just its text.
        if (TextUtils.isEmpty(transRecord.pay_info)) {
            payInfoLayout.setVisibility(View.GONE);
        } else {
            payInfoLayout.setVisibility(View.VISIBLE);
            payWayView.setText(transRecord.pay_info);
        }

        // 商户单号
        if (!TextUtils.isEmpty(transRecord.order_no)) {
            rootView.findViewById(ResUtils.id(mAct, "bd_wallet_sp_no_layout")).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_sp_no"))).setText(transRecord.order_no);
        }
        serviceTelView = (TextView) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_kefu"));
        // The dial listener is attached even when there is no number, but the view is then hidden
        // below, so it cannot be tapped.
        serviceTelView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                TransDetailFragment.this.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:"
                        + transRecord.service_tel)));
            }
        });
        if (!TextUtils.isEmpty(transRecord.service_tel)) {
            String service_tel = String.format(ResUtils.getString(mAct, "bd_wallet_kefu"), transRecord.service_tel);
            SpannableString spanTel = new SpannableString(service_tel);
            // The blue colour covers the characters from index 5 to the end of the formatted text,
            // so that text must be at least 5 characters long or setSpan throws.
            spanTel.setSpan(new ForegroundColorSpan(ResUtils.getColor(mAct, "wallet_base_text_blue")), 5,
                    service_tel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            serviceTelView.setText(spanTel);
        } else {
            serviceTelView.setVisibility(View.GONE);
        }

        payButton = (Button) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_pay"));
        payButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	// For transfer types 9 and 10, a record with no pay_url but with an off_msg shows
            	// that message in a dialog instead of starting payment.
            	if(TextUtils.isEmpty(transRecord.pay_url) 
            			&& !TextUtils.isEmpty(transRecord.off_msg) 
            			&& (transRecord.biz_type==9||transRecord.biz_type==10)){
                	GlobalUtils.safeShowDialog(mAct, OFF_MSG_DLG, "");
                }else{
                    doPay2();
                    // The statistics event is recorded after doPay2 has started its flow.
                    PayStatisticsUtil.onEvent(mAct,"transRecordConfirmPay","confirmPay");
                }
            }
        });

        closeTransButton = (Button) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_close_trans"));
        closeTransButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                GlobalUtils.safeShowDialog(mAct, closeTransDialogId, "");
            }
        });


        // In state 1, transfers 9 and 10 show both buttons, while types 5 and 6 show pay only when
        // a pay_url exists; other types keep the layout's default visibility. State 9 with
        // biz_type 11 turns the pay button into a receive confirmation, which doPay2 routes to
        // receiveTransfer. Every other state hides both buttons, and the redraw after a close
        // (state 5) relies on this.
        if (transRecord.state == 1) {
            if(transRecord.biz_type==9||transRecord.biz_type==10){
                payButton.setVisibility(View.VISIBLE);
                closeTransButton.setVisibility(View.VISIBLE);
            }else if(transRecord.biz_type == 5 && !TextUtils.isEmpty(transRecord.pay_url)){
                //需要支付话费订单
                payButton.setVisibility(View.VISIBLE);
            }else if(transRecord.biz_type == 6 && !TextUtils.isEmpty(transRecord.pay_url)){
                //需要支付流量订单
                payButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (transRecord.state == 9&&transRecord.biz_type==11) {
                payButton.setVisibility(View.VISIBLE);
                closeTransButton.setVisibility(View.GONE);
                payButton.setText(ResUtils.getString(mAct, "wallet_transfer_sure_receive"));
            }else{
                payButton.setVisibility(View.GONE);
                closeTransButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes to saveView, so bindViews must look saveView up before calling this method, as it
     * does.
     */
    private void bindExtra(View rootView) {
        extraLayout = rootView.findViewById(ResUtils.id(mAct, "bd_wallet_extra_layout"));

        // For phone-bill orders the saving is shown only when save_amount parses to more than
        // zero. For example, "0.00" compares equal and is hidden, while "1.5" is shown. A
        // non-numeric value makes BigDecimal throw NumberFormatException.
        if (transRecord.biz_type == 5) {
            // 话费订单
            extraLayout.findViewById(ResUtils.id(mAct, "bd_wallet_extra1_layout")).setVisibility(View.GONE);
            // 有节省金额，则显示
            if (!TextUtils.isEmpty(transRecord.save_amount)
                    && new BigDecimal(transRecord.save_amount).compareTo(BigDecimal.ZERO) > 0) {
                saveView.setText(String.format(ResUtils.getString(mAct, "bd_wallet_save_yuan"), transRecord.save_amount));
            } else {
                saveView.setVisibility(View.GONE);
            }
        } else if(transRecord.biz_type == 9||
        		transRecord.biz_type == 10||
        		transRecord.biz_type == 11){
        	((TextView) rootView.findViewById(ResUtils.id(mAct, "bd_wallet_price_tip"))).setText(ResUtils.getString(
                    mAct, "bd_wallet_transfer_price"));
            // 转账交易
            if (transRecord.biz_type == 9 || transRecord.biz_type == 10) {
                // The zero check is an exact string match. A fee_amount of "2.00" shows 2.00, ""
                // or "0.00" shows 0, and "0" or "0.0" is shown as given.
                if (!TextUtils.isEmpty(transRecord.fee_amount) && !"0.00".equals(transRecord.fee_amount)) {
                    saveView.setText(String.format(ResUtils.getString(mAct, "bd_wallet_fee"), transRecord.fee_amount));
                } else {
                    saveView.setText(String.format(ResUtils.getString(mAct, "bd_wallet_fee"), "0"));
                }
            }else if(transRecord.biz_type==11&&
                    transRecord.state == 9){
                // For received transfers awaiting confirmation, the raw fee_amount text is shown
                // without the fee format.
                saveView.setText(transRecord.fee_amount);
            }else{
                saveView.setVisibility(View.GONE);
            }
            rootView.findViewById(ResUtils.id(mAct, "bd_wallet_extra_line")).setVisibility(View.VISIBLE);
            extraLayout.setVisibility(View.VISIBLE);
            ((TextView) extraLayout.findViewById(ResUtils.id(mAct, "bd_wallet_extra1_tip")))
                    .setText(ResUtils.getString(mAct, "bd_wallet_rece_time"));
            // Records whether the expected-time row is shown, so the remark branch can decide
            // whether the extra block and its divider stay visible.
            boolean hasPlan = false;
            // Expected arrival time is shown for states 2 and 3, and for type 10 in state 9, but
            // only when expected_time is not empty.
            if ((transRecord.state == 2||
                    transRecord.state == 3||
                    (transRecord.biz_type==10&&transRecord.state == 9))
                    && !TextUtils.isEmpty(transRecord.expected_time)) {
                hasPlan = true;
                ((TextView) extraLayout.findViewById(ResUtils.id(mAct, "bd_wallet_extra1"))).setText(transRecord.expected_time);
            } else {
                extraLayout.findViewById(ResUtils.id(mAct, "bd_wallet_extra1_layout")).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(transRecord.remark_k)
                    && !TextUtils.isEmpty(transRecord.remark_v)) {
                ((TextView) extraLayout.findViewById(ResUtils.id(mAct, "bd_wallet_extra2_tip"))).setText(transRecord.remark_k);
                ((TextView) extraLayout.findViewById(ResUtils.id(mAct, "bd_wallet_extra2"))).setText(transRecord.remark_v);
            } else {
                // Without a complete remark pair, the divider and the extra block stay visible
                // only if the time row is shown.
                rootView.findViewById(ResUtils.id(mAct, "bd_wallet_extra_line")).setVisibility(
                        hasPlan ? View.VISIBLE : View.GONE);
                extraLayout.setVisibility(hasPlan ? View.VISIBLE : View.GONE);
                extraLayout.findViewById(ResUtils.id(mAct, "bd_wallet_extra2_layout")).setVisibility(View.GONE);
            }
            // Outside type 11, states 2, 3 and 9 get an arrow, and the time row becomes clickable;
            // onClick then opens TransferProcessFragment.
            if(transRecord.biz_type!=11&&
                    (transRecord.state == 2||
                    transRecord.state == 3||
                    transRecord.state == 9)){
                extraLayout.findViewById(ResUtils.id(mAct, "bd_wallet_arrow")).setVisibility(View.VISIBLE);
                extraLayout.findViewById(ResUtils.id(mAct, "bd_wallet_extra1_layout")).setOnClickListener(this);
            }
        } else {
            // Other business types show no saving or fee line. The extra block appears only for a
            // complete remark key/value pair, and its time row is hidden.
            saveView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(transRecord.remark_k)
                    && !TextUtils.isEmpty(transRecord.remark_v)) {
                rootView.findViewById(ResUtils.id(mAct, "bd_wallet_extra_line")).setVisibility(View.VISIBLE);
                extraLayout.setVisibility(View.VISIBLE);
                extraLayout.findViewById(ResUtils.id(mAct, "bd_wallet_extra1_layout")).setVisibility(View.GONE);
                ((TextView) extraLayout.findViewById(ResUtils.id(mAct, "bd_wallet_extra2_tip"))).setText(transRecord.remark_k);
                ((TextView) extraLayout.findViewById(ResUtils.id(mAct, "bd_wallet_extra2"))).setText(transRecord.remark_v);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses the wait dialog left open by doPay2 or receiveTransfer when the screen returns
        // from the payment UI, then closes the fragment if a success path set needFinish.
        GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S0);
        LogUtil.d("onCreateView. need finish = " + needFinish);
        if (needFinish) {
            finish();
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        if (id == closeTransDialogId) {
            PromptDialog promptDlg = (PromptDialog) dialog;
            promptDlg.setMessage(ResUtils.getString(mAct, "bd_wallet_confirm_colose_trans"));
            promptDlg.setPositiveBtn(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The prompt is dismissed before the request starts. Type 10 uses the
                    // close-transfer bean and every other type uses the close-trans bean.
                    GlobalUtils.safeDismissDialog(mAct, closeTransDialogId);
                    if(transRecord.biz_type==10){
                        requestCloseTransfer();
                    }else{
                        requestCloseTrans();
                    }
                }
            });
        }else if(id==OFF_MSG_DLG){
        	PromptDialog promptDlg = (PromptDialog) dialog;
            promptDlg.setMessage(transRecord.off_msg);
            // The off-message dialog has a single button that only dismisses it.
            promptDlg.hideNegativeButton();
            promptDlg.setPositiveBtn(ResUtils.getString(mAct, "ebpay_know"), new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    GlobalUtils.safeDismissDialog(mAct, OFF_MSG_DLG);
                }
            });
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Id for the off-message dialog. It is an instance field set at construction, so
     * onPrepareDialog above can already use it.
     */
    private final int OFF_MSG_DLG = 21;

    @Override
    public void onClick(View arg0) {
        int id = arg0.getId();
        if (id == ResUtils.id(mAct, "bd_wallet_extra1_layout")) {
            TransferProcessFragment fragment = new TransferProcessFragment();
            fragment.setActivity(mAct);
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_trans_record", transRecord);
            // Passes the same record to the transfer-progress screen, using -1 as the request
            // code.
            startFragmentForResult(fragment, "fragment_tag_trans_process", -1,
                    bundle);
        }else if(id== ResUtils.id(mAct, "bd_wallet_to_sp")){
        	// Opens the record's goods_url through the wallet's page launcher.
        	BaiduWallet.getInstance().startPage(mAct, this.transRecord.goods_url);
        	
        }

    }

    /**
     * Builds the payment parameters from the login type and token, plus a pay_from that depends on
     * biz_type. Transfers also cache a TransferRequest under "request_id_transfer", where the
     * payment flow can read it. Type 11 in state 9 leaves early for receiveTransfer. Types not
     * matched here pay without any pay_from.
     */
    private void doPay2() {
        Map<String, String> inParams = new HashMap<String, String>();
        // 设置登录类型和登录token
        inParams.put("userType", String.valueOf(BaiduWallet.getInstance().getLoginType()));
        inParams.put("tokenValue", BaiduWallet.getInstance().getLoginToken());
        if(transRecord.biz_type == 5){
        	inParams.put("pay_from", "pay_from_huafei");
        }else if(transRecord.biz_type == 6){
        	inParams.put("pay_from", "pay_from_traffic");
        }else if(transRecord.biz_type==9||transRecord.biz_type==10){
        	TransferRequest transferRequest = new TransferRequest();
        	// Maps biz_type 9 to transfer type 1 and biz_type 10 to transfer type 2.
        	if(transRecord.biz_type==9){
        	    transferRequest.mTransferType = 1;
        	}else if(transRecord.biz_type==10){
        		transferRequest.mTransferType = 2;
        	}
        	if(! TextUtils.isEmpty(transRecord.payee_recv_type)){
        		transferRequest.mPayee_type = transRecord.payee_recv_type;
        	}
        	BeanRequestCache.getInstance().addBeanRequestToCache("request_id_transfer", transferRequest);
        	inParams.put("pay_from", "pay_from_zhuanzhang");
        }else if(transRecord.biz_type==11&&
                transRecord.state == 9){
            receiveTransfer();
            return;
        }
        // The wait dialog shown here is dismissed in onPayResult, and also in onResume when the
        // screen comes back.
        GlobalUtils.safeShowDialog(mAct, BaseActivity.DIALOG_WAIT_S0, "");
        BaiduPay.getInstance().doPay(mAct, transRecord.pay_url, new PayCallBack() {
            @Override
            public void onPayResult(int result, String desc) {
                LogUtil.d("rsult=" + result + "#desc=" + desc);
                GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S0);
                // Result 0 records a success result and sets needFinish, and result 1 shows a
                // toast and sets needFinish without a result. Any other value shows the cancel
                // toast and leaves the screen open.
                if (result == 0) {// 支付成功回调
                    finishWithResult();
                    needFinish = true;
                } else if (result == 1) {
                    GlobalUtils.toast(mAct, ResUtils.getString(mAct, "ebpay_paying_2"));
                    needFinish = true;
                } else {
                	GlobalUtils.toast(mAct, ResUtils.getString(mAct, "ebpay_cancel_pay"));
                }
            }

            @Override
            public boolean isHideLoadingDialog() {
                return true;
            }

        }, inParams);
    }
    
    /**
     * Created on the first receive attempt and reused for later ones.
     */
    private SmsVerifyBean recvBean;
    /**
     * Kept as a field so that handleResponse can set isGatheringSuccess on the same object that
     * was cached.
     */
    private TransfRecvRequest recvRequest;
    /**
     * Builds a receive request from the record. A signed goods_amount loses its first character,
     * so "+12.00" becomes "12.00". received_flag "0" caches the request with the phone number and
     * lets TransferReceiveManager run SMS verification with finishCallback. Flag "1" caches it
     * with a fixed sms_code and runs the verify bean directly, whose response arrives in
     * handleResponse. Any other flag does nothing.
     */
    private void receiveTransfer() {
        recvRequest = new TransfRecvRequest();
        	if(transRecord.goods_amount.contains("+")||transRecord.goods_amount.contains("-")){
      		    recvRequest.recvAmount = transRecord.goods_amount.substring(1);
        	}
        	recvRequest.idt = transRecord.order_no;
        	recvRequest.recv_card_num = transRecord.recv_card_num;
            if("0".equals(transRecord.received_flag)){
                recvRequest.phone = transRecord.recv_mobile;
                BeanRequestCache.getInstance().addBeanRequestToCache("request_id_tranfer_recv", recvRequest);
                TransferReceiveManager.getInstance().startSmsVerify(mAct, finishCallback);
            }else if("1".equals(transRecord.received_flag)){
                GlobalUtils.safeShowDialog(mAct, BaseActivity.DIALOG_WAIT_S0, ResUtils.getString(mAct, "ebpay_safe_handle"));
				recvRequest.sms_code = "000000";
                BeanRequestCache.getInstance().addBeanRequestToCache("request_id_tranfer_recv", recvRequest);
                if (recvBean == null){
                    recvBean = (SmsVerifyBean) PersonalBeanFactory.getInstance().getBean(mAct, PersonalBeanFactory.BEAN_ID_SMS_VERIFY, "TransDetailFragment");
                }
			    recvBean.setResponseCallback(this);
			    recvBean.execBean();
            }
    }
    /**
     * 设置结果数据
     */
    private void finishWithResult() {
        // Both payment success and the receive callback report a result through this method, under
        // the key "result code" with value 0.
        Bundle bundle = new Bundle();
        bundle.putInt("result code", 0);
        setResult(bundle);
    }

    /**
     * Shows the wait dialog and sends a new close bean with the order number and response token;
     * the bean's result comes back to handleResponse or handleFailure.
     */
    private void requestCloseTrans() {
        GlobalUtils.safeShowDialog(mAct, BaseActivity.DIALOG_WAIT_S0, "");
        CloseTransBean closeTransBean = (CloseTransBean) PersonalBeanFactory.getInstance().getBean(mAct,
                PersonalBeanFactory.BEAN_ID_CLOSE_TRANS, "TransDetailFragment");
        closeTransBean.setParams(transRecord.order_no, responseToken);
        closeTransBean.setResponseCallback(this);
        closeTransBean.execBean();
    }

    /**
     * Works like requestCloseTrans but for type 10 transfers, using the close-transfer bean id.
     */
    private void requestCloseTransfer() {
        GlobalUtils.safeShowDialog(mAct, BaseActivity.DIALOG_WAIT_S0, "");
        CloseTransferBean closeTransBean = (CloseTransferBean) PersonalBeanFactory.getInstance().getBean(mAct,
                PersonalBeanFactory.BEAN_ID_CLOSE_TRANSFER, "TransDetailFragment");
        closeTransBean.setParams(transRecord.order_no, responseToken);
        closeTransBean.setResponseCallback(this);
        closeTransBean.execBean();
    }

    private LinearLayout payInfoLayout;
    private TextView serviceTelView;
    private TextView priceView;
    private Button payButton;
    private Button closeTransButton;
    private TextView payWayView;
    private View resultLayout;
    private TextView saveView;
    private View extraLayout;
    private TextView goodsDescView;

    /**
     * Set in onCreateView and read by every bindViews call.
     */
    LinearLayout rootView = null;

    @Override
    public void handleResponse(int what, Object obj, String msg) {
        // After a successful close the record is marked as state 5 with the cancelled label and
        // redrawn. State 5 takes the no-need-pay background and the branch that hides both
        // buttons.
        if (what == PersonalBeanFactory.BEAN_ID_CLOSE_TRANS) {
            GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S0);
            GlobalUtils.toast(mAct, ResUtils.getString(mAct, "bd_wallet_close_trans_success"));
            transRecord.state = 5;
            transRecord.state_name = ResUtils.getString(mAct, "bd_wallet_trans_cancel");
            bindViews();
        }else if(what == PersonalBeanFactory.BEAN_ID_SMS_VERIFY){
            GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S0);
            recvRequest.isGatheringSuccess = true;
            TransferReceiveManager.getInstance().showReceiveResult(mAct, finishCallback);
		}
    }

    @Override
    public void handleFailure(int what, int errorCode, String msg) {
        // Handles failures from every bean this fragment runs; when msg is empty the fallback text
        // is the close-failure string.
        super.handleFailure(what, errorCode, msg);
        GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S0);
        String errorMsg;
        if (!TextUtils.isEmpty(msg)) {
            errorMsg = msg;
        } else {
            errorMsg = ResUtils.getString(mAct, "bd_wallet_close_trans_fail");
        }
        GlobalUtils.toast(mAct, errorMsg);
    }

    /**
     * Set by the payment and receive callbacks and read in onResume, so the fragment closes only
     * the next time it resumes.
     */
    private boolean needFinish = false;

    @Override
    public boolean onBackPressed() {
        // Back always finishes this fragment and reports the press as handled.
        finish();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
