/*
 * Shows an agreement screen with a checkbox and a next button, then gets the user's payment
 * password and sends an open request through OpenScanCodeBean. The intent extra "openScanCodeKey"
 * picks the path. For 65232 or 65231, user info is fetched first, and its decrypted reply is
 * stored before the password steps begin. Any other value goes straight to the password check.
 * Both paths end in requestScanCode. An OpenScanCodeResponse then starts ShowCodeActivity and
 * finishes this screen. handleResponse and handleFailure serve both beans and dismiss the wait
 * dialog that each request shows.
 */
package com.baidu.scancode.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.UserInfoBean;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.PwdRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.ui.WebViewActivity;
import com.baidu.scancode.ScanCodeUrls;
import com.baidu.scancode.beans.OpenScanCodeBean;
import com.baidu.scancode.beans.ScanCodeBeanFactory;
import com.baidu.scancode.datamodel.OpenScanCodeResponse;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

public class OpenScanCodeActivity extends PluginBeanActivity implements View.OnClickListener {

	private static final String TAG = OpenScanCodeActivity.class.getSimpleName();

	private int requestType;

	private TextView protocolTextView;
	private CheckBox protocolCheckBox;
	private Button nextButton;

	private UserInfoBean userInfoBean;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtils.layout(mAct,"wallet_scancode_open_view"));
		initViews();
		setupProtocolText();
		initActionBar("pay_code_tips");
		// This value is read only when next is clicked. A missing extra gives 65233, which takes
		// the password-check path in onNextClicked.
		requestType = mAct.getIntent().getIntExtra("openScanCodeKey", 65233);
	}

	private void initViews() {
		protocolTextView = (TextView) findViewById(ResUtils.id(mAct,"ebpay_protocol_text"));
		protocolCheckBox = (CheckBox) findViewById(ResUtils.id(mAct,"ebpay_protocol"));
		nextButton = (Button) findViewById(ResUtils.id(mAct,"next_btn"));
	}

	private void setupProtocolText() {
		String text = ResUtils.getString(getActivity(), "scan_code_protocol");
		SpannableString spanText = new SpannableString(text);
		// Colors characters 0 and 1 of the protocol string gray.
		spanText.setSpan(
				new ForegroundColorSpan(ResUtils.getColor(getActivity(), "bd_wallet_text_gray_color")), 0, 2,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Makes the last 12 characters a link. For a 30-character string the span covers indices
		// 18 to 29. Tapping it opens WebViewActivity with the rules URL.
		spanText.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(final TextPaint ds) {
				ds.setColor(ResUtils.getColor(getActivity(), "ebpay_text_link_nomal"));
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {
				Intent webviewAct = new Intent(mAct, WebViewActivity.class);
				webviewAct.putExtra("webview_title", "scan_code_user_rule");
				webviewAct.putExtra("jump_url", ScanCodeUrls.getRulesUrl(mAct));
				startActivity(webviewAct);
			}
		}, spanText.length() - 12, spanText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		if (protocolTextView != null) {
			protocolTextView.setEnabled(true);
			// LinkMovementMethod is what lets the ClickableSpan receive taps.
			protocolTextView.setMovementMethod(LinkMovementMethod.getInstance());
			protocolTextView.setText(spanText);
		}

		nextButton.setOnClickListener(this);
		nextButton.setEnabled(true);

		// Checked by default so next starts enabled. Unchecking disables next, and rechecking
		// enables it again.
		protocolCheckBox.setChecked(true);
		protocolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					nextButton.setEnabled(true);
				} else {
					nextButton.setEnabled(false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == nextButton) {
			onNextClicked();
		}
	}

	@Override
	public void handleResponse(int requestType, Object object, String message) {
		// Both requestScanCode and requestUserInfo show DIALOG_WAIT_S0, so it is dismissed for
		// every response.
		GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
		if (requestType == PayBeanFactory.BEAN_ID_USER_INFO) {
			GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S1);
			// The user and easypay parts are decrypted before storeResponse runs. The password
			// flow starts only after the reply is stored.
			DirectPayContentResponse response = (DirectPayContentResponse) object;
			response.user.decrypt();
			response.pay.easypay.decrypt();
			response.storeResponse(mAct);
			verifyMobilePassword();
		} else if (object instanceof OpenScanCodeResponse) {
			openShowCodeActivity();
			finish();
		}
	}

	@Override
	public void handleFailure(int requestType, int errorNo, String message) {
		// The wait dialog is closed before the base class handles the failure, then the message is
		// shown as a toast.
		GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
		super.handleFailure(requestType, errorNo, message);
		GlobalUtils.toast(mAct, message);
	}

	private void onNextClicked() {
		// Only these two values fetch user info first; every other value, including the default,
		// checks the password directly.
		if (65232 == requestType
				|| 65231 == requestType) {
			requestUserInfo();
		} else {
			checkPassword();
		}
	}

	/**
	 * On success it reads the PwdRequest cached under "key_pwd_request". Its mPayPass is both
	 * saved as the mobile password and sent in requestScanCode. Nothing happens if the cache entry
	 * is absent or the change fails.
	 */
	private void setPayPassword() {
		PasswordController.getPassWordInstance().setPasswdByUser(mAct,
				new BaiduPay.IBindCardCallback() {

					@Override
					public void onChangeSucceed() {
						PwdRequest pwdRequest = (PwdRequest) BeanRequestCache
								.getInstance().getBeanRequestFromCache(
										"key_pwd_request");
						if (pwdRequest != null) {
							PasswordController.getPassWordInstance()
									.setMobilePassword(getActivity(),
											pwdRequest.mPayPass);
							requestScanCode(pwdRequest.mPayPass);
						}
					}

					@Override
					public void onChangeFailed(String message) {
					}
				});
	}

	private void checkPassword() {
		// Checks the existing password for the "from_b_sao_c_type" source. A correct password is
		// saved and passed straight to requestScanCode. A failed check leaves the screen as it is.
		PasswordController.getPassWordInstance().checkPwd(mAct, "from_b_sao_c_type",
				new PasswordController.IPwdListener() {
					@Override
					public void onSucceed(String pass) {
						PasswordController.getPassWordInstance()
								.setMobilePassword(getActivity(), pass);
						requestScanCode(pass);
					}

					@Override
					public void onFail(int errorCode, String errorMsg) {
					}
				});
	}

	private void requestScanCode(String mobilePass) {
		// Each callback dismisses this dialog. The bean is tagged with TAG and reports back to
		// this activity.
		GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S0, "");
		OpenScanCodeBean openScanCodeBean = (OpenScanCodeBean) ScanCodeBeanFactory.getInstance()
				.getBean(mAct, ScanCodeBeanFactory.OPEN_SCAN_CODE, TAG);
		openScanCodeBean.setMobilePwd(mobilePass);
		openScanCodeBean.setResponseCallback(this);
		openScanCodeBean.execBean();
	}

	private void openShowCodeActivity() {
		Intent showCodeIntent = new Intent(mAct, ShowCodeActivity.class);
		// The plugin load flag is 0 when scan code runs as a plugin and 2 otherwise.
		// scancodefromkey is always set to true.
		showCodeIntent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
				BeanConstants.isScanCodePlugin ? 0 : 2);
		showCodeIntent.putExtra("scancodefromkey", true);
		startActivity(showCodeIntent);
	}

    private void verifyMobilePassword() {
        // If a mobile password is already known it is checked first. Otherwise the user goes
        // directly to setting one.
        if (PayDataCache.getInstance().hasMobilePwd()) {
            verifyPassword();
        } else {
            setPayPassword();
        }
    }

    private void verifyPassword() {
        // A correct password is saved and setPayPassword still runs, so both branches of
        // verifyMobilePassword end in the set-password flow.
        PasswordController.getPassWordInstance().checkPwd(mAct,
                new PasswordController.IPwdListener() {
                    @Override
                    public void onSucceed(String pass) {
                        PasswordController.getPassWordInstance().setMobilePassword(getActivity(), pass);
                        setPayPassword();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                    }
                });
    }

	private void requestUserInfo() {
		GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S0, "");
		// The bean is created on the first request and reused on later clicks, with the callback
		// set again before each run.
		if (userInfoBean == null) {
			userInfoBean = (UserInfoBean) PayBeanFactory.getInstance().getBean(mAct,
					PayBeanFactory.BEAN_ID_USER_INFO, TAG);
		}
		userInfoBean.setResponseCallback(this);
		userInfoBean.execBean();
	}
}
