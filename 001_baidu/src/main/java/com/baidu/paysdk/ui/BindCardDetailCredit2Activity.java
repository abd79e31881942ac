/*
 * Runs the credit-card details step of card binding. It works out which identity fields are
 * already known, validates the rest, sends a card-check request and opens BindSmsActivity when the
 * request succeeds. initView hides the card-type area and applies the same prefill rules that set
 * mHasName and mHasId from the bind source, cached account data and the bank's card_item_required
 * flags. isFormValid only checks inputs, and doNext is where mBindReq receives the name, ID and
 * phone. handleResponse copies the SMS settings from the reply into mBindReq before it starts the
 * next page.
 */
package com.baidu.paysdk.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.baidu.paysdk.beans.CheckCardInfoBean;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.datamodel.CheckCardInfoResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * 绑卡--第三方渠道(信用卡,银行卡信息填写页面)
 */
public class BindCardDetailCredit2Activity extends BindBaseActivity {

    /**
     * When true, the name input is hidden and doNext sends mName instead of the field text.
     */
    private boolean mHasName = false;
    private boolean mHasId = false;
    //缓存用户身份证和名字。
    private String mName = "";
    private String mId = "";
    /**
     * Created lazily in doNext and reused on later taps. cancleRequest removes it if it exists.
     */
    CheckCardInfoBean checkCardInfoBean;
    private static final String IS_BIND_FROM_FIRST = "is_bind_from_first";
    private static final String BEAN_TAG = "BindCardDetailCredit2Activity";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        stastics("secondCreditNext2");
        // A failed check returns before initView, so no layout is added.
        if (!checkBindVadility()) {// 校验必要数据
            return;
        }
        initView();

    }

    /**
     * 初始化View,根据绑卡来源初始化页面。
     */
    private void initView() {
        int layoutId = ResUtils.layout(this, "ebpay_layout_bind_creditcard_detail");
        addContentView(layoutId);
        initViewFields();
        setSubTitle(ResUtils.getString(this, "ebpay_choose_credit_type"));
        setTipTopLeft(ResUtils.getString(this, "ebpay_safe_encrypt"));
        // 信用卡要删除此
        hideCardsArea();

        // Codes 0, 1, 2, 3 and 5 use prefill. Other codes leave both flags false and every field
        // visible.
        switch (mBindReq.getmBindFrom()) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
            // Short-circuiting keeps the NOT_NEED_FILL comparisons below from dereferencing a null
            // bank info, channel_info or card_item_required.
            boolean hasItemRequired = mBindReq.getmBankInfo() != null && mBindReq.getmBankInfo().channel_info != null
                    && mBindReq.getmBankInfo().channel_info.card_item_required != null;
            if ((mBindReq.getmBindFrom() == 0 || (mBindReq.getmBindFrom() == 1)) && PayDataCache.getInstance().hasMobilePwd()) {
                mName = PayDataCache.getInstance().getUserName();
                mId = PayDataCache.getInstance().getUserId();
                // A non-empty cached value counts as known. An empty one counts as known only when
                // the bank marks the item NOT_NEED_FILL.
                mHasName = !TextUtils.isEmpty(mName) || (hasItemRequired && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name));
                mHasId = !TextUtils.isEmpty(mId) || (hasItemRequired && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code));
            } else {
                // The bonded card only supplies mName and mId here. The hide flags come solely
                // from the bank's required-item markers.
                CardData.BondCard bCard = mBindReq.getmBondCard();
                if (bCard != null) {
                    mName = bCard.true_name;
                    mId = bCard.certificate_code;
                }
                mHasName = hasItemRequired && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name);
                mHasId = hasItemRequired && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code);
            }

            if (mHasName) {
                hideNameArea();
                hideLineIdArea();
            }
            if (mHasId) {
                hideIdArea();
                hideLineIdArea();
            }
            // The whole user area disappears only when both fields are known. A single known field
            // hides just its own area plus the ID divider line.
            if (mHasId && mHasName) {
                hideUserArea();
            }
            if (mBindReq.getmBindFrom() == 3) {
                initActionBar("ebpay_title_find_pwd");
            }
            // This runs after the code-3 check, so when both apply, the set-paycode title replaces
            // ebpay_title_find_pwd.
            if (mBindReq.needSetPwd) {// 设置密码
                initActionBar("ebpay_set_phone_paycode");
            }
            break;
        default:
            break;
        }

    }

    @Override
    protected boolean isFormValid() {
        // 姓名,身份证号

        if (mUserArea.getVisibility() == View.VISIBLE) {
            // Only visible inputs are checked, so fields hidden in initView are never validated.
            // The first failure focuses its field, shows a toast and returns false.
            if (mNameArea.getVisibility() == View.VISIBLE && mTrueName.getVisibility() == View.VISIBLE) {
                if (!CheckUtils.isUserNameAvailable(mTrueName.getText().toString().trim())) {
                    mTrueName.requestFocus();
                    GlobalUtils.toast(BindCardDetailCredit2Activity.this, ResUtils.getString(BindCardDetailCredit2Activity.this, "ebpay_error_name"));
                    return false;
                }
            }
            if (mIdArea.getVisibility() == View.VISIBLE && mIdCard.getVisibility() == View.VISIBLE) {
                if (!CheckUtils.isIDcardAvailable(mIdCard.getText().toString().trim())) {
                    mIdCard.requestFocus();
                    GlobalUtils.toast(BindCardDetailCredit2Activity.this, ResUtils.getString(BindCardDetailCredit2Activity.this, "ebpay_error_id"));
                    return false;
                }
            }
        }

        // 手机号
        if (!CheckUtils.isMobileAvailable(mMobilePhone.getRealText().toString())) {
            GlobalUtils.toast(BindCardDetailCredit2Activity.this, ResUtils.getString(BindCardDetailCredit2Activity.this, "ebpay_error_phone"));
            mMobilePhone.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    protected void doNext() {
        // Dialog id -2 is dismissed in handleResponse or handleFailure.
        GlobalUtils.safeShowDialog(this, -2, ResUtils.getString(getActivity(), "ebpay_safe_handle"));
        String name = null;
        String idCard = null;
        // Cached values are used for hidden fields, whose inputs may be empty.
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
        // isFormValid stores nothing here, so these calls are what put the identity and phone into
        // the request.
        mBindReq.setmName(name);
        mBindReq.setmIdCard(idCard);
        mBindReq.setmPhone(mMobilePhone.getRealText().toString());
        if (checkCardInfoBean == null) {
            // Bean id 5 is registered under BEAN_TAG for cleanup in onDestroy.
            checkCardInfoBean = (CheckCardInfoBean) PayBeanFactory.getInstance().getBean(getActivity(), 5, BEAN_TAG);
        }
        checkCardInfoBean.setResponseCallback(this);
        // The result arrives asynchronously through handleResponse or handleFailure.
        checkCardInfoBean.execBean();
        PayStatisticsUtil.onEventStart(this, "timeSms");
        PayStatisticsUtil.onEvent(this, "getSmsCode", "");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Adds false under IS_BIND_FROM_FIRST to the state the base class saved.
        bundle.putBoolean(IS_BIND_FROM_FIRST, false);

    }

    @Override
    public void handleResponse(final int tag, final Object response, final String message) {
        // The dialog is dismissed before the base handler runs. The response is assumed to be a
        // CheckCardInfoResponse.
        GlobalUtils.safeDismissDialog(this, -2);
        super.handleResponse(tag, response, message);
        CheckCardInfoResponse ccr = (CheckCardInfoResponse) response;
        // Unlike the debit page, channel_no is not copied here.
        mBindReq.setmNeedSms(ccr.send_sms_by_bfb);
        mBindReq.setRegEx(ccr.sms_pattern);
        mBindReq.setSms_length(ccr.sms_length);
        mBindReq.setSms_type(ccr.sms_type);
        mBindReq.setIs_mobile_pwd(ccr.is_mobile_pwd);
        // The next page is started without forwarding this intent's extras.
        startActivityForBind(BindSmsActivity.class);
        // 接口正确
        PayStatisticsUtil.onEvent(this, "verifySmsSuccess", "");
    }

    @Override
    public void handleFailure(int method, int statusCode, String message) {
        super.handleFailure(method, statusCode, message);
        GlobalUtils.safeDismissDialog(this, -2);
        // Status -8 shows dialog id 11. Any other failure shows the server message.
        if (statusCode == -8) {
            GlobalUtils.safeShowDialog(this, 11, "");
        } else {
            GlobalUtils.toast(this, message);
        }
        PayStatisticsUtil.onEvent(this, "verifySmsFail", "");
    }

    @Override
    protected void checkFields() {
        // 按钮
        mNext.setEnabled(false);
        boolean enabled = true;
        mNameClear.setVisibility(View.GONE);
        mIdCardClear.setVisibility(View.GONE);
        // A clear button is shown only for the focused, enabled name or ID field when it holds
        // text. A focused phone field changes nothing.
        View view = this.getWindow().getCurrentFocus();

        String name = mTrueName.getText().toString();
        String idCard = mIdCard.getText().toString();
        String mobilePhone = mMobilePhone.getRealText().toString();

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
            } else if (id == mMobilePhone.getId() && mMobilePhone.isEnabled()) {
            }
        }
        // Empty visible name or ID inputs keep the button disabled.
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

        // The phone field counts only when its area, its parent area and the field are all
        // visible.
        if (mContactArea.getVisibility() == View.VISIBLE && mPhoneArea.getVisibility() == View.VISIBLE && mMobilePhone.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(mobilePhone)) {
                enabled = false;
            }
        }

        // A visible but unchecked protocol box keeps the button disabled.
        if (mProtocolArea.getVisibility() == View.VISIBLE && mProtocol.getVisibility() == View.VISIBLE) {
            if (!mProtocol.isChecked()) {
                enabled = false;
            }
        }

        // The error tip is cleared only when the form is complete. Otherwise it keeps its current
        // text.
        if (enabled) {
            setErrorTip("");
            mNext.setEnabled(true);
        }
    }

    @Override
    protected void cancleRequest() {
        // Guards a cancel before the first doNext, when no bean exists yet.
        if (checkCardInfoBean != null) {
            BeanManager.getInstance().removeBean(checkCardInfoBean);
        }
    }

    @Override
    public void onDestroy() {
        // Releases all beans under BEAN_TAG before the base class destroys the activity.
        BeanManager.getInstance().removeAllBeans(BEAN_TAG);
        super.onDestroy();
    }
}
