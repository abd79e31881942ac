/*
 * Receives the result of card binding started by ShowCodeActivity.bindCard. On success it closes
 * the bank list through the activity's handler, restores the mobile password from the cached
 * password request, and requests a new first code. On failure it only shows a toast.
 */
package com.baidu.scancode.ui;

import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.datamodel.PwdRequest;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

class BindCardCallback implements BaiduPay.IBindCardCallback {

	final ShowCodeActivity activity;
	
	BindCardCallback(ShowCodeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onChangeSucceed() {
		activity.handler.post(new Runnable() {

			@Override
			public void run() {
				activity.hideBankList();
			}
		});
		PwdRequest pwdRequest = (PwdRequest) BeanRequestCache
				.getInstance().getBeanRequestFromCache(
						"key_pwd_request");
		if (pwdRequest != null) {
			PasswordController.getPassWordInstance()
					.setMobilePassword(activity.getActivity(),
							pwdRequest.mPayPass);
		}
		activity.refreshCode(ShowCodeActivity.FreshType.AFTER_BIND_CARD);
	}

	@Override
	public void onChangeFailed(String msg) {
		// msg is looked up through ResUtils.getString before display, not shown as given.
		GlobalUtils.toast(activity.getActivity(), ResUtils.getString(activity.getActivity(), msg));
	}

}
