/*
 * Holds a reply with public pay_code, pay_type, more_card and ScanCodePayStyleInfo fields.
 * checkResponseValidity always returns true and storeResponse does nothing, so no checking or
 * storing happens here.
 */
package com.baidu.scancode.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

import java.io.Serializable;

public class CreateScanCodeResponse implements IBeanResponse, Serializable {

	private static final long serialVersionUID = -1138046574389292025L;

	public String pay_code;

	public String pay_type;

	public String more_card;

	public ScanCodePayStyleInfo pay;

	@Override
	public boolean checkResponseValidity() {
		return true;
	}

	@Override
	public void storeResponse(Context context) {

	}

}
