/*
 * Collects the cardholder name, ID number and mobile number for binding a bank card, sends a
 * card-check request, and on success opens BindSmsActivity with the same intent extras. onCreate
 * builds the layout and decides which input areas to hide, using the cached user profile or the
 * bound card plus the bank's card_item_required flags. checkFields turns the Next button on or off
 * as the user types, and isFormValid checks the visible fields and copies them into mBindReq.
 * doNext fills mBindReq, using stored values for hidden fields, and runs the check bean, whose
 * result comes back through handleResponse or handleFailure.
 */
package com.baidu.paysdk.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.baidu.paysdk.beans.CardCheckBean;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.datamodel.CheckCardInfoResponse;
import com.baidu.paysdk.datamodel.GetCardInfoResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

import java.util.ArrayList;

public class BindCardDetailActivity extends BindBaseActivity {

    /**
     * Set in onCreate. When true, the matching area is hidden and doNext sends the stored value
     * instead of the widget text.
     */
    private boolean nameNotRequired = false;
    private boolean idNotRequired = false;
    private boolean mobileNotRequired = false;

    private CardCheckBean cardCheckBean;
    /**
     * Start empty. onCreate may fill them from the cache or from the bound card, and may set them
     * to null if the card's fields are null.
     */
    private String trueName = "";
    private String certificateCode = "";
    private String mobile = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkBindVadility()) { // 进行bind前检查
            return;
        }
        setupActionBar();
        // Only bind-from values 0, 1, 2, 3 and 5 get field prefilling and hiding. Any other value
        // leaves every area visible and the flags false.
        switch (mBindReq.getmBindFrom()) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
            CardData.BondCard card;
            // With values 0 and 1 and a cached mobile password, the cached user name and ID are
            // used, and this.mobile keeps its initial empty value. Otherwise the bound card
            // supplies all three values.
            if ((mBindReq.getmBindFrom() == 0 || mBindReq.getmBindFrom() == 1)
                    && PayDataCache.getInstance().hasMobilePwd()) {
                this.trueName = PayDataCache.getInstance().getUserName();
                this.certificateCode = PayDataCache.getInstance().getUserId();
                if (null != mBindReq.getmBankInfo() && null != mBindReq.getmBankInfo().channel_info && null != mBindReq.getmBankInfo().channel_info.card_item_required) {
                    // On this path, a non-empty cached value hides the field even when the bank
                    // flag is not "0". For example, cached name "A" with true_name "1" still sets
                    // nameNotRequired.
                    this.nameNotRequired = !TextUtils.isEmpty(this.trueName)
                            || "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name);
                    this.idNotRequired = !TextUtils.isEmpty(this.certificateCode)
                            || "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code);
                    this.mobileNotRequired = ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.mobile));
                }
            } else {
                card = mBindReq.getmBondCard();
                if (card != null) {
                    this.trueName = card.true_name;
                    this.certificateCode = card.certificate_code;
                    this.mobile = card.mobile;
                }
                if (null != mBindReq.getmBankInfo() && null != mBindReq.getmBankInfo().channel_info && null != mBindReq.getmBankInfo().channel_info.card_item_required) {
                    // Here only a flag of exactly "0" hides a field. A null flag or any other
                    // string keeps it visible.
                    this.nameNotRequired = ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name));
                    this.idNotRequired = ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code));
                    this.mobileNotRequired = ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.mobile));
                }
            }

            if (this.nameNotRequired) {
                hideNameArea();
                hideLineIdArea();
            }
            if (this.idNotRequired) {
                hideIdArea();
                hideLineIdArea();
            }
            // The surrounding user area is hidden only when both name and ID are hidden, so a
            // single remaining field stays on screen.
            if (nameNotRequired && idNotRequired) {
                hideUserArea();
            }
            if (this.mobileNotRequired) {
                hideContactArea();
            }
            if (mBindReq.getmBindFrom() == 3) {
                initActionBar("ebpay_title_find_pwd");
            }
            break;
        default:
            break;
        }
        initSafeKeyBoard();
    }

    private void setupActionBar() {
        addContentView(ResUtils.layout(getActivity(), "ebpay_layout_bind_card_detail"));
        initViewFields();
        // Each watcher reports its click event once, on the first text change after it is
        // attached. The report carries an empty string and the sp/order list from
        // getActionBarTitle.
        mTrueName.addTextChangedListener(new TextWatcher() {
            private boolean eventReported = false;

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                if (!eventReported) {
                    String sp = "";
                    PayStatisticsUtil.onEvent(BindCardDetailActivity.this,
                            "clickInputTrueName",
                            sp, getActionBarTitle());
                    eventReported = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mIdCard.addTextChangedListener(new TextWatcher() {
            private boolean eventReported = false;

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                if (!eventReported) {
                    String sp = "";
                    PayStatisticsUtil.onEvent(BindCardDetailActivity.this,
                            "clickInputIdCard",
                            sp, getActionBarTitle());
                    eventReported = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mMobilePhone.addTextChangedListener(new TextWatcher() {
            private boolean eventReported = false;

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                if (!eventReported) {
                    String sp = "";
                    PayStatisticsUtil.onEvent(BindCardDetailActivity.this,
                            "clickInputMobileNo",
                            sp, getActionBarTitle());
                    eventReported = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        setSubTitle(ResUtils.getString(getActivity(), "ebpay_choose_debit_type"));
        setTipTopLeft(ResUtils.getString(getActivity(), "ebpay_safe_encrypt"));
        String bankName = "";
        // The bank name comes from the card-info response when it exists, and from the bound card
        // only when there is no response.
        GetCardInfoResponse response = mBindReq.getmBankInfo();
        if (response != null) {
            if (response.card_info != null) {
                bankName = response.card_info.bank_name;
            }
        } else {
            CardData.BondCard card = mBindReq.getmBondCard();
            if (card != null) {
                bankName = card.bank_name;
            }
        }
        // The bank label is set only when a card-info response exists, with the debit-mode text
        // appended after a space.
        if (response != null) {
            mBankName.setText(bankName + " " + ResUtils.getString(getActivity(), "wallet_base_mode_debit"));
        }

        // The coupon row is shown only when both desc and easypay_amount are non-empty. Only desc
        // is displayed.
        if (null != response && null != response.card_info && !TextUtils.isEmpty(response.card_info.desc) && !TextUtils.isEmpty(response.card_info.easypay_amount)) {
            findViewById(ResUtils.id(getActivity(), "channel_coupon_layout")).setVisibility(View.VISIBLE);
            ((TextView) findViewById(ResUtils.id(getActivity(), "channel_coupon_desc"))).setText(response.card_info.desc);
        }
    }

    @Override
    protected boolean isFormValid() {
        // Only areas that are visible are validated. The first failing field takes focus, shows a
        // toast and stops the check with false. A name or ID is checked after trimming, but the
        // untrimmed text is stored.
        if (mUserArea.getVisibility() == View.VISIBLE) {
            if (mNameArea.getVisibility() == View.VISIBLE && mTrueName.getVisibility() == View.VISIBLE) {
                if (!CheckUtils.isUserNameAvailable(mTrueName.getText().toString().trim())) {
                    mTrueName.requestFocus();
                    GlobalUtils.toast(
                            getActivity(),
                            ResUtils.getString(getActivity(), "ebpay_error_name"));
                    return false;
                }
                mBindReq.setmName(mTrueName.getText().toString());
            }
            if (mIdArea.getVisibility() == View.VISIBLE && mIdCard.getVisibility() == View.VISIBLE) {
                if (!CheckUtils.isIDcardAvailable(mIdCard.getText().toString().trim())) {
                    mIdCard.requestFocus();
                    GlobalUtils.toast(
                            getActivity(),
                            ResUtils.getString(getActivity(), "ebpay_error_id"));
                    return false;
                }
                mBindReq.setmIdCard(mIdCard.getText().toString());
            }

        }
        // Unlike checkFields, the mobile check depends only on the contact area being visible, not
        // on the phone row or its field.
        if (mContactArea.getVisibility() == View.VISIBLE) {
            if (!CheckUtils.isMobileAvailable(mMobilePhone.getRealText().toString())) {
                GlobalUtils.toast(getActivity(),
                        ResUtils.getString(getActivity(), "ebpay_error_phone"));
                mMobilePhone.requestFocus();
                return false;
            }
            mBindReq.setmPhone(mMobilePhone.getRealText().toString());
        }

        return true;
    }

    @Override
    protected void doNext() {
        PayStatisticsUtil.onEvent(this, "secondNext", "", getActionBarTitle());
        // The wait dialog shown here is dismissed in handleResponse or handleFailure.
        GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S2,
                ResUtils.getString(getActivity(), "ebpay_safe_handle"));
        // The bean is created on the first call and reused on later ones, registered under this
        // activity's tag so that onDestroy can remove it.
        if (cardCheckBean == null) {
            cardCheckBean = (CardCheckBean) PayBeanFactory.getInstance()
                    .getBean(getActivity(), PayBeanFactory.BEAN_ID_CARD_CHECK, "BindCardDetailActivity");
        }
        cardCheckBean.setResponseCallback(this);
        // Hidden fields take the value prepared in onCreate rather than the empty widget text.
        String name = nameNotRequired ? this.trueName : mTrueName.getText().toString();
        String idCard = idNotRequired ? this.certificateCode : mIdCard.getText().toString();
        String phone = mobileNotRequired ? this.mobile : mMobilePhone.getRealText().toString();

        // The "cardCheck" timer started here is closed in handleResponse with "success" or in
        // handleFailure with "failure".
        PayStatisticsUtil.onEventStart(getActivity(), "timeSms", "");
        PayStatisticsUtil.onEventStart(getActivity(), "cardCheck", "");
        PayStatisticsUtil.onEvent(getActivity(), "getSmsCode", "");

        // All three values are written to mBindReq before execBean starts the request.
        mBindReq.setmName(name);
        mBindReq.setmIdCard(idCard);
        mBindReq.setmPhone(phone);

        cardCheckBean.execBean();
    }

    @Override
    public void handleResponse(int bindType, Object response, String msg) {
        // The response is cast to CheckCardInfoResponse without a type check.
        super.handleResponse(bindType, response, msg);
        PayStatisticsUtil.onEventEnd(getActivity(), "cardCheck", "", "success");
        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S2);
        CheckCardInfoResponse checkCardInfoResponse = (CheckCardInfoResponse) response;
        mBindReq.setmNeedSms(checkCardInfoResponse.send_sms_by_bfb);
        // An empty channel_no leaves the channel number already in mBindReq unchanged. The SMS
        // fields below are copied as they are, even when empty.
        if (!TextUtils.isEmpty(checkCardInfoResponse.channel_no)) {
            mBindReq.setChannelNo(checkCardInfoResponse.channel_no);
        }
        mBindReq.setRegEx(checkCardInfoResponse.sms_pattern);
        mBindReq.setSmsLength(checkCardInfoResponse.sms_length);
        mBindReq.setSmsType(checkCardInfoResponse.sms_type);
        mBindReq.setSendSmsphone(checkCardInfoResponse.send_sms_phone);
        // The next screen gets the same intent extras this activity received.
        startActivityWithBundle(getIntent().getExtras(),
                BindSmsActivity.class);
    }

    @Override
    public void handleFailure(int channelType, int selected, String msg) {
        // The dialog is dismissed before the base handler runs, then the server message is shown.
        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S2);
        super.handleFailure(channelType, selected, msg);
        GlobalUtils.toast(getActivity(), msg);
        PayStatisticsUtil.onEventEnd(getActivity(), "cardCheck", "", "failure");
    }

    @Override
    protected void checkFields() {

        // The button starts disabled and both clear icons start hidden. They are switched back on
        // only when the checks below pass.
        mNext.setEnabled(false);
        mNameClear.setVisibility(View.GONE);
        mIdCardClear.setVisibility(View.GONE);

        // Every flag starts true, so any hidden area counts as complete. For example, with the
        // name hidden and an empty visible ID, idDone becomes false, userNameDone becomes false,
        // and Next stays disabled.
        boolean userNameDone = true;
        boolean trueNameDone = true;
        boolean idDone = true;
        boolean mobileDone = true;
        boolean protocolDone = true;

        View focusView = getActivity().getWindow().getCurrentFocus();
        String name = mTrueName.getText().toString();
        String id = mIdCard.getText().toString();
        String mobile = mMobilePhone.getRealText().toString();

        // A clear icon appears only for the focused field, and only when that field is enabled and
        // not empty.
        if (focusView != null) {
            int id_now = focusView.getId();
            if (id_now == mTrueName.getId() && mTrueName.isEnabled()) {
                if (!TextUtils.isEmpty(name)) {
                    mNameClear.setVisibility(View.VISIBLE);
                }
            } else if (id_now == mIdCard.getId() && mIdCard.isEnabled() && !TextUtils.isEmpty(id)) {
                mIdCardClear.setVisibility(View.VISIBLE);
            }
        }

        if (mUserArea.getVisibility() == View.VISIBLE) {
            if (mNameArea.getVisibility() == View.VISIBLE && mTrueName.getVisibility() == View.VISIBLE) {
                trueNameDone = !TextUtils.isEmpty(name);
                if (!trueNameDone) {
                    userNameDone = false;
                }
            }
            if (mIdArea.getVisibility() == View.VISIBLE && mIdCard.getVisibility() == View.VISIBLE) {
                idDone = !TextUtils.isEmpty(id);
                if (!idDone) {
                    userNameDone = false;
                }
            }
        }
        if (mContactArea.getVisibility() == View.VISIBLE) {
            // Inside a visible contact area, the mobile field must be non-empty only when the
            // phone row and its field are both visible.
            mobileDone = (mPhoneArea.getVisibility() == View.VISIBLE
                    && mMobilePhone.getVisibility() == View.VISIBLE)
                    ? !TextUtils.isEmpty(mobile) : true;
        }

        // When the protocol checkbox is shown, it must be checked before Next is enabled.
        if (mProtocolArea.getVisibility() == View.VISIBLE
                && mProtocol.getVisibility() == View.VISIBLE) {
            protocolDone = mProtocol.isChecked();
        }
        // trueNameDone and idDone are folded into userNameDone, so these three flags decide the
        // result. The error tip is cleared only when they all pass.
        if (userNameDone && mobileDone && protocolDone) {
            setErrorTip("");
            mNext.setEnabled(true);
        }
    }

    @Override
    protected void cancleRequest() {
        // Nothing is removed if doNext has not created the bean yet.
        if (cardCheckBean != null)
            BeanManager.getInstance().removeBean(cardCheckBean);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause open and close page timing under the same page name.
        PayStatisticsUtil.onPageStart(BindCardDetailActivity.this, "BindCardDetailActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        PayStatisticsUtil.onPageEnd(BindCardDetailActivity.this, "BindCardDetailActivity");
    }

    /**
     * Returns a two-item list of the sp number and the order number. Each item is an empty string
     * when mPayReq is null.
     */
    private ArrayList getActionBarTitle() {
        ArrayList titleInfo = new ArrayList();
        titleInfo.add((mPayReq != null) ? mPayReq.mSpNO : "");
        titleInfo.add((mPayReq != null) ? mPayReq.mOrderNo : "");
        return titleInfo;
    }

    @Override
    public void onDestroy() {
        // Removes every bean registered under the tag passed to getBean in doNext, before the base
        // class tears down.
        BeanManager.getInstance().removeAllBeans("BindCardDetailActivity");
        super.onDestroy();
    }
}
