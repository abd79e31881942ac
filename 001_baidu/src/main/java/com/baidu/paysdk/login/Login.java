/*
 * Implements the wallet's login callbacks on top of a token kept in shared preferences. isLogin
 * reads the encrypted value that LoginActivity saved under "bduss_cookie", decrypts it with
 * SafePay and caches it as an AccountManager user. getLoginToken and getLoginType answer from that
 * cached user, so they depend on isLogin having run first. login clears the current account and
 * opens LoginActivity, while onLoginChanaged copies the cached user into the "login" preferences
 * that getLoginData returns.
 */
package com.baidu.paysdk.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.WebView;

import com.baidu.android.pay.SafePay;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.ui.WebViewActivity;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.api.IWalletListener;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;

import java.util.Map;

public class Login implements IWalletListener {
	Context mContext;
	private AccountManager.User mUser = null;
	private SafePay mSafePay;

	public Login(Context context) {
		mContext = context;
		mSafePay = SafePay.getInstance();
	}

	@Override
	public boolean isLogin() {
		// The empty default means no login has been stored yet, and then no user is built.
		String bduss = mContext.getSharedPreferences("cookie",
				Context.MODE_PRIVATE).getString("bduss_cookie", "");
		if (!TextUtils.isEmpty(bduss)) {
			bduss = mSafePay.localDecrypt(bduss);
			mUser = AccountManager.getInstance(mContext).new User(AccountManager.LOGIN_TYPE_BDUSS, bduss);
			PayDataCache.getInstance().setIsOwnLogin(true);
		}

		return (mUser == null) ? false : true;
	}

	@Override
	public String getLoginToken() {
		// Before isLogin has found a stored token, this returns "" and getLoginType returns -1.
		return (mUser == null) ? "" : mUser.tokenValue;
	}

	@Override
	public int getLoginType() {
		return (mUser == null) ? -1 : mUser.userType;
	}

	@Override
	public Map getLoginData() {
		return mContext.getSharedPreferences("login", Context.MODE_PRIVATE)
				.getAll();
	}

	private WebView weiView;

	public WebView getWeiView() {
		return weiView;
	}

	public void setWeiView(WebView view) {
		weiView = view;
	}

	@Override
	public void login(ILoginBackListener loginlisten) {
		AccountManager.getInstance(mContext).logout();
		// The listener is an object that cannot travel in the Intent, so it is handed over through
		// a static field. LoginActivity calls it on success or cancel.
		LoginActivity.litenter = loginlisten;
		Intent intent = new Intent(mContext, LoginActivity.class);
		// NEW_TASK is needed because mContext need not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	@Override
	public void startPage(String url) {
		LogUtil.d("Demo. startPage. url = " + url);
		GlobalUtils.toast(mContext, url);
		Intent intent = new Intent(mContext, WebViewActivity.class);
		intent.putExtra("jump_url", url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	@Override
	public void handlerWalletError(int error) {
		LogUtil.logd("handlerWalletError=" + error);
		LogUtil.traces();

		// Only error 5003 logs the account out; every other code is only logged.
		switch (error) {
		case 5003:
			AccountManager.getInstance(mContext).logout();
			break;
		}
	}

	@Override
	public void onLoginChanaged(Context context, Map retData) {
		SharedPreferences.Editor editor = null;
		editor = context.getSharedPreferences("login", Context.MODE_PRIVATE)
				.edit();
		editor.putString("pass_uid", "");
		editor.putString("pass_user_name","");
		// This reads mUser, so it relies on isLogin having set the cached user.
		editor.putString("pass_bduss",mUser.tokenValue);
		editor.putString("loginType", String.valueOf(mUser.userType));
		editor.commit();
	}
}
