/*
 * Works in two phases, chosen by mListing. First, a card-info request with flag 2 returns
 * channel_list, and each channel is shown as a button. A tap stores channel_no and sub_bank_code
 * on the cached BindFastRequest, clears mListing and sends the request again with flag 1. That
 * second reply fills the bank info, card number, card type and bank number into the same request,
 * then opens the credit or debit detail screen. Beans are created under TAG and dropped in
 * onDestroy.
 */
package com.baidu.paysdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.paysdk.beans.CardInfoBean;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.GetCardInfoResponse;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.core.beans.BeanActivity;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * Lets the user pick the signing channel of a card that has several (CardInfoBean with request
 * flag "2" lists them), then asks for the card info again through that channel and goes on to the
 * detail screen. A failure returns RESULT_OK with extra errMsg; back returns RESULT_CANCELED.
 */
public class SignChannelListActivity extends BeanActivity {

    private static final String TAG = "SignChannelListActivity";

    private BindFastRequest mBindReq;
    private String mCardNo;
    private LinearLayout mList;
    /**
     * True while the reply is expected to be the channel list; false once a channel has been
     * picked, so the reply is read as card info.
     */
    private boolean mListing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFlagPaySdk();
        mBindReq = (BindFastRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_bind_card_request");
        mCardNo = getIntent().getStringExtra("mCardNoText");
        // Without the cached bind request or the card number there is nothing to ask for, so the
        // screen closes before any layout is set.
        if (mBindReq == null || TextUtils.isEmpty(mCardNo)) {
            finish();
            return;
        }
        setContentView(ResUtils.layout(this, "ebpay_activity_sign_channel"));
        initActionBar("ebpay_sign_channel_title");
        mList = (LinearLayout) findViewById(ResUtils.id(this, "ebpay_sign_channel_list"));
        mListing = true;
        request("2");
    }

    private void request(String flag) {
        GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0, "");
        CardInfoBean bean = (CardInfoBean) PayBeanFactory.getInstance()
                .getBean(this, PayBeanFactory.BEAN_ID_CARD_INFO, TAG);
        bean.setCardNo(mCardNo, "");
        bean.setService("bind_card");
        bean.setRequestFlag(flag);
        bean.setResponseCallback(this);
        bean.execBean();
    }

    @Override
    public void handleResponse(int beanId, Object response, String rawData) {
        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
        GetCardInfoResponse info = (GetCardInfoResponse) response;
        if (mListing) {
            // A null reply in the listing phase shows no channels, and showChannels then fails.
            showChannels(info != null ? info.channel_list : null);
            return;
        }
        if (info == null || info.card_info == null) {
            fail("");
            return;
        }
        mBindReq.setmBankInfo(info);
        mBindReq.setmBankCard(mCardNo);
        mBindReq.setBankType(info.card_info.card_type);
        mBindReq.mBankNo = info.card_info.bank_no;
        // CARD_TYPE_CREDIT opens the credit detail screen; any other card type opens
        // BindCardDetailActivity.
        Intent intent = new Intent(this,
                info.card_info.card_type == CardData.BondCard.CARD_TYPE_CREDIT
                ? BindCardDetailCreditActivity.class : BindCardDetailActivity.class);
        // The detail screen gets the same extras as this one, including mCardNoText.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing here means going back from the detail screen skips this list.
        finish();
    }

    private void showChannels(GetCardInfoResponse.SignChannel[] channels) {
        // Clearing first means a repeated call does not add the rows twice.
        mList.removeAllViews();
        if (channels == null || channels.length == 0) {
            fail("");
            return;
        }
        for (final GetCardInfoResponse.SignChannel c : channels) {
            Button row = new Button(this);
            row.setText(c.bank_name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBindReq.setChannelNo(c.channel_no);
                    mBindReq.setSubBankCode(c.sub_bank_code);
                    // mListing is cleared before the request is sent, so its reply takes the
                    // card-info path.
                    mListing = false;
                    request("1");
                }
            });
            mList.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void handleFailure(int beanId, int errCode, String errMsg) {
        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
        fail(errMsg);
    }

    /** Back to the card number screen, which shows errMsg in dialog 3. */
    private void fail(String errMsg) {
        Intent data = new Intent();
        // An empty message is replaced by the fp_get_data_fail string before it is returned.
        data.putExtra("errMsg", TextUtils.isEmpty(errMsg) ? ResUtils.getString(this, "fp_get_data_fail") : errMsg);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onDestroy() {
        // Drops the beans created under TAG in request().
        BeanManager.getInstance().removeAllBeans(TAG);
        super.onDestroy();
    }
}
