/*
 * Reuses the credit detail page to update a bound card, showing only the date, CVV and phone areas
 * that mCardInfoUpdateContent flags as needed. The inherited onCreate calls the overrides here:
 * checkBindVadility stops setup unless at least one item is needed, and initView then builds the
 * reduced form. doNext fills mBindReq from the inputs and, when a mobile password is cached, from
 * the bound card, then runs a card-check bean. The inherited handleResponse and handleFailure then
 * open BindSmsActivity or show the error.
 */
package com.baidu.paysdk.ui;

import android.text.TextUtils;

import com.baidu.paysdk.beans.CardCheckBean;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.datamodel.GetCardInfoResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

public class BindCardInfoUpdateActivity extends BindCardDetailCreditActivity {

	/**
	 * Created on first use in doNext under the tag "BindCardInfoUpdateActivity".
	 */
	private CardCheckBean updateCardBean;

	@Override
	protected boolean checkBindVadility() {
		boolean superResult = super.checkBindVadility();
		// Because && binds tighter than ||, this rejects when the parent check fails, when the
		// update content is null or when none of date, code or phone is needed.
		if (!superResult
				|| (mBindReq.mCardInfoUpdateContent == null
						|| !mBindReq.mCardInfoUpdateContent.isNeedValidDate()
						&& !mBindReq.mCardInfoUpdateContent.isNeedValidCode() && !mBindReq.mCardInfoUpdateContent.isNeedPhoneNum()))
			return false;
		else
			return true;
	}

	@Override
	protected void initView() {
		addContentView(ResUtils.layout(this,
				"ebpay_layout_bind_creditcard_detail"));
		initViewFields();
		hideUserArea();
		hideProtocolArea();
		setSubTitle(null);
		initActionBar("ebpay_update_card");
		setTipTopLeft(ResUtils.getString(this, "ebpay_update_credit_tip"));
		mBankName.setText(setupActionBar());

		if (!mBindReq.mCardInfoUpdateContent.isNeedValidCode()) {
			hideCvvArea();
		}

		if (!mBindReq.mCardInfoUpdateContent.isNeedValidDate()) {
			hideDateArea();
		}

		if (!mBindReq.mCardInfoUpdateContent.isNeedPhoneNum()) {
			hideContactArea();
		} else {
			// A needed phone is prefilled from the bound card, with the cursor placed after it.
			if (mBindReq.mBondCard != null) {
				mMobilePhone.setText(mBindReq.mBondCard.mobile);
				mMobilePhone.setSelection(mMobilePhone.getText().length());
			}
		}
	}

	/**
	 * Text for the bank-name view: the bound card's own description, else one built from the bank
	 * info and the entered card number, else the raw card number or "".
	 */
	private String setupActionBar() {
		if(null!= mBindReq.mBondCard){
			return mBindReq.mBondCard.getCardDesc(this);
		}else{
			GetCardInfoResponse bankInfo = mBindReq.getmBankInfo();
			if (null != bankInfo)
				return CardData.BondCard.getCardDesc(this,
						bankInfo.card_info.bank_name, mBindReq.getmBankCard(),
						bankInfo.card_info.card_type);
			else
				return TextUtils.isEmpty(mBindReq.getmBankCard())?"":mBindReq.getmBankCard();
		}
	}

	@Override
	protected void doNext() {
		GlobalUtils.safeShowDialog(BindCardInfoUpdateActivity.this,
				DIALOG_WAIT_S2,
				ResUtils.getString(getActivity(), "ebpay_safe_handle"));
		CardData.BondCard mBondCard = mBindReq.mBondCard;
		// Saved data is used only when a bound card exists and a mobile password is cached;
		// bank_code and account_bank_code below need only the bound card.
		Boolean hasSavedData = mBondCard != null && PayDataCache.getInstance().hasMobilePwd();

		if (hasSavedData) {
			mBindReq.setmBankCard(mBondCard.account_no);
			mBindReq.setBankType(mBondCard.card_type);
		}

		if (hasSavedData && mBondCard.hasName()) {
			mBindReq.setmName(mBondCard.true_name);
		}
		if (hasSavedData && mBondCard.hasId()) {
			mBindReq.setmIdCard(mBondCard.certificate_code);
		}
		// 更新绑卡的时候，需要上送 bank_code 字段
		if (mBondCard != null && !TextUtils.isEmpty(mBondCard.bank_code)) {
			this.mBindReq.mBankNo = mBondCard.bank_code;
		}
		// 更新绑卡的时候，需要上送 account_bank_code 字段
		if (mBondCard != null && !TextUtils.isEmpty(mBondCard.account_bank_code)) {
			this.mBindReq.setChannelNo(mBondCard.account_bank_code);
		}

		// A needed date is taken from the field with the slash removed and may be empty. Otherwise
		// the bound card's date is used when saved data is available.
		if (mBindReq.mCardInfoUpdateContent.isNeedValidDate()) {
			String date = mDate.getText().toString();
			if (!TextUtils.isEmpty(date)) {
				date = date.replace("/", "");
			}
			mBindReq.setmValidDate(date);
		} else {
			if (hasSavedData && mBondCard.hasDate()) {
				mBindReq.setmValidDate(mBondCard.valid_date);
			}
		}

		if (mBindReq.mCardInfoUpdateContent.isNeedValidCode()) {
			mBindReq.setmCvv(mCvv2.getText().toString());
		} else {
			if (hasSavedData && mBondCard.hasDate()) {
				mBindReq.setmCvv(mBondCard.verify_code);
			}
		}

		if (mBindReq.mCardInfoUpdateContent.isNeedPhoneNum()) {
			mBindReq.setmPhone(mMobilePhone.getRealText().toString());
		} else {
			if (hasSavedData && mBondCard.hasDate()) {
				mBindReq.setmPhone(mBondCard.mobile);
			}
		}

		if (this.updateCardBean == null) {
			this.updateCardBean = (CardCheckBean) PayBeanFactory.getInstance()
					.getBean(getActivity(),
							PayBeanFactory.BEAN_ID_CARD_CHECK,
							"BindCardInfoUpdateActivity");
		}
		// Both the success and failure callbacks come back to this activity.
		this.updateCardBean.setResponseCallback(this);
		updateCardBean.execBean();

		PayStatisticsUtil.onEventStart(this, "timeSms", "");
		PayStatisticsUtil.onEvent(this, "getSmsCode", "");
	}

	@Override
	protected void onBeanExecFailureWithErrContent(int what, int statusCode,
			String msg, Object bean) {
		// Bean failures that carry error content follow the same path as handleFailure: the dialog
		// is dismissed, the message is shown, and the failure is recorded.
		this.handleFailure(what, statusCode, msg);
	}

	@Override
	public void onBackPressed() {
		// Back opens the exit dialog; the default back handling is not called.
		GlobalUtils.safeShowDialog(this, DIALOG_EXIT_CLIENT, "");
	}
}
