/*
 * Sends the withdrawal application. The amount and bound card come from the WithdrawRequest cached
 * under "request_id_withdraw", and the typed password comes from the PwdRequest cached under
 * "key_pwd_request". The card number, phone and password seed go out through SafePay's
 * encryptProxy, the password itself goes through PasswordController.handlePwd with that seed, and
 * the reply is parsed as WithdrawResponse.
 */
package com.baidu.balance.beans;

import android.content.Context;

import com.baidu.android.pay.SafePay;
import com.baidu.balance.datamodel.WithdrawRequest;
import com.baidu.balance.datamodel.WithdrawResponse;
import com.baidu.paysdk.datamodel.PwdRequest;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class WithdrawBean extends BaseBean {

	public WithdrawBean(Context context) {
		super(context);
	}

	@Override
	public int getBeanId() {
		return BalanceBeanFactory.BEAN_ID_WIDTHDRAW;
	}

	@Override
	public List generateRequestParam() {

        WithdrawRequest withdrawRequest = (WithdrawRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("request_id_withdraw");

        // Returns null, so no parameters are built, whenever either cached request is missing or
        // fails its own validity check.
        if (withdrawRequest == null || !withdrawRequest.checkRequestValidity()) {
            return null;
        }

        PwdRequest pwdRequest = (PwdRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_pwd_request");

		if (pwdRequest == null || !pwdRequest.checkRequestValidity()) {
			return null;
		}

        CardData.BondCard data = withdrawRequest.mSelectedCard;

		List params = new ArrayList();

		params.add(new BasicNameValuePair("true_name", data.true_name));

		// Converts the yuan amount held in the request to fen before sending.
		params.add(new BasicNameValuePair("amount", StringUtils.yuan2Fen(withdrawRequest.mAmount)));

		params.add(new BasicNameValuePair("bank_card_num", SafePay.getInstance().encryptProxy(data.account_no)));

		params.add(new BasicNameValuePair("phone", SafePay.getInstance().encryptProxy(data.mobile)));


		// One seed serves twice: it goes into handlePwd to encode the password, and it is sent in
		// encrypted form, so both values in a request come from the same seed.
		String seed = PasswordController.getSeed();
		String encodePass = PasswordController.handlePwd(pwdRequest.mPayPass, seed);

		params.add(new BasicNameValuePair("pay_password", encodePass));

		String encodeSeed = SafePay.getInstance().encryptProxy(seed);

		params.add(new BasicNameValuePair("seed", encodeSeed));

		params.add(new BasicNameValuePair("key", SafePay.getInstance().getpwProxy()));

		return params;
	}

	@Override
	public String getUrl() {

		DebugConfig _config = DebugConfig.getInstance(mContext);
		return _config.getWalletHttpsHost() + "/_u/wireless/balance/withdraw_application";

	}

	@Override
	public void execBean() {
		execBean(WithdrawResponse.class);
	}
	@Override
	public String getEncode() {
		return "gbk";

	}

}
