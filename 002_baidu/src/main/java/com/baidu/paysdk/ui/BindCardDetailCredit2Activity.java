/*
 * Runs the second step of binding a credit card: a form for the holder's name, ID number and
 * mobile number, with each field hidden when the bank channel marks it as not required or when a
 * saved value can stand in for it. The screen's state moves in one direction. setupActionBar sets
 * the skip flags and saved values. checkFields enables Next only while every visible required
 * field is filled, and isFormValid checks their formats. doNext copies the saved or typed values
 * into mBindReq and runs a card-check bean. handleResponse stores the returned SMS settings and
 * opens BindSmsActivity, while handleFailure only dismisses the wait dialog and shows a toast.
 */
package com.baidu.paysdk.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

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

public class BindCardDetailCredit2Activity extends BindBaseActivity {
    /**
     * Skip flags set in setupActionBar; when one is true, doNext sends the matching saved value
     * instead of reading that field.
     */
    private boolean nameSkipped = false;
    private boolean idSkipped = false;
    private boolean phoneSkipped = false;
    /**
     * Created lazily on the first doNext and then reused; cancleRequest and onDestroy remove it
     * through BeanManager.
     */
    CardCheckBean checkBean;
    /**
     * Saved values start as empty strings and are overwritten from the cache or the bound card in
     * setupActionBar.
     */
    private String savedTrueName = "";
    private String savedCertificateCode = "";
    private String savedMobile = "";

    /**
     * Decides whether hideCardsArea shows the bank line and hides the CVV and date rows, or falls
     * back to the base behaviour.
     */
    private boolean bindFromFirst = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over intent extras, so the flag survives activity
        // recreation; with neither source it is false.
        if (savedInstanceState != null) {
            bindFromFirst = savedInstanceState.getBoolean("is_bind_from_first", false);
        } else {
            if (getIntent() != null && getIntent().getExtras() != null) {
                Bundle argus = getIntent().getExtras();
                bindFromFirst = argus.getBoolean("is_bind_from_first", false);
            } else {
                bindFromFirst = false;
            }
        }
        // When checkBindVadility fails, no layout or keyboard is set up. setupActionBar must run
        // after bindFromFirst is known, because it calls hideCardsArea.
        if (!checkBindVadility()) return;
        setupActionBar();
        initSafeKeyBoard();
    }

    private void setupActionBar() {
        addContentView(ResUtils.layout(this, "ebpay_layout_bind_creditcard_detail"));
        initViewFields();

        // Each watcher reports its statistics event only on the first text change of its field,
        // guarded by its own reported flag; later edits send nothing.
        mTrueName.addTextChangedListener(new TextWatcher() {
            private boolean reported = false;

            public void afterTextChanged(Editable edt) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!reported) {
                    PayStatisticsUtil.onEvent(BindCardDetailCredit2Activity.this, "clickInputTrueName", "", getActionBarTitle());
                    reported = true;
                }
            }
        });

        mIdCard.addTextChangedListener(new TextWatcher() {
            private boolean reported = false;

            public void afterTextChanged(Editable edt) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!reported) {
                    PayStatisticsUtil.onEvent(BindCardDetailCredit2Activity.this, "clickInputIdCard", "", getActionBarTitle());
                    reported = true;
                }
            }
        });

        mMobilePhone.addTextChangedListener(new TextWatcher() {
            private boolean reported = false;

            public void afterTextChanged(Editable edt) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!reported) {
                    PayStatisticsUtil.onEvent(BindCardDetailCredit2Activity.this, "clickInputMobileNo", "", getActionBarTitle());
                    reported = true;
                }
            }
        });
        setSubTitle(ResUtils.getString(BindCardDetailCredit2Activity.this, "ebpay_choose_credit_type"));

        setTipTopLeft(ResUtils.getString(this, "ebpay_safe_encrypt"));
        hideCardsArea();
        String bankName = "";
        // The bank name comes from the card-info response when present, otherwise from the bound
        // card. The label is set only when the name is non-empty.
        GetCardInfoResponse response = mBindReq.getmBankInfo();
        if (response != null) {
            bankName = response.card_info.bank_name;
        } else {
            CardData.BondCard card = mBindReq.getmBondCard();
            if (card != null) {
                bankName = card.bank_name;
            }
        }
        if (!TextUtils.isEmpty(bankName)) {
            mBankName.setText(bankName + " " + ResUtils.getString(getActivity(), "wallet_base_mode_credit"));
        }


        // Bind sources 0, 1, 2, 3 and 5 decide which fields are hidden. Any other value leaves
        // every field visible and all skip flags false.
        switch (mBindReq.getmBindFrom()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:{
                // With a mobile pay password the user's name and id come from the cache
                if ((mBindReq.getmBindFrom() == 0 || mBindReq
                        .getmBindFrom() == 1) && PayDataCache.getInstance()
                        .hasMobilePwd()) {
                    savedTrueName = PayDataCache.getInstance().getUserName();
                    savedCertificateCode = PayDataCache.getInstance().getUserId();

                    // If card_item_required is absent, all three skip flags stay false and every
                    // field is shown, even when cached values exist.
                    if (mBindReq.getmBankInfo() != null && mBindReq.getmBankInfo().channel_info != null && mBindReq
                            .getmBankInfo().channel_info.card_item_required != null) {
                        // In this branch a field is skipped when the cache holds a value or the
                        // channel marks it "0". For example, a non-empty cached name with
                        // true_name "1" still skips the name. The phone is skipped only by the
                        // channel flag, and savedMobile stays empty here, so a skipped phone is
                        // sent as "".
                        nameSkipped = (!TextUtils.isEmpty(savedTrueName)) || "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name);
                        idSkipped = (!TextUtils.isEmpty(savedCertificateCode)) || "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code);
                        phoneSkipped = "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.mobile);
                    }
                } else {
                    CardData.BondCard card = mBindReq.getmBondCard();
                    if (card != null) {
                        savedTrueName = card.true_name;
                        savedCertificateCode = card.certificate_code;
                        savedMobile = card.mobile;
                    }
                    if (mBindReq.getmBankInfo() != null && mBindReq.getmBankInfo().channel_info != null && mBindReq
                            .getmBankInfo().channel_info.card_item_required != null) {
                        // Outside the cached-password branch, only the channel's "0" skips a
                        // field, even when the bound card carries a value for it.
                        nameSkipped = "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name);
                        idSkipped = "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code);
                        phoneSkipped = "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.mobile);
                    }
                }

                // The separator line is hidden when either the name or the ID is skipped. When
                // both are skipped, the whole user area is hidden, which also makes isFormValid
                // and checkFields skip both checks.
                if (nameSkipped) {
                    hideNameArea();
                    hideLineIdArea();
                }
                if (idSkipped) {
                    hideIdArea();
                    hideLineIdArea();
                }
                if (idSkipped && nameSkipped) {
                    hideUserArea();
                }
                if (phoneSkipped) {
                    hideContactArea();
                }
                // Both titles can apply at once; the needSetPwd check runs second, so its title
                // wins for bind source 3 when a password must be set.
                if (mBindReq.getmBindFrom() == 3) {
                    initActionBar("ebpay_title_find_pwd");
                }
                if (mBindReq.needSetPwd) {
                    initActionBar("ebpay_set_phone_paycode");
                }


                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void hideCardsArea() {
        String bankName = "";
        GetCardInfoResponse response = mBindReq.getmBankInfo();
        if (response != null) {
            bankName = response.card_info.bank_name;
        } else {
            CardData.BondCard card = mBindReq.getmBondCard();
            if (card != null) {
                bankName = card.bank_name;
            }
        }
        // The short form, with the bank line shown and the CVV and date rows hidden, is used only
        // when binding came from the first step and a bank name is known.
        if (bindFromFirst) {
            if (!TextUtils.isEmpty(bankName)) {
                mBankName.setText(bankName + " " + ResUtils.getString(getActivity(), "wallet_base_mode_credit"));
                hideCvvArea();
                hideDateArea();
                hideLineCvvArea();
            } else {
                super.hideCardsArea();
            }
        } else {
            super.hideCardsArea();
        }
    }

    @Override
    protected boolean isFormValid() {
        // Validation follows visibility, so hidden fields, which matches skipped ones, are never
        // checked. The checks run name, then ID, then phone; the first failure focuses that field,
        // shows a toast and returns false.
        if (mUserArea.getVisibility() == View.VISIBLE) {
            if (mNameArea.getVisibility() == View.VISIBLE && mTrueName.getVisibility() == View.VISIBLE) {
                if (!CheckUtils.isUserNameAvailable(mTrueName.getText().toString().trim())) {
                    mTrueName.requestFocus();
                    GlobalUtils.toast(this, ResUtils.getString(this, "ebpay_error_name"));
                    return false;
                }
            }

            if (mIdArea.getVisibility() == View.VISIBLE && mIdCard.getVisibility() == View.VISIBLE) {
                if (!CheckUtils.isIDcardAvailable(mIdCard.getText().toString().trim())) {
                    mIdCard.requestFocus();
                    GlobalUtils.toast(this, ResUtils.getString(this, "ebpay_error_id"));
                    return false;
                }
            }
        }
        if (mContactArea.getVisibility() == View.VISIBLE) {
            // The phone is read through getRealText here, as in checkFields and doNext, rather
            // than through getText as the name and ID are.
            if (!CheckUtils.isMobileAvailable(mMobilePhone.getRealText().toString())) {
                GlobalUtils.toast(this, ResUtils.getString(this, "ebpay_error_phone"));
                mMobilePhone.requestFocus();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void doNext() {
        PayStatisticsUtil.onEvent(this, "secondCreditNext2", "", getActionBarTitle());

        // The wait dialog opened here is dismissed in both handleResponse and handleFailure.
        GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S2, ResUtils.getString(getActivity(),
                "ebpay_safe_handle"));
        String trueName;
        // Skipped fields send their saved values and the rest send the typed text. The name and ID
        // are sent untrimmed, while isFormValid validates their trimmed form.
        if (nameSkipped) {
            trueName = savedTrueName;
        } else {
            trueName = mTrueName.getText().toString();
        }
        String certificateCode;
        if (idSkipped) {
            certificateCode = savedCertificateCode;
        } else {
            certificateCode = mIdCard.getText().toString();
        }
        String mobile;
        if (phoneSkipped) {
            mobile = savedMobile;
        } else {
            mobile = mMobilePhone.getRealText().toString();
        }
        mBindReq.setmName(trueName);

        mBindReq.setmIdCard(certificateCode);
        mBindReq.setmPhone(mobile);
        // The bean is tagged with this activity's name, which is the tag onDestroy uses in
        // removeAllBeans.
        if (checkBean == null) {
            checkBean = (CardCheckBean) PayBeanFactory.getInstance().getBean(getActivity(),
                    PayBeanFactory.BEAN_ID_CARD_CHECK, "BindCardDetailCredit2Activity");
        }
        // The cardCheck timer started here ends in handleResponse with "success" or in
        // handleFailure with "failure".
        PayStatisticsUtil.onEventStart(this, "timeSms", "");

        PayStatisticsUtil.onEventStart(getActivity(), "cardCheck", "");
        PayStatisticsUtil.onEvent(this, "getSmsCode", "");
        checkBean.setResponseCallback(this);
        checkBean.execBean();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the flag so onCreate can restore it from savedInstanceState after recreation.
        outState.putBoolean("is_bind_from_first", bindFromFirst);
    }

    @Override
    public void handleResponse(int statueCode, Object response, String msg) {
        // The dialog is dismissed before the base handler runs. The response is then cast to
        // CheckCardInfoResponse, and its SMS settings are copied into mBindReq before
        // BindSmsActivity starts, so that screen can read them.
        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S2);
        super.handleResponse(statueCode, response, msg);
        PayStatisticsUtil.onEventEnd(getActivity(), "cardCheck", "", "success");
        CheckCardInfoResponse checkResponse = (CheckCardInfoResponse) response;
        mBindReq.setChannelNo(checkResponse.channel_no);
        mBindReq.setmNeedSms(checkResponse.send_sms_by_bfb);
        mBindReq.setRegEx(checkResponse.sms_pattern);
        mBindReq.setSmsLength(checkResponse.sms_length);
        mBindReq.setSmsType(checkResponse.sms_type);
        mBindReq.setSendSmsphone(checkResponse.send_sms_phone);
        startActivityForBind(BindSmsActivity.class);
    }

    @Override
    public void handleFailure(int statueCode, int subCode, String msg) {
        // A failure leaves mBindReq unchanged and keeps the user on the form to retry.
        super.handleFailure(statueCode, subCode, msg);
        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S2);
        GlobalUtils.toast(BindCardDetailCredit2Activity.this, msg);
        PayStatisticsUtil.onEventEnd(getActivity(), "cardCheck", "", "failure");

    }

    @Override
    protected void checkFields() {
        // Next is disabled first and re-enabled only if every check below passes, so any failing
        // check leaves it off. The clear buttons are hidden first and shown again only for the
        // focused field.
        mNext.setEnabled(false);
        boolean enabled = true;
        mNameClear.setVisibility(View.GONE);
        mIdCardClear.setVisibility(View.GONE);
        View focusView = getWindow().getCurrentFocus();

        String name = mTrueName.getText().toString();
        String id = mIdCard.getText().toString();
        String phone = mMobilePhone.getRealText().toString();
        if (focusView != null) {
            final int viewId = focusView.getId();
            // A clear button appears only on the focused name or ID field when that field is
            // enabled and non-empty; for example, with focus on an enabled ID field holding "1",
            // the ID clear button is shown.
            if (viewId == mTrueName.getId() && mTrueName.isEnabled()) {
                if (!TextUtils.isEmpty(name)) {
                    mNameClear.setVisibility(View.VISIBLE);
                }
            } else if (viewId == mIdCard.getId()) {
                if (mIdCard.isEnabled() && !TextUtils.isEmpty(id)) {
                    mIdCardClear.setVisibility(View.VISIBLE);
                }
            }
        }
        if (mUserArea.getVisibility() == View.VISIBLE) {
            if (mNameArea.getVisibility() == View.VISIBLE && mTrueName.getVisibility() == View.VISIBLE && TextUtils
                    .isEmpty(name)) {
                enabled = false;
            }
            if (mIdArea.getVisibility() == View.VISIBLE && mIdCard.getVisibility() == View.VISIBLE && TextUtils.isEmpty
                    (id)) {
                enabled = false;
            }
        }
        // The phone is required only when the contact area, the phone area and the field itself
        // are all visible. The protocol box must be ticked only while it and its area are shown.
        if (mContactArea.getVisibility() == View.VISIBLE && mPhoneArea.getVisibility() == View.VISIBLE && mMobilePhone
                .getVisibility() == View.VISIBLE && TextUtils.isEmpty(phone)) {
            enabled = false;
        }
        if (mProtocolArea.getVisibility() == View.VISIBLE) {
            if (mProtocol.getVisibility() == View.VISIBLE && !mProtocol.isChecked()) {
                enabled = false;
            }
        }
        // The error tip is cleared only when the form becomes complete; an incomplete form keeps
        // whatever tip was last set.
        if (enabled) {
            setErrorTip("");
            mNext.setEnabled(true);
        }
    }

    @Override
    protected void cancleRequest() {
        // Only the card-check bean is cancelled, and only if doNext has created it.
        if (checkBean != null) BeanManager.getInstance().removeBean(checkBean);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name given here matches the one in onPause, so page start and end events pair
        // up.
        PayStatisticsUtil.onPageStart(this, "BindCardDetailCredit2Activity");
    }

    @Override
    public void onPause() {
        super.onPause();
        PayStatisticsUtil.onPageEnd(this, "BindCardDetailCredit2Activity");
    }

    /**
     * Returns a two-item list of mSpNO and mOrderNo, with empty strings when mPayReq is null. It
     * is passed as extra data to the statistics events.
     */
    private ArrayList getActionBarTitle() {
        ArrayList<String> mTitleStrs = new ArrayList<>();
        mTitleStrs.add(mPayReq != null ? mPayReq.mSpNO : "");
        mTitleStrs.add(mPayReq != null ? mPayReq.mOrderNo : "");
        return mTitleStrs;
    }

    @Override
    public void onDestroy() {
        // Removes every bean registered under this activity's tag before the base class tears
        // down, so a pending card check cannot call back afterwards.
        BeanManager.getInstance().removeAllBeans("BindCardDetailCredit2Activity");
        super.onDestroy();
    }
}
