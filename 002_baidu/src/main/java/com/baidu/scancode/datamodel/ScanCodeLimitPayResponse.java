package com.baidu.scancode.datamodel;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.wallet.core.beans.IBeanResponse;

import java.io.Serializable;

/**
 * Answer of paying with pay code and password. pay_type "2" means the result is not final and
 * must be queried with bank_no and bank_send_trans_no.
 */
public class ScanCodeLimitPayResponse implements IBeanResponse {

	public String pay_type;

	public String bank_no;

	public String bank_send_trans_no;

	public String notify;

	public String score_tip;

	public String paytype_desc;

	public PayResult pay_result;

	/**
	 * Amounts and pay types shown on the pay result screen.
	 */
	public static class PayResult implements Serializable {

		private static final long serialVersionUID = 1L;

		public String coupon_msg;

		public String coupon_find_prompt;

		public String cash_amount;

		public String total_amount;

		public String discount_amount;

		public String pay_detail_info;

		public String[][] paytype_info;
	}

	/**
	 * False when the result must be queried but the query keys are missing.
	 */
	@Override
	public boolean checkResponseValidity() {
		if ("2".equals(pay_type)) {
			return !TextUtils.isEmpty(bank_no) && !TextUtils.isEmpty(bank_send_trans_no);
		}
		return true;
	}

	@Override
	public void storeResponse(Context context) {

	}
}
