/*
 * Shows the passport login or registration page in a WebView and picks up the session cookie once
 * the page redirects to the return address. buildUrl forms either page from the configured
 * passport host, and the title-bar button switches between them. onPageStarted watches each
 * navigation. When a URL starts with the return address, it takes the BDUSS cookie value, stores
 * it encrypted for Login.isLogin, syncs an AccountManager user, notifies the static listener and
 * finishes. Back with no WebView history reports onFail(-1, null) to that listener.
 */
package com.baidu.paysdk.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.android.pay.SafePay;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	private WebView mWebView = null;
	private Button mLoginOrReg;
	private String KEY_PASSPORT_REG = "reg";
	private String KEY_PASSPORT_LOGIN = "login";
	private int mType = 0;
	public static ILoginBackListener litenter;
	private TextView mTitle;
	private SafePay mSafePay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG + " onCreate()");

		// Restores whether the login page (0) or the register page (1) was shown before the
		// activity was recreated. Without a saved state it stays 0, the login page.
		if (savedInstanceState != null) {
			mType = savedInstanceState.getInt("type");
		}
		mSafePay = SafePay.getInstance();
		setContentView(ResUtils.layout(this, "ebpay_layout_login"));
		
		findViewById(ResUtils.id(this, "title_back")).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						// Back steps through the WebView history first; only when none is left
						// does it report a cancel and close.
						if (mWebView.canGoBack()) {
							mWebView.goBack();
						} else {
							if (litenter != null) {
								litenter.onFail(-1, null);
							}
							finish();
						}
					}
				});

		mLoginOrReg = (Button) findViewById(ResUtils.id(this,
				"btn_Login_or_reg"));
		mLoginOrReg.setText(ResUtils.string(this, "ebpay_reg"));
		mTitle = (TextView) findViewById(ResUtils.id(this, "ebpay_title_text"));
		mTitle.setText(ResUtils.string(this, "ebpay_account_login"));
		mDialogMsg = getResources().getString(
				ResUtils.string(this, "wallet_base_loading"));
		// The tag holds the type of the page on screen; onClick reads it to load the other page.
		mLoginOrReg.setTag(mType);
		mLoginOrReg.setOnClickListener(this);
		// The button stays hidden until onPageStarted sees a login or register URL.
		mLoginOrReg.setVisibility(View.GONE);
		findViewById(ResUtils.id(this, "title_bar_right_img")).setVisibility(
				View.GONE);
		mWebView = (WebView) findViewById(ResUtils.id(this, "cust_webview"));
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.setWebViewClient(new CustWebViewClient());
		mWebView.setWebChromeClient(new CustWebChromeClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// With false, only the in-memory cache is cleared and cached files on disk are kept.
		mWebView.clearCache(false);
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		mWebView.loadUrl(buildUrl(mType));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Remove a potential security hazard
			mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
		}

	}

	private String buildUrl(int type) {
		// mType is updated here so that onSaveInstanceState keeps the type of the page built last.
		mType = type;
		Uri.Builder builder;
		builder = Uri.parse(DebugConfig.getInstance(this).getWalletPassportHost()).buildUpon();
		// With host H and type 0, this gives H/login followed by tpl, adapter, u and smsLoginLink.
		// Any type other than 0 or 1 adds no path segment.
		if (type == 0) {
			builder.appendPath(KEY_PASSPORT_LOGIN);
		} else if (type == 1) {
			builder.appendPath(KEY_PASSPORT_REG);
		}
		builder.appendQueryParameter("tpl", "bp");
		builder.appendQueryParameter("adapter", "3");
		// onPageStarted compares against this same prefix to detect that login has completed.
		builder.appendQueryParameter("u", "http://www.baidu.com");
		builder.appendQueryParameter("smsLoginLink", "1"); // 点击该参数跳转短信发送登录的协议
		return builder.toString();
	}

	// These URLs are built once, on the first toggle in onClick, and reused after that.
	private String mLoginUrl;
	private String mRegUrl;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("type", mType);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The key is acted on only at ACTION_DOWN. Returning true for both down and up
			// consumes it, so the default back handling never also finishes the activity.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					if (litenter != null) {
						litenter.onFail(-1, null);
					}
					finish();
				}
			}
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			// Downloads are not handled in the WebView; they are handed to whichever app views the
			// URL.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	private class CustWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// For example, "sms:123" becomes "smsto:123" and opens a messaging app. Returning true
			// stops the WebView from loading the link itself.
			if (!TextUtils.isEmpty(url) && url.startsWith("sms:")) {
				Uri smsTo = Uri.parse("smsto:" + url.replace("sms:", ""));
				Intent mmsIntent = new Intent(Intent.ACTION_SENDTO, smsTo);
				startActivity(mmsIntent);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Uri.Builder builder_login;
			// Two builders are needed because appendPath changes the builder; sharing one would
			// give a path of host/login/reg.
			builder_login = Uri.parse(DebugConfig.getInstance(LoginActivity.this)
					.getWalletPassportHost()).buildUpon();
			Uri.Builder builder_reg;
			builder_reg = Uri.parse(DebugConfig.getInstance(LoginActivity.this)
					.getWalletPassportHost()).buildUpon();
			String url_login = builder_login.appendPath(KEY_PASSPORT_LOGIN).toString();
			String url_reg = builder_reg.appendPath(KEY_PASSPORT_REG).toString();

			// This is a prefix match, so pages with queries or deeper paths still count. The
			// button text names the other page.
			if (url.startsWith(url_login)) {
				mLoginOrReg.setVisibility(View.VISIBLE);
				mLoginOrReg.setText(ResUtils.string(LoginActivity.this,
						"ebpay_reg"));
			} else if (url.startsWith(url_reg)) {
				mLoginOrReg.setVisibility(View.VISIBLE);
				mLoginOrReg.setText(ResUtils.string(LoginActivity.this,
						"ebpay_login"));
			} else {
				mLoginOrReg.setVisibility(View.GONE);

			}
			
			if (url.startsWith("http://www.baidu.com")) {
				String bduss = "";
				String cookies = CookieManager.getInstance().getCookie(url);
				if (!TextUtils.isEmpty(cookies)) {
					// The cookie entries are split on ";" and keep a leading space. That space is
					// trimmed for the match, and the substring starts after "BDUSS=". For example,
					// " BDUSS=abc" yields "abc".
					for (String data : cookies.split(";")) {
						if (!TextUtils.isEmpty(data)) {
							if (data.trim().startsWith("BDUSS=")) {
								bduss = data
										.substring(data.indexOf("BDUSS=")
												+ "BDUSS=".length());
								SharedPreferences.Editor editor = null;
								editor = getSharedPreferences("cookie",
										MODE_PRIVATE).edit();
								// The value is encrypted with SafePay so that Login.isLogin can
								// decrypt it with localDecrypt.
								editor.putString("bduss_cookie", mSafePay.localEncrypt(bduss));
								editor.commit();
								PayDataCache.getInstance().setIsOwnLogin(true);
								setResult(RESULT_OK);
								// Both branches sync the user into AccountManager; only a
								// registered listener also receives the token through onSuccess.
								if (litenter != null) {
									AccountManager.User user = AccountManager.getInstance(
											LoginActivity.this).new User(AccountManager.LOGIN_TYPE_BDUSS,
											bduss);
									if (null != user) {
										AccountManager.getInstance(
												LoginActivity.this, user).sync(
												user);
									}
									litenter.onSuccess(0, bduss.trim());
								} else {
									AccountManager.User user = AccountManager.getInstance(
											LoginActivity.this).new User(AccountManager.LOGIN_TYPE_BDUSS,
											bduss);
									if (null != user) {
										AccountManager.getInstance(
												LoginActivity.this, user).sync(
												user);
									}
								}
								finish();
							}
						}
					}
				}
			}

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			LogUtil.d("onReceivedSslError");
			// On an SSL error the load is cancelled and the wait dialog is closed, so the page
			// never shows.
			GlobalUtils.safeDismissDialog(LoginActivity.this, DIALOG_WAIT_S0);
			handler.cancel();
		}

		public void onPageFinished(WebView view, String url) {
			LogUtil.d("onProgressChanged");
			// The fallback title is used when the page gives none; onReceivedTitle replaces it
			// with the page's own title.
			if (TextUtils.isEmpty(view.getTitle())) {
				mTitle.setText(ResUtils.string(LoginActivity.this,
						"ebpay_bd_wallet"));
			}
			GlobalUtils.safeDismissDialog(LoginActivity.this, DIALOG_WAIT_S0);
			LogUtil.d(TAG, "onPageFinished():" + url);
		}
	}

	private class CustWebChromeClient extends WebChromeClient {
		private static final int MAX_PROCESS = 60;

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {

			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (!TextUtils.isEmpty(title)) {
				mTitle.setText(title);
			}

		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

	}

	@Override
	public void onClick(View view) {
		if (view == mLoginOrReg) {
			// The tag is the Integer set in onCreate, or the value set by the last click.
			int t = (Integer) view.getTag();
			if (t == 0) {
				// The tag is flipped before loading, so the next click returns to the other page.
				view.setTag(1);
				if (TextUtils.isEmpty(mRegUrl)) {
					mRegUrl = buildUrl(1);
				}
				mWebView.loadUrl(mRegUrl);
			} else if (t == 1) {
				view.setTag(0);
				if (TextUtils.isEmpty(mLoginUrl)) {
					mLoginUrl = buildUrl(0);
				}
				mWebView.loadUrl(mLoginUrl);
			}
		}
	}
}
