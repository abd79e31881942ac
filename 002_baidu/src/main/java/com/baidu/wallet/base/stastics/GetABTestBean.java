/*
 * Request bean with id 519. It posts the CUID, the fixed group "group_android", and the pass uid
 * and account token, each passed through encryptProxy, to the wallet HTTPS host plus
 * "/mobile_abtest". BaseBean.execBean handles the reply as GetABTestResponse.
 */
package com.baidu.wallet.base.stastics;

import android.content.Context;

import com.baidu.android.pay.SafePay;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GetABTestBean extends BaseBean {
	
	private Context context;

	/**
	 * Package-private, so only classes in this statistics package create it.
	 */
	GetABTestBean(Context context) {
		super(context);
		this.context= context;
	}

	@Override
	public int getBeanId() {
		return 519;
	}

	@Override
	public List generateRequestParam() {
		List list = new ArrayList();
		// The CUID comes from HeaderService's cached lookup and can be null if every source fails.
		list.add(new BasicNameValuePair("cuid", HeaderService.getInstance().getCUID(context)));
		list.add(new BasicNameValuePair("groupid", "group_android"));
		list.add(new BasicNameValuePair("pass_id", SafePay.getInstance()
				.encryptProxy(BaiduWallet.getInstance().getPassUid())));
		list.add(new BasicNameValuePair("bduss", SafePay.getInstance()
				.encryptProxy(AccountManager.getInstance(context).getTokenValue())));
		
		return list;
	}

	@Override
	public String getUrl() {
		return DebugConfig.getInstance(context).getWalletHttpsHost() + "/mobile_abtest";
	}

	@Override
	public void execBean() {
		super.execBean(GetABTestResponse.class);
	}

}
