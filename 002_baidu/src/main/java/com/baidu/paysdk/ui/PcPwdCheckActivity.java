/*
 * Asks the user for a PC password, checks it with the server, and then hands a password request to
 * PasswordController to set the payment password. onCreate restores a bind-card request and an
 * optional pay request from the saved state or the request cache, and closes the page if a
 * required one is missing. The next button runs CheckPcPwdBean; handleResponse or handleFailure
 * then closes the wait dialog. On success it builds a PwdRequest carrying the returned session key
 * and starts setPwd, and when that succeeds the page returns RESULT_OK.
 */
package com.baidu.paysdk.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.paysdk.beans.CheckPcPwdBean;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.CheckPcPwdResponse;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.datamodel.PwdRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.core.beans.BeanActivity;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestBase;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.NFCUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.io.Serializable;

public class PcPwdCheckActivity extends BeanActivity implements View.OnClickListener {
	private EditText pcPassInput;
	private TextView errorTipText;
	private ImageView clearButton;
	private Button nextButton;

	/**
	 * Required: without it onCreate finishes immediately.
	 */
	private BindFastRequest bindRequest;
	/**
	 * Required only when bindRequest.isRealPay() is true.
	 */
	private PayRequest payRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			bindRequest = (BindFastRequest) BeanRequestCache.getInstance().getBeanRequestFromCache(
					"key_bind_card_request");
			BeanRequestBase payObj = BeanRequestCache.getInstance()
					.getBeanRequestFromCache("key_pay_request");
			if (payObj != null && payObj instanceof PayRequest) {
				payRequest = (PayRequest) payObj;
			}
		} else {
			Serializable bindRequestObj = savedInstanceState.getSerializable("mBindRequest");
			if (bindRequestObj != null && bindRequestObj instanceof BindFastRequest) {
				bindRequest = (BindFastRequest) bindRequestObj;
			}
			Serializable payRequestObj = savedInstanceState.getSerializable("mPayRequest");
			if (payRequestObj != null && payRequestObj instanceof PayRequest) {
				payRequest = (PayRequest) payRequestObj;
			}
			Serializable dpResponseObj = savedInstanceState.getSerializable("DirectPayContentResponse");
			if (dpResponseObj != null && dpResponseObj instanceof DirectPayContentResponse) {
				((DirectPayContentResponse) dpResponseObj).storeResponse(this);
			}
		}
		if ((bindRequest == null) || (bindRequest.isRealPay() && payRequest == null)) {
			finish();
			return;
		}
		// Puts the requests back into the cache under their own ids, so the cache holds them even
		// when they came from the saved state.
		BeanRequestCache.getInstance().addBeanRequestToCache(bindRequest.getRequestId(), bindRequest);
		if (payRequest != null) {
			BeanRequestCache.getInstance().addBeanRequestToCache(payRequest.getRequestId(), payRequest);
		}
		setContentView(ResUtils.layout(this, "ebpay_layout_pc_pass"));
		initActionBar("ebpay_check_pc_pass");

		pcPassInput = (EditText) findViewById(ResUtils.id(this, "ebpay_pc_pass"));
		errorTipText = (TextView) findViewById(ResUtils.id(this, "ebpay_error_tip"));
		nextButton = (Button) findViewById(ResUtils.id(this, "ebpay_next"));
		nextButton.setOnClickListener(this);
		clearButton = (ImageView) findViewById(ResUtils.id(this, "ebpay_clear"));
		clearButton.setOnClickListener(this);

		// Starts disabled; the text watcher enables it once the input holds at least 6 characters,
		// e.g. 5 keeps it off and 6 turns it on.
		nextButton.setEnabled(false);
		clearButton.setVisibility(View.GONE);
		pcPassInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				nextButton.setEnabled(s != null && s.length() >= 6);
				// The clear icon needs both focus and text; the focus listener below applies the
				// same rule when only focus changes.
				clearButton.setVisibility(pcPassInput.isFocused() && !TextUtils.isEmpty(s) ? View.VISIBLE : View.GONE);
			}
		});

		pcPassInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				clearButton.setVisibility(hasFocus && !TextUtils.isEmpty(pcPassInput.getText()) ? View.VISIBLE
						: View.GONE);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			NFCUtil.getInstance().enableForegroundDispatch(getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			NFCUtil.getInstance().disableForegroundDispatch(getActivity());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == nextButton) {
			// The wait dialog is dismissed in handleResponse or handleFailure, whichever the bean
			// calls.
			GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S2, "");

			CheckPcPwdBean bean = (CheckPcPwdBean) PayBeanFactory.getInstance().getBean(this,
					PayBeanFactory.BEAN_ID_CHECK_PC_PASSWORD, "PcPwdCheckActivity");
			// Surrounding spaces are trimmed, so " abc123 " is sent as "abc123"; the enable check
			// above counts the untrimmed length.
			bean.setPcPwd(pcPassInput.getText().toString().trim());
			bean.setResponseCallback(this);
			bean.execBean();
		} else if (v == clearButton) {
			pcPassInput.setText("");
			errorTipText.setText("");
			// INVISIBLE rather than GONE keeps the tip's space in the layout, so clearing does not
			// shift the views.
			errorTipText.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void handleResponse(int method, Object response, String jsonStr) {
		GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S2);

		// The input is read here before the clear at the end of this method, which would otherwise
		// leave the password empty.
		PwdRequest request = new PwdRequest();
		request.mFrom = 3;
		request.mPcPass = pcPassInput.getText().toString().trim();
		request.mSessionKey = ((CheckPcPwdResponse) response).session_key;

		// Cached by its own request id so that PasswordController can find it during setPwd.
		BeanRequestCache.getInstance().addBeanRequestToCache(request.getRequestId(), request);

		PasswordController.getPassWordInstance().setPwd(this, true, new PasswordController.IPwdListener() {

			@Override
			public void onSucceed(String result) {
				// Removes the pages stacked above this one, then returns RESULT_OK to whoever
				// started it.
				clearTasksTopOf(PcPwdCheckActivity.this);
				setResult(Activity.RESULT_OK);
				finishWithoutAnim();
			}

			@Override
			public void onFail(int code, String message) {
				LogUtil.d("setPwd onFail");

				// Only these two codes reset the flow: the cached password request is dropped, the
				// field is emptied and the keyboard is reopened. Any other code is only logged.
				if (code == 100048 || code == 100045) {
					// 移除Request
					BeanRequestCache.getInstance().removeBeanRequestFromCache("key_pwd_request");
					clearTasksTopOf(PcPwdCheckActivity.this);
					pcPassInput.setText("");
					GlobalUtils.showInputMethod(PcPwdCheckActivity.this, getCurrentFocus());
				}
			}
		});

		// immediate clear
		pcPassInput.setText("");
	}

	@Override
	public void handleFailure(int method, int stausCode, String message) {
		GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S2);

		// Shows the server's message in the error tip, which stays until the clear button is
		// pressed.
		errorTipText.setText(message);
		errorTipText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("mBindRequest", bindRequest);
		// The pay request is optional, so it is written only when present; onCreate accepts its
		// absence.
		if (payRequest != null) {
			outState.putSerializable("mPayRequest", payRequest);
		}
		DirectPayContentResponse dpResponse = PayDataCache.getInstance()
				.getPayResponse();
		outState.putSerializable("DirectPayContentResponse", dpResponse);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Drops every bean created with this page's tag, including CheckPcPwdBean.
		BeanManager.getInstance().removeAllBeans("PcPwdCheckActivity");
		super.onDestroy();
	}
}
