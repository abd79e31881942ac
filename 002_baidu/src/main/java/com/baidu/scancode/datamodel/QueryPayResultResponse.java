package com.baidu.scancode.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * What happened to the shown pay code: 0 nothing yet, 65215 paid, 65222 password needed,
 * 20220 change the card, other values an error with trans_err_msg.
 */
public class QueryPayResultResponse implements IBeanResponse {

	public int trans_status;

	public ScanCodeTransInfo trans_info;

	public String trans_err_msg;

	public ScanCodeLimitPayResponse.PayResult pay_result;

	@Override
	public boolean checkResponseValidity() {
		return true;
	}

	@Override
	public void storeResponse(Context context) {

	}
}
