/*
 * Credit-card detail step of the card-binding flow: it decides which of expiry date, CVV,
 * cardholder and phone fields to show, validates them and forwards the collected values. The card
 * and channel info held in the shared mBindReq drives the layout. If name and ID are already known
 * (mPageAhead), the page collects the phone and sends a check-card request, moving to
 * BindSmsActivity on success. Otherwise it stores date/CVV and hands off to
 * BindCardDetailCredit2Activity for the remaining fields.
 */
package com.baidu.paysdk.ui;

import android.content.res.Configuration;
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
import com.baidu.wallet.base.widget.SafeKeyboard;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * 信用卡信息页界面
 */
public class BindCardDetailCreditActivity extends BindBaseActivity {

    /**
     * Also passed to PayBeanFactory.getBean when creating the check-card bean, which is what lets
     * onDestroy remove it by tag.
     */
    protected static String BEAN_TAG = "BindCardDetailCreditActivity"; //在onDestroy中移除所请求的Bean


    /**
     * True when name and ID need no input on this page; decides both whether the phone field is
     * checked and whether doNext sends the request or opens the next page.
     */
    private boolean mPageAhead = false;


    /**
     * Last formatted expiry text; checkFields compares against it so the date is rewritten only
     * when the field content actually changed.
     */
    private final StringBuilder validDataBuilder = new StringBuilder();

    /**
     * Set in initView to true when the value is already cached or the channel marks it as not
     * needing input.
     */
    private boolean mHasName = false;
    private boolean mHasId = false;

    /**
     * Name and ID taken from the user cache or the bound card; copied into mBindReq once the user
     * continues.
     */
    private String mName = "";
    private String mId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stastics("secondCreditNext1");

        // Stops before any view is inflated, so initView and its field lookups run only for a
        // valid bind request.
        if (!checkBindVadility()) {
            return;
        }
        initView();

    }


    private void initView() {

        addContentView(ResUtils.layout(getActivity(), "ebpay_layout_bind_creditcard_detail"));

        initViewFields();
        setSubTitle(ResUtils.getString(getActivity(), "ebpay_choose_credit_type"));
        setTipTopLeft(ResUtils.getString(getActivity(), "ebpay_safe_encrypt"));

        // Bank name comes from the card-info response when present, otherwise from the already
        // bound card; the label is left unchanged if both are empty.
        String bankName = "";
        GetCardInfoResponse info = mBindReq.getmBankInfo();

        if(info != null){
            bankName = info.card_info != null ? info.card_info.bank_name : "";
        }else {
            CardData.BondCard card = mBindReq.getmBondCard();
            if(card != null) {
                bankName = card.bank_name;
            }
        }

        if(!TextUtils.isEmpty(bankName))
        mBankName.setText(bankName + " " + ResUtils.getString(getActivity(),"wallet_base_mode_credit"));

        // 有优惠信息时展示优惠说明
        if(info != null && info.card_info != null && !TextUtils.isEmpty(info.card_info.desc) && !TextUtils.isEmpty(info.card_info.easypay_amount)) {
            findViewById(ResUtils.id(getActivity(), "credit_channel_coupon_layout")).setVisibility(View.VISIBLE);
            ((TextView)findViewById(ResUtils.id(getActivity(), "credit_channel_coupon_desc"))).setText(info.card_info.desc);
        }

        // Only bind-from values 0, 1, 2, 3 and 5 configure the fields; any other value leaves the
        // layout as inflated.
        switch (mBindReq.getmBindFrom()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                if(mBindReq.getmBankInfo() != null && mBindReq.getmBankInfo().channel_info != null
                                && mBindReq.getmBankInfo().channel_info.card_item_required != null) {
                    if(NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.valid_code)) {
                        hideCvvArea();
                    }
                    if(NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.valid_date)) {
                        hideDateArea();
                        hideLineCvvArea();
                    }
                }

                // Guards every later read of card_item_required, which would throw if the bank
                // info or channel info were null.
                boolean hasItemRequired = mBindReq.getmBankInfo() != null && mBindReq.getmBankInfo().channel_info != null
                                && mBindReq.getmBankInfo().channel_info.card_item_required != null;
                // For values 0 and 1 with a mobile password set, the cached user name/ID count as
                // present, so either a cached value or a NOT_NEED_FILL flag is enough.
                if((mBindReq.getmBindFrom() ==0 || mBindReq.getmBindFrom() == 1) && PayDataCache.getInstance().hasMobilePwd()){
                    mName = PayDataCache.getInstance().getUserName();
                    mId = PayDataCache.getInstance().getUserId();
                    mHasName = !TextUtils.isEmpty(mName) || (hasItemRequired && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name));
                    mHasId =  !TextUtils.isEmpty(mId) || (hasItemRequired && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code));
                } else {
                    // Other cases prefill CVV and date from the bound card, but name/ID count as
                    // present only when the channel says they need no input.
                    CardData.BondCard card = mBindReq.getmBondCard();
                    if(card != null) {
                        mBindReq.setmCvv(card.verify_code);
                        mBindReq.setmValidDate(card.valid_date);
                        mName = card.true_name;
                        mId = card.certificate_code;
                    }
                    mHasName = hasItemRequired && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name);
                    mHasId = hasItemRequired && NOT_NEED_FILL.equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code);
                }
                // Both present: user area hidden and name/ID stored now, leaving date, CVV and
                // phone. Otherwise the user, contact and protocol areas are all hidden and only
                // card fields remain here.
                if(mHasName && mHasId) {
                    mPageAhead = true;
                    hideUserArea();
                    mBindReq.setmName(mName);
                    mBindReq.setmIdCard(mId);
                }else {
                    mPageAhead = false;
                    hideUserArea();
                    hideContactArea();
                    hideProtocolArea();
                }

                // Value 3 only changes the title bar; the field setup above is shared.
                if (mBindReq.getmBindFrom() == 3){
                    initActionBar("ebpay_title_find_pwd");
                }
                break;
        }
    }

    @Override
    protected boolean isFormValid() {

        // Each date check runs only while the date area is visible, so a hidden date never blocks
        // submission.
        String mDateStr = mDate.getText().toString();
        if(mDateArea.getVisibility() == View.VISIBLE && TextUtils.isEmpty(mDateStr)) {
            GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "ebpay_error_date"));
            mDate.requestFocus();
            return false;
        }

        // checkFields formats input as MM/YY, so only a 5-character value such as "12/25" passes.
        if(mDateArea.getVisibility() == View.VISIBLE && mDateStr.length()!= 5){
            GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "ebpay_format_date"));
            mDate.requestFocus();
            return false;
        }

        // The month is the first two characters: "13/25" gives 13 and is rejected, "00/25" gives 0
        // and is rejected. If parsing fails the month check is skipped.
        try{
            if(mDateArea.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(mDateStr)) {
                int month = Integer.parseInt(mDateStr.substring(0, 2));
                if(month <= 0 || month > 12) {
                    GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "ebpay_format_date"));
                    mDate.requestFocus();
                    return false;
                }
            }
        }catch (Exception e){}

        if(mCvvArea.getVisibility() == View.VISIBLE && !CheckUtils.isBandCardEndAvailable(mCvv2.getText().toString())){
            GlobalUtils.toast(getActivity(),ResUtils.getString(getActivity(), "ebpay_error_cvv"));
            mCvv2.requestFocus();
            return false;
        }

        // The phone is checked only on the page-ahead path, the only case where the contact area
        // stays visible.
        if(mPageAhead && !CheckUtils.isMobileAvailable(mMobilePhone.getRealText().toString())) {
            GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "ebpay_error_phone"));
            mMobilePhone.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    protected void doNext() {

        // Empty inputs do not overwrite mBindReq, so CVV and date prefilled from a bound card
        // survive when their areas are hidden.
        if (!TextUtils.isEmpty(mCvv2.getText().toString())) {
            mBindReq.setmCvv(mCvv2.getText().toString());
        }

        String mDateStr = mDate.getText().toString();
        if (!TextUtils.isEmpty(mDateStr)) {
            // Slash removed before storing, e.g. "12/25" becomes "1225".
            String date = mDateStr.replace("/","");
            mBindReq.setmValidDate(date);
        }

        // Page-ahead path: shows the progress dialog, stores phone, name and ID, then runs the
        // check-card request whose result arrives in handleResponse or handleFailure.
        if(mPageAhead) {
            GlobalUtils.safeShowDialog(BindCardDetailCreditActivity.this, -2,
                    ResUtils.getString(getActivity(), "ebpay_safe_handle"));
            mBindReq.setmPhone(mMobilePhone.getRealText().toString());
            mBindReq.setmName(mName);
            mBindReq.setmIdCard(mId);
            // The bean is created once and reused on later taps; cancleRequest and onDestroy
            // release it.
            if (checkCardInfoBean == null) {
                checkCardInfoBean =  (CheckCardInfoBean) PayBeanFactory.getInstance().getBean(getActivity(), 5, BEAN_TAG);
            }
            checkCardInfoBean.setResponseCallback(this);
            checkCardInfoBean.execBean();

            //统计点：统计获取验证码的时间
            PayStatisticsUtil.onEventStart(getActivity(), "timeSms");
            //统计点：点击获取验证码次数
            PayStatisticsUtil.onEvent(getActivity(), "getSmsCode", "");
        }else {
            // Without name/ID the remaining details are collected on the next page, which receives
            // this request state.
            startActivityForBind(BindCardDetailCredit2Activity.class);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The safe keyboard is rebuilt and attached to the CVV field again after a configuration
        // change, and the CVV input is cleared so it must be re-entered.
        mCustomKeyboard = new SafeKeyboard(this, ResUtils.id(getActivity(), "keyboardview"));
        mCvv2.setKeyboard(mCustomKeyboard);
        mCvv2.setmType(2, 3);
        if (mCustomKeyboard.isCustomKeyboardVisible())
            mCustomKeyboard.showCustomKeyboard(mCvv2);
        mCvv2.clear();
    }

    @Override
    public void handleResponse(int method, Object data, String msg) {
        super.handleResponse(method, data, msg);
        GlobalUtils.safeDismissDialog(BindCardDetailCreditActivity.this, -2);

        // Response fields decide whether the SMS page sends the code itself and how it validates
        // input (pattern and length).
        CheckCardInfoResponse info = (CheckCardInfoResponse) data;
        mBindReq.setmNeedSms(info.send_sms_by_bfb);

        mBindReq.setRegEx(info.sms_pattern);
        mBindReq.setSms_length(info.sms_length);
        mBindReq.setIs_mobile_pwd(info.is_mobile_pwd);
        startActivityForBind(BindSmsActivity.class);

        //统计点：统计api验证短信验证码接口成功的次数
        PayStatisticsUtil.onEvent(getActivity(), "verifySmsSuccess", "");
    }

    @Override
    public void handleFailure(int method, int errorNo, String errMsg) {
        super.handleFailure(method, errorNo, errMsg);
        GlobalUtils.safeDismissDialog(BindCardDetailCreditActivity.this,
                -2);
        // Error -8 gets dialog 11 instead of a toast; both paths first close the progress dialog
        // opened in doNext.
        if (errorNo == -8) {
            GlobalUtils.safeShowDialog(BindCardDetailCreditActivity.this, 11, "");
        } else {
            GlobalUtils.toast(getActivity(), errMsg);
        }

        //统计点：统计获取验证码接口失败次数
        PayStatisticsUtil.onEvent(getActivity(), "verifySmsFail", "");
    }

    @Override
    protected void checkFields() {
        // The button starts disabled and is enabled only at the end when every visible required
        // field is filled.
        mNext.setEnabled(false);

        boolean result = true;

        String dateStr = mDate.getText().toString();
        // Strips slashes and reinserts one after two digits, e.g. "1225" becomes "12/25" and "1"
        // stays "1"; the caret is moved to the end.
        if (!validDataBuilder.toString().equals(dateStr)) {
            validDataBuilder.delete(0, validDataBuilder.length());
            validDataBuilder.append(dateStr.replace("/",""));
            if(validDataBuilder.length() >2) {
                validDataBuilder.insert(2, "/");
            }
            mDate.setText(validDataBuilder);
            mDate.setSelection(validDataBuilder.length());
        }

        String cvvStr = mCvv2.getText().toString();
        String phoneStr = mMobilePhone.getRealText().toString();

        View forusedView = getActivity().getWindow().getCurrentFocus();    // 当前的焦点view
        if (forusedView != null) {
            int forusedViewId = forusedView.getId();
            if ((forusedViewId == mDate.getId() && mDate.isEnabled()) ||
                    (forusedViewId == mCvv2.getId() && mCvv2.isEnabled()) ||
                    (forusedViewId != mMobilePhone.getId() || mMobilePhone.isEnabled())) {
            }
        }

        // Date and CVV count only when their areas and widgets are visible, matching the areas
        // hidden in initView.
        if(mCardsArea.getVisibility() == View.VISIBLE) {
            if(mDateArea.getVisibility() == View.VISIBLE
                        && mDate.getVisibility() == View.VISIBLE && TextUtils.isEmpty(dateStr)) {
                result = false;
            }
            if(mCvvArea.getVisibility() == View.VISIBLE
                    && mCvv2.getVisibility() == View.VISIBLE && TextUtils.isEmpty(cvvStr)) {
                result = false;
            }
        }
        if(mContactArea.getVisibility() == View.VISIBLE
                    && mPhoneArea.getVisibility() == View.VISIBLE
                    && mMobilePhone.getVisibility() == View.VISIBLE && TextUtils.isEmpty(phoneStr)) {
            result = false;
        }
        if(mProtocolArea.getVisibility() == View.VISIBLE
                    && mProtocol.getVisibility() == View.VISIBLE && !mProtocol.isChecked()) {
            result = false;
        }
        // On failure the error tip is left as it was; it is cleared only when the form is
        // complete.
        if (result) {
            setErrorTip("");
            mNext.setEnabled(true);
        }
    }

    @Override
    protected void cancleRequest() {
        // Drops the pending check-card bean if one was created, so no response reaches this page.
        if (checkCardInfoBean != null) {
            BeanManager.getInstance().removeBean(checkCardInfoBean);
        }
    }


    @Override
    public void onDestroy() {
        // Removes every bean registered under this tag before the base teardown runs.
        BeanManager.getInstance().removeAllBeans(BEAN_TAG);
        super.onDestroy();
    }
}
