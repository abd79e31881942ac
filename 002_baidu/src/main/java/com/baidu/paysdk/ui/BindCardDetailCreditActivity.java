/*
 * Collects a credit card's date and CVV2, and in some cases the phone number, for a card-binding
 * flow, using fields and hide helpers inherited from BindBaseActivity. initView uses the bind
 * source and the bank's card_item_required flags to decide which areas stay visible and whether
 * needCardCheck is set. checkFields enables Next as input arrives and inserts a slash into the
 * date. doNext copies the inputs into the shared mBindReq. With needCardCheck it then runs a
 * card-check bean, whose callbacks either open BindSmsActivity or show the error; otherwise it
 * opens BindCardDetailCredit2Activity directly.
 */
package com.baidu.paysdk.ui;

import android.content.res.Configuration;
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

/**
 * 信用卡绑卡信息填写页面
 */
public class BindCardDetailCreditActivity extends BindBaseActivity {

	/**
	 * Tag under which the card-check bean is created; onDestroy removes every bean registered with
	 * this tag.
	 */
	protected static String BEAN_TAG = "BindCardDetailCreditActivity";

	/**
	 * Set only in initView, and true only when both name and ID are known. It selects the
	 * card-check request in doNext and turns on phone validation in isFormValid.
	 */
	private boolean needCardCheck = false;
	/**
	 * Last date text written back by checkFields; when it equals the field's text, the field is
	 * not reformatted again.
	 */
	private final StringBuilder dateBuffer = new StringBuilder();

	private boolean nameRequired = false;
	private boolean idCardRequired = false;
	private boolean phoneNotRequired = false;

	/**
	 * Start empty and are filled in initView from PayDataCache or the bound card; doNext copies
	 * them into mBindReq when the card check runs.
	 */
	private String userName = "";
	private String userIdCard = "";
	private String userPhone = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the bind check fails, neither the layout nor the safe keyboard is set up.
		if (!checkBindVadility()) {
			return;
		}
		initView();
		initSafeKeyBoard();
	}

	protected void initView() {
		addContentView(ResUtils.layout(getActivity(),
				"ebpay_layout_bind_creditcard_detail"));
		initViewFields();
		setSubTitle(ResUtils.getString(getActivity(), "ebpay_choose_credit_type"));
		setTipTopLeft(ResUtils.getString(getActivity(), "ebpay_safe_encrypt"));

		mDate.addTextChangedListener(new TextWatcher() {
            // Per-watcher flag, so the date statistics event is sent once, on the first text
            // change only.
            private boolean needReport = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (!needReport) {
                    PayStatisticsUtil.onEvent(BindCardDetailCreditActivity.this,
                    		"clickInputDate", "", setupActionBar());
                    needReport = true;
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

		mCvv2.addTextChangedListener(new TextWatcher() {
            // Same one-shot reporting as the date watcher, for the first CVV2 edit.
            private boolean needReport = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (!needReport) {
                    PayStatisticsUtil.onEvent(BindCardDetailCreditActivity.this,
                    		"clickInputCvv2", "", setupActionBar());
                    needReport = true;
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		// The bank name comes from the card-info response first and falls back to the bound card;
		// if both are missing, mBankName keeps its layout text.
		String bankName = "";
		GetCardInfoResponse response = mBindReq.getmBankInfo();
		if (response != null && response.card_info != null) {
			bankName = response.card_info.bank_name;
		} else {
			CardData.BondCard bondCard = mBindReq.getmBondCard();
			if (bondCard != null) {
				bankName = bondCard.bank_name;
			}
		}
		if (!TextUtils.isEmpty(bankName)) {
			String desc = ResUtils.getString(getActivity(), "wallet_base_mode_credit");
			mBankName.setText(bankName + " " + desc);
		}
		// The coupon row appears only when both desc and easypay_amount are non-empty, but only
		// desc is displayed.
		if (response != null && response.card_info != null && !TextUtils.isEmpty(response.card_info.desc) && !TextUtils.isEmpty(response.card_info.easypay_amount)) {
			findViewById(ResUtils.id(getActivity(), "credit_channel_coupon_layout")).setVisibility(View.VISIBLE);
			((TextView)findViewById(ResUtils.id(getActivity(), "credit_channel_coupon_desc"))).setText(response.card_info.desc);
		}

		// Only bind sources 0, 1, 2, 3 and 5 adjust the form; any other value leaves every area
		// visible and all flags false.
		switch (mBindReq.getmBindFrom()) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
			if(null!=mBindReq.getmBankInfo() && null!=mBindReq.getmBankInfo().channel_info &&
					null!=mBindReq.getmBankInfo().channel_info.card_item_required){
				// A "0" in card_item_required marks an item the bank does not need: valid_code "0"
				// hides the CVV, and valid_date "0" hides the date and the CVV line.
				if ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.valid_code))
					hideCvvArea();
				if ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.valid_date))
				{
					hideDateArea();
					hideLineCvvArea();
				}
			}

			if (mBindReq.getmBindFrom() == 0
					|| mBindReq.getmBindFrom() == 1) {
				// With a mobile password cached, name and ID come from PayDataCache. A flag
				// becomes true if the cached value is non-empty or the bank marks the item "0";
				// for example, a cached name of "" with true_name "0" still sets nameRequired.
				if (PayDataCache.getInstance().hasMobilePwd()) {
					userName = PayDataCache.getInstance().getUserName();
					userIdCard = PayDataCache.getInstance().getUserId();
					//获取席位绑卡上送的必传信息
					if(null!=mBindReq.getmBankInfo() && null!=mBindReq.getmBankInfo().channel_info &&
							null!=mBindReq.getmBankInfo().channel_info.card_item_required){
						nameRequired = !TextUtils.isEmpty(userName);
						nameRequired |= ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name));
						idCardRequired = !TextUtils.isEmpty(userIdCard);
						idCardRequired |= ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code));
						phoneNotRequired = (("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.mobile)));
					}
				} else {
					// Without a cached password, the bound card supplies CVV, date, name, ID and
					// phone, and the flags follow only the bank's "0" marks.
					CardData.BondCard bondCard = mBindReq.getmBondCard();
					if (bondCard != null) {
						mBindReq.setmCvv(bondCard.verify_code);
						mBindReq.setmValidDate(bondCard.valid_date);
						userName = bondCard.true_name;
						userIdCard = bondCard.certificate_code;
						userPhone = bondCard.mobile;
					}
					//获取席位绑卡上送的必传信息
					if(null!=mBindReq.getmBankInfo() && null!=mBindReq.getmBankInfo().channel_info &&
							null!=mBindReq.getmBankInfo().channel_info.card_item_required){
						nameRequired = "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name);
						idCardRequired = "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code);
						idCardRequired = ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code));
						phoneNotRequired = (("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.mobile)));
					}
				}
			} else {
				// Sources 2, 3 and 5 always take their data from the bound card, in the same way
				// as the uncached branch above.
				CardData.BondCard bondCard = mBindReq.getmBondCard();
				if (bondCard != null) {
					mBindReq.setmCvv(bondCard.verify_code);
					mBindReq.setmValidDate(bondCard.valid_date);
					userName = bondCard.true_name;
					userIdCard = bondCard.certificate_code;
					userPhone = bondCard.mobile;
				}
				//获取席位绑卡上送的必传信息
				if(null!=mBindReq.getmBankInfo() && null!=mBindReq.getmBankInfo().channel_info &&
						null!=mBindReq.getmBankInfo().channel_info.card_item_required){
					nameRequired = "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.true_name);
					idCardRequired = "0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code);
					idCardRequired = ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.certificate_code));
					phoneNotRequired = ("0".equals(mBindReq.getmBankInfo().channel_info.card_item_required.mobile));
				}
			}

			// The user area is hidden in both branches. With name and ID known, they are preset in
			// mBindReq, and the contact area is also hidden when the phone is not needed.
			// Otherwise the contact and protocol areas are hidden too, and doNext skips the card
			// check.
			if(nameRequired && idCardRequired){
				needCardCheck = true;
				hideUserArea();
				mBindReq.setmName(userName);
				mBindReq.setmIdCard(userIdCard);
				if(this.phoneNotRequired ){
					mBindReq.setmPhone(userPhone);
					this.hideContactArea();
				}
			} else {
				needCardCheck = false;
				hideUserArea();
				hideContactArea();
				hideProtocolArea();
			}

			// Source 3 swaps the title for the find-password one.
			if (mBindReq.getmBindFrom() == 3) {
				initActionBar("ebpay_title_find_pwd");
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 表单检查
	 */
	@Override
	protected boolean isFormValid() {
		// Date rules apply only while the date area is visible: the text must have 5 characters
		// and a month of 1 to 12. For example, "12/25" passes, while "13/25" and "00/25" are
		// rejected.
		if (mDateArea.getVisibility() == View.VISIBLE) {
			String date = mDate.getText().toString();
			if (TextUtils.isEmpty(date)) {
				GlobalUtils.toast(getActivity(),
						ResUtils.getString(getActivity(), "ebpay_error_date"));
				mDate.requestFocus();
				return false;
			}
			if (date.length() != 5) {
				GlobalUtils.toast(getActivity(),
						ResUtils.getString(getActivity(), "ebpay_format_date"));
				mDate.requestFocus();
				return false;
			}
			try {
				if (!TextUtils.isEmpty(date)) {
					int mouth = Integer.parseInt(date.substring(0, 2));
					if (mouth <= 0 || mouth > 12) {
						GlobalUtils.toast(
								getActivity(),
								ResUtils.getString(getActivity(),
										"ebpay_format_date"));
						mDate.requestFocus();
						return false;
					}
				}
			} catch (Exception e) {

			}
		}
		// The CVV is checked only while its area is visible.
		if (mCvvArea.getVisibility() == View.VISIBLE) {
			String cvv = mCvv2.getText().toString();
			if (!CheckUtils.isBandCardEndAvailable(cvv)) {
				GlobalUtils.toast(getActivity(),
						ResUtils.getString(getActivity(), "ebpay_error_cvv"));
				mCvv2.requestFocus();
				return false;
			}
		}
		// The phone is validated only on the card-check path and only when it is needed.
		if (needCardCheck) {
			if (!this.phoneNotRequired) {
				String phone = mMobilePhone.getRealText().toString();
				if (!CheckUtils.isMobileAvailable(phone)) {
					GlobalUtils.toast(
							getActivity(),
							ResUtils.getString(getActivity(),
									"ebpay_error_phone"));
					mMobilePhone.requestFocus();
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected void doNext() {
		PayStatisticsUtil.onEvent(BindCardDetailCreditActivity.this, "secondCreditNext1", "", setupActionBar());
		// CVV and date are copied only when non-empty, so values preset from the bound card in
		// initView survive empty fields.
		String cvv = "";
		if (!TextUtils.isEmpty(mCvv2.getText().toString())) {
			cvv = mCvv2.getText().toString();
			mBindReq.setmCvv(cvv);
		}

		String date = mDate.getText().toString();
		if (!TextUtils.isEmpty(date)) {
			// The slash is stripped before storing, so "12/25" becomes "1225".
			date = date.replace("/", "");
			mBindReq.setmValidDate(date);
		}

		if (needCardCheck) {
			GlobalUtils.safeShowDialog(BindCardDetailCreditActivity.this,
					DIALOG_WAIT_S2,
					ResUtils.getString(getActivity(), "ebpay_safe_handle"));

			// When no phone is needed, the phone stored from the bound card (possibly "") is sent
			// instead of the field's text.
			if (!this.phoneNotRequired) {
				String phone = mMobilePhone.getRealText().toString();
				mBindReq.setmPhone(phone);
			} else {
				mBindReq.setmPhone(userPhone);
			}

			mBindReq.setmName(userName);
			mBindReq.setmIdCard(userIdCard);

			// The bean is created on first use and reused on later presses.
			if (checkCardInfoBean == null) {
				this.checkCardInfoBean = (CardCheckBean) PayBeanFactory
						.getInstance().getBean(getActivity(),
								PayBeanFactory.BEAN_ID_CARD_CHECK, BEAN_TAG);
			}

			// The cardCheck timer started here is ended with "success" or "failure" in
			// handleResponse or handleFailure.
			PayStatisticsUtil.onEventStart(getActivity(), "timeSms", "");
			PayStatisticsUtil.onEventStart(getActivity(), "cardCheck", "");
			PayStatisticsUtil.onEvent(getActivity(), "getSmsCode", "");

			checkCardInfoBean.setResponseCallback(this);
			this.checkCardInfoBean.execBean();
		} else {
			startActivityForBind(BindCardDetailCredit2Activity.class);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The typed CVV2 is discarded on every configuration change.
		mCvv2.setText("");
	}

	@Override
	public void handleResponse(int methodId, Object response,
			String responseText) {
		super.handleResponse(methodId, response, responseText);
		GlobalUtils.safeDismissDialog(BindCardDetailCreditActivity.this,
				DIALOG_WAIT_S2);
		PayStatisticsUtil.onEventEnd(getActivity(), "cardCheck", "", "success");
		CheckCardInfoResponse cmd = (CheckCardInfoResponse) response;
		// SMS channel settings are copied only from a non-null response, but BindSmsActivity opens
		// either way.
		if (cmd != null) {
			mBindReq.setChannelNo(cmd.channel_no);
			mBindReq.setmNeedSms(cmd.send_sms_by_bfb);
			mBindReq.setRegEx(cmd.sms_pattern);
			mBindReq.setSmsLength(cmd.sms_length);
			mBindReq.setSmsType(cmd.sms_type);
			mBindReq.setSendSmsphone(cmd.send_sms_phone);

		}
		startActivityForBind(BindSmsActivity.class);
	}

	@Override
	public void handleFailure(int methodId, int statusCode, String responseText) {
		// On failure the page stays open and the server's response text is shown as a toast.
		super.handleFailure(methodId, statusCode, responseText);
		GlobalUtils.safeDismissDialog(BindCardDetailCreditActivity.this,
				DIALOG_WAIT_S2);
		GlobalUtils.toast(getActivity(), responseText);
		PayStatisticsUtil.onEventEnd(getActivity(), "cardCheck", "", "failure");
	}

	@Override
	protected void checkFields() {
		// Next stays disabled unless every visible required input passes the checks below.
		mNext.setEnabled(false);
		boolean result = true;

		String date = mDate.getText().toString();
		// Reformats only when the text differs from the last result. For example, "1225" becomes
		// "12/25" with the cursor at the end, while a single "1" gets no slash.
		if (mDateArea.getVisibility() == View.VISIBLE
				&& !dateBuffer.toString().equals(date)) {
			dateBuffer.delete(0, dateBuffer.length());
			dateBuffer.append(date.replace("/", ""));
			if (dateBuffer.length() > 2) {
				dateBuffer.insert(2, "/");
			}
			mDate.setText(dateBuffer);
			mDate.setSelection(dateBuffer.length());
		}
		String cvv = mCvv2.getText().toString();
		String mp = mMobilePhone.getRealText().toString();

		// Date and CVV emptiness count only when the cards area and the field and its area are all
		// visible.
		if (mCardsArea.getVisibility() == View.VISIBLE) {
			if (mDateArea.getVisibility() == View.VISIBLE
					&& mDate.getVisibility() == View.VISIBLE) {
				if (TextUtils.isEmpty(date)) {
					result = false;
				}
			}
			if (mCvvArea.getVisibility() == View.VISIBLE
					&& mCvv2.getVisibility() == View.VISIBLE) {
				if (TextUtils.isEmpty(cvv)) {
					result = false;
				}
			}
		}
		if (mContactArea.getVisibility() == View.VISIBLE
				&& mPhoneArea.getVisibility() == View.VISIBLE
				&& mMobilePhone.getVisibility() == View.VISIBLE) {
			if (TextUtils.isEmpty(mp)) {
				result = false;
			}
		}
		// A visible protocol box must be ticked.
		if (mProtocolArea.getVisibility() == View.VISIBLE
				&& mProtocol.getVisibility() == View.VISIBLE) {
			if (!mProtocol.isChecked())
				result = false;
		}
		if (result) {
			// The error tip is cleared only when all checks pass.
			setErrorTip("");
			mNext.setEnabled(true);
		}
	}

	@Override
	protected void cancleRequest() {
		// Only a card-check bean that was actually created is removed.
		if (checkCardInfoBean != null)
			BeanManager.getInstance().removeBean(checkCardInfoBean);
	}

	@Override
	public void onResume() {
		super.onResume();
		PayStatisticsUtil.onPageStart(BindCardDetailCreditActivity.this,
				"BindCardDetailCreditActivity");
	}

	@Override
	public void onPause() {
		super.onPause();
		PayStatisticsUtil.onPageEnd(BindCardDetailCreditActivity.this,
				"BindCardDetailCreditActivity");
	}

	/**
	 * Builds the statistics parameter list: the SP number, then the order number, each "" when
	 * there is no mPayReq.
	 */
	private ArrayList setupActionBar() {
		ArrayList cashDeskParams = new ArrayList();

		cashDeskParams.add(mPayReq != null ? mPayReq.mSpNO : "");
		cashDeskParams.add(mPayReq != null ? mPayReq.mOrderNo : "");
		return cashDeskParams;
	}

	@Override
	public void onDestroy() {
		BeanManager.getInstance().removeAllBeans(BEAN_TAG);
		// Clears the CVV and date from the shared mBindReq before the base class destroys the
		// page.
		mBindReq.setmCvv(null);
		mBindReq.setmValidDate(null);
		super.onDestroy();
	}

}
