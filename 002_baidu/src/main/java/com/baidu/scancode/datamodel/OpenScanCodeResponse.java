package com.baidu.scancode.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * Answer of "open scan-code pay"; no field is read, a successful answer means the service is open.
 */
public class OpenScanCodeResponse implements IBeanResponse {

	@Override
	public boolean checkResponseValidity() {
		return true;
	}

	@Override
	public void storeResponse(Context context) {

	}
}
