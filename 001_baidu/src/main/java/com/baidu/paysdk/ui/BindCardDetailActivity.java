/*
 * Drives the debit-card details step of card binding: it decides which identity fields the user
 * must still type, checks the form, sends a card-check request and moves on to BindSmsActivity.
 * onCreate sets mHasName and mHasId from the bind source, the cached account data and the bank's
 * card_item_required flags, then hides the matching input areas. checkFields and isFormValid look
 * only at fields that are still visible. doNext fills mBindReq from either the cached values or
 * the typed text and runs the card-check bean. handleResponse copies the SMS settings from the
 * reply into mBindReq before it starts the next page.
 */
package com.baidu.paysdk.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.paysdk.beans.CheckCardInfoBean;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.datamodel.CheckCardInfoResponse;
import com.baidu.paysdk.datamodel.GetCardInfoResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * 绑卡--第三方渠道(借记卡,银行卡信息填写页面)
 */
public class BindCardDetailActivity extends BindBaseActivity {

    /**
     * When true, the name input is hidden and doNext sends mName instead of the field text.
     */
    private boolean mHasName = false;
    private boolean mHasId = false;
    //缓存用户身份证和名字。
    private String mName = "";
    private String mId = "";
    /**
     * Created on the first doNext and reused on later taps; cancleRequest removes it if it exists.
     */
    private CheckCardInfoBean checkCardInfoBean;
    /**
     * All beans created under this tag are released together in onDestroy.
     */
    private static final String BEAN_TAG = "BindCardDetailActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stastics("secondNext2");
        // When the bind data fails the check, the method returns before initView, so no layout is
        // added and no fields are set up.
        if (!checkBindVadility()) {
            return;
        }
        initView();
        // Only bind-from codes 0, 1, 2, 3 and 5 get the prefill logic. Any other code leaves both
        // flags false, so every identity field stays visible.
        switch (mBindReq.getmBindFrom()) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
            // This guard lets the NOT_NEED_FILL comparisons below reach
            // channel_info.card_item_required without dereferencing a null bank info or channel
            // info.
            boolean hasItemRequired = mBindReq.getmBankInfo() != null && mBindReq.getmBankInfo().channel_info != null
                    && mBindReq.getmBankInfo().channel_info.card_item_required != null;
            if ((mBindReq.getmBindFrom() == 0 || mBindReq.getmBindFrom() == 1)
                    && PayDataCache.getInstance().hasMobilePwd()) {
                mName = PayDataCache.getInstance().getUserName();
                mId = PayDataCache.getInstance().getUserId();
                // Example: if the cached user name is non-empty, mHasName is true whatever the
                // bank requires. If it is empty, mHasName is true only when
                // card_item_required.true_name equals NOT_NEED_FILL.
                mHasName = !TextUtils.isEmpty(mName) || (hasItemRequired && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name));
                mHasId = !TextUtils.isEmpty(mId) || (hasItemRequired && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code));
            } else {
                // In this branch mName and mId come from the bonded card, if there is one. The
                // flags still depend only on the bank's NOT_NEED_FILL markers.
                CardData.BondCard bCard = mBindReq.getmBondCard();
                if (bCard != null) {
                    mName = bCard.true_name;
                    mId = bCard.certificate_code;
                }
                mHasName = hasItemRequired && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name);
                mHasId = hasItemRequired && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code);
            }

            // hideLineIdArea runs for either hidden field. The user area as a whole is hidden only
            // when both fields are hidden.
            if (mHasName) {
                hideNameArea();
                hideLineIdArea();
            }
            if (mHasId) {
                hideIdArea();
                hideLineIdArea();
            }
            if (mHasName && mHasId) {
                hideUserArea();
            }
            // Code 3 replaces the action bar title with the ebpay_title_find_pwd string.
            if (mBindReq.getmBindFrom() == 3) {
                initActionBar("ebpay_title_find_pwd");
            }
            break;
        default:
            break;
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
        int layoutId = ResUtils.layout(getActivity(), "ebpay_layout_bind_card_detail");
        addContentView(layoutId);
        initViewFields();
        setSubTitle(ResUtils.getString(getActivity(), "ebpay_choose_debit_type"));
        setTipTopLeft(ResUtils.getString(getActivity(), "ebpay_safe_encrypt"));
        // The bank name is taken from the card-check info when present, otherwise from the bonded
        // card. The label itself is set only when bank info exists.
        String bankName = "";
        GetCardInfoResponse bankInfo = mBindReq.getmBankInfo();
        if (bankInfo != null) {
            bankName = bankInfo.card_info != null ? bankInfo.card_info.bank_name : "";
        } else {
            CardData.BondCard bondCard = mBindReq.getmBondCard();
            if (bondCard != null) {
                bankName = bondCard.bank_name;
            }
        }
        if (bankInfo != null) {
            mBankName.setText(bankName + " " + ResUtils.getString(getActivity(), "wallet_base_mode_debit"));
        }
        // 显示优惠信息
        if (bankInfo != null && bankInfo.card_info != null && !TextUtils.isEmpty(bankInfo.card_info.desc) && !TextUtils.isEmpty(bankInfo.card_info.easypay_amount)) {
            // The coupon row appears only when both desc and easypay_amount are non-empty. Only
            // desc is shown.
            findViewById(ResUtils.id(getActivity(), "channel_coupon_layout")).setVisibility(View.VISIBLE);
            ((TextView) findViewById(ResUtils.id(getActivity(), "channel_coupon_desc"))).setText(bankInfo.card_info.desc);
        }
    }

    /**
     * Stops at the first invalid field, focuses it, shows a toast and returns false. Each field
     * that passes is written into mBindReq. The phone check runs even when the contact area is
     * hidden.
     */
    @Override
    protected boolean isFormValid() {
        boolean valid = true;
        // Hidden name or ID inputs are skipped, so values the onCreate flags treat as known or not
        // needed are never checked here.
        if (mUserArea.getVisibility() == View.VISIBLE) {
            // 用户名
            if (mNameArea.getVisibility() == View.VISIBLE && mTrueName.getVisibility() == View.VISIBLE) {
                if (!CheckUtils.isUserNameAvailable(mTrueName.getText().toString().trim())) {
                    valid = false;
                    mTrueName.requestFocus();
                    GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "ebpay_error_name"));
                    return valid;
                } else {
                    mBindReq.setmName(mTrueName.getText().toString());
                }
            }
            // 身份证
            if (mIdArea.getVisibility() == View.VISIBLE && mIdCard.getVisibility() == View.VISIBLE) {
                if (!CheckUtils.isIDcardAvailable(mIdCard.getText().toString().trim())) {
                    mIdCard.requestFocus();
                    valid = false;
                    GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "ebpay_error_id"));
                    return valid;
                } else {
                    mBindReq.setmIdCard(mIdCard.getText().toString());
                }
            }
        }

        // 手机号
        if (!CheckUtils.isMobileAvailable(mMobilePhone.getRealText().toString())) {
            valid = false;
            GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "ebpay_error_phone"));
            mMobilePhone.requestFocus();
            return valid;
        } else {
            mBindReq.setmPhone(mMobilePhone.getRealText().toString());
        }
        return valid;
    }

    /**
     * The progress dialog with id -2 stays up until handleResponse or handleFailure dismisses it.
     */
    @Override
    protected void doNext() {
        GlobalUtils.safeShowDialog(this, -2, ResUtils.getString(getActivity(), "ebpay_safe_handle"));
        if (checkCardInfoBean == null) {
            // Bean id 5 comes from the factory under BEAN_TAG, so onDestroy can release it.
            checkCardInfoBean = (CheckCardInfoBean) PayBeanFactory.getInstance().getBean(getActivity(), 5, BEAN_TAG);
        }
        checkCardInfoBean.setResponseCallback(this);
        String name = null;
        String idCard = null;
        // Cached values win over field text, because their inputs are hidden and may be empty.
        if (mHasName) {
            name = mName;
        } else {
            name = mTrueName.getText().toString();
        }
        if (mHasId) {
            idCard = mId;
        } else {
            idCard = mIdCard.getText().toString();
        }
        // These setters overwrite anything isFormValid stored, so the request always carries the
        // values chosen here.
        mBindReq.setmName(name);
        mBindReq.setmIdCard(idCard);
        mBindReq.setmPhone(mMobilePhone.getRealText().toString());
        // The request runs asynchronously, and the result comes back through handleResponse or
        // handleFailure on this activity.
        checkCardInfoBean.execBean();
        PayStatisticsUtil.onEventStart(getActivity(), "timeSms");
        PayStatisticsUtil.onEvent(getActivity(), "getSmsCode", "");
    }

    /**
     * Assumes the response is a CheckCardInfoResponse.
     */
    @Override
    public void handleResponse(final int tag, final Object response, final String message) {
        super.handleResponse(tag, response, message);
        GlobalUtils.safeDismissDialog(this, -2);
        CheckCardInfoResponse ccr = (CheckCardInfoResponse) response;
        LogUtil.d(BEAN_TAG, "ccr.content.send_sms_by_bfb=" + ccr.send_sms_by_bfb);
        mBindReq.setmNeedSms(ccr.send_sms_by_bfb);
        // channel_no is copied only when non-empty, so an earlier channel number in mBindReq
        // survives an empty reply.
        if (!TextUtils.isEmpty(ccr.channel_no)) {
            mBindReq.setChannelNo(ccr.channel_no);
        }
        mBindReq.setRegEx(ccr.sms_pattern);
        mBindReq.setSms_length(ccr.sms_length);
        mBindReq.setSms_type(ccr.sms_type);
        mBindReq.setIs_mobile_pwd(ccr.is_mobile_pwd);
        LogUtil.d(BEAN_TAG, "isNeedCheckSms =" + mBindReq.isNeedCheckSms());
        // This intent's extras are passed along so that BindSmsActivity receives the same launch
        // data.
        startActivityWithExtrasForBind(getIntent().getExtras(), BindSmsActivity.class);
        // 接口正确
        PayStatisticsUtil.onEvent(getActivity(), "verifySmsSuccess", "");
    }

    /**
     * The dialog is dismissed before the base handler runs.
     */
    @Override
    public void handleFailure(int method, int statusCode, String message) {
        GlobalUtils.safeDismissDialog(this, -2);
        super.handleFailure(method, statusCode, message);
        // Status -8 shows dialog id 11 instead of the server message.
        if (statusCode == -8) {
            GlobalUtils.safeShowDialog(this, 11, "");
        } else {
            GlobalUtils.toast(getActivity(), message);
        }
        PayStatisticsUtil.onEvent(getActivity(), "verifySmsFail", "");
    }

    /**
     * Recomputes the Next button state on each call. It starts disabled and is re-enabled only if
     * every visible required input is filled and the visible protocol box is checked.
     */
    @Override
    protected void checkFields() {
        mNext.setEnabled(false);
        boolean enabled = true;
        mNameClear.setVisibility(View.GONE);
        mIdCardClear.setVisibility(View.GONE);

        View view = this.getActivity().getWindow().getCurrentFocus();

        String name = mTrueName.getText().toString();
        String idCard = mIdCard.getText().toString();
        String mobilePhone = mMobilePhone.getRealText().toString();
        // A clear button appears only for the focused, enabled name or ID field, and only when
        // that field holds text.
        if (view != null) {
            int id = view.getId();
            if (id == mTrueName.getId() && mTrueName.isEnabled()) {
                if (!TextUtils.isEmpty(name)) {
                    mNameClear.setVisibility(View.VISIBLE);
                }
            } else if (id == mIdCard.getId() && mIdCard.isEnabled()) {
                if (!TextUtils.isEmpty(idCard)) {
                    mIdCardClear.setVisibility(View.VISIBLE);
                }
            }
        }
        if (mUserArea.getVisibility() == View.VISIBLE) {
            if (mNameArea.getVisibility() == View.VISIBLE && mTrueName.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(name)) {
                    enabled = false;
                }
            }
            if (mIdArea.getVisibility() == View.VISIBLE && mIdCard.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(idCard)) {
                    enabled = false;
                }
            }
        }

        // The phone field counts only when the contact area, the phone area and the field itself
        // are all visible.
        if (mContactArea.getVisibility() == View.VISIBLE && mPhoneArea.getVisibility() == View.VISIBLE && mMobilePhone.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(mobilePhone)) {
                enabled = false;
            }
        }

        if (mProtocolArea.getVisibility() == View.VISIBLE && mProtocol.getVisibility() == View.VISIBLE) {
            if (!mProtocol.isChecked()) {
                enabled = false;
            }
        }

        // If any check fails, the button stays disabled and the current error tip is left
        // unchanged.
        if (enabled) {
            setErrorTip("");
            mNext.setEnabled(true);
        }
    }

    @Override
    protected void cancleRequest() {
        // Removing the bean only works after doNext has created it, so the null check covers a
        // cancel before the first request.
        if (checkCardInfoBean != null) {
            BeanManager.getInstance().removeBean(checkCardInfoBean);
        }
    }

    @Override
    public void onDestroy() {
        // Releases every bean registered under BEAN_TAG before the base class tears down the
        // activity.
        BeanManager.getInstance().removeAllBeans(BEAN_TAG);
        super.onDestroy();
    }

}
