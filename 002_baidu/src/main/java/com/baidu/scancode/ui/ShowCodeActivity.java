/*
 * Shows a payment code as a barcode and a QR code, keeps it fresh and polls the server for its
 * outcome. refreshCode requests codes on a 60 s timer, on a manual tap, on a change of pay method
 * or after binding a card, and each valid reply passes through applyResponse, which sets payCode,
 * the images and the pay-method list. While resumed, queryPayResult sends payCode every 5 s, and
 * handleResponse then shows the result, starts password payment, prompts for another card or
 * reports an error once per code. Both timers share one Handler, start in onResume and are
 * cancelled in onPause.
 */
package com.baidu.scancode.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.UserInfoBean;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.ui.PayResultActivity;
import com.baidu.paysdk.ui.WebViewActivity;
import com.baidu.scancode.ScanCodeUrls;
import com.baidu.scancode.beans.ScanCodeBeanFactory;
import com.baidu.scancode.beans.CreateScanCodeBean;
import com.baidu.scancode.datamodel.CreateScanCodeResponse;
import com.baidu.scancode.datamodel.QueryPayResultResponse;
import com.baidu.scancode.datamodel.ScanCodeBankInfo;
import com.baidu.scancode.datamodel.ScanCodePayStyleInfo;
import com.baidu.scancode.datamodel.ScanCodeTransInfo;
import com.baidu.scancode.datamodel.BankInfoAdapter;
import com.baidu.scancode.beans.QueryPayResultBean;
import com.baidu.scancode.ui.widget.ShapeProgressBar;
import com.baidu.scancode.zxing.CodeEncoder;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.widget.BdActionBar;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.eventbus.EventBus;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.DisplayUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.PassUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the response callback for every bean it starts, so handleResponse and handleFailure must
 * tell the replies apart by statuCode.
 */
public class ShowCodeActivity extends PluginBeanActivity implements
		View.OnClickListener {

	private static final String logTag = ShowCodeActivity.class
			.getSimpleName();
	private ImageView scanCodeImageView;
	private ImageView qrCodeImageView;
	private ImageView showCodeView;
	private TextView bankInfoText;
	private ImageView arrowView;
	private ListView bankListView;
	private RelativeLayout bankListLayout;

	private View footerView;
	private BankInfoAdapter bankAdapter;

	private ScanCodeBankInfo selectedBank;
	private CreateScanCodeResponse createResponse;

	private CreateScanCodeBean createCodeBean;
	private QueryPayResultBean queryPayResultBean;

	private boolean fromScanKey;
	private String payCode;
	private ShapeProgressBar progressBar;
	/**
	 * Package-private so BindCardCallback can post UI work on it. Both periodic tasks are posted
	 * here, which lets onPause and the timer-reset code cancel them with removeCallbacks.
	 */
	Handler handler = new Handler();

	/**
	 * With a 60 s refresh and a 5 s poll, one code is queried about 12 times before it is
	 * replaced.
	 */
	private long refreshIntervalMs = 60 * 1000l;
	private long pollIntervalMs = 5 * 1000l;

	private UserInfoBean userInfoBean;

	/**
	 * Reschedules itself after each run, so a single post starts an endless 5 s loop. Only
	 * removeCallbacks ends it, which happens in onPause and when a finished payment is seen.
	 */
	private Runnable queryPayResultTask = new Runnable() {

		@Override
		public void run() {
			queryPayResult();
			handler.postDelayed(this, pollIntervalMs);
		}
	};

	/**
	 * Uses the same self-rescheduling pattern on the 60 s interval. refreshCode skips the network
	 * call until a pay method has been selected.
	 */
	private Runnable autoRefreshTask = new Runnable() {

		@Override
		public void run() {
			refreshCode(FreshType.AUTO_REFRESH);
			handler.postDelayed(this, refreshIntervalMs);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// create_code may carry an already-fetched reply, which only FIRST_REFRESH uses.
		// scancodefromkey makes the screen fetch a new first code instead.
		Intent intent = mAct.getIntent();
		createResponse = (CreateScanCodeResponse) intent
				.getSerializableExtra("create_code");
		fromScanKey = intent.getBooleanExtra("scancodefromkey", false);
		setContentView(ResUtils.layout(mAct, "wallet_scancode_show_code"));
		// initViews must run before bindListeners and initData, which both dereference the views
		// it looks up.
		initViews();
		bindListeners();
		initData();
	}

	private void initData() {
		// The adapter starts empty and is attached to the list only in applyResponse, once a code
		// reply has supplied the pay methods.
		bankAdapter = new BankInfoAdapter(mAct, null);
		// With scancodefromkey true, the intent's reply is ignored and a wait dialog and a
		// CREATE_FIRST_SCAN_CODE request follow. Otherwise the intent's reply is shown, if valid,
		// without any request.
		refreshCode(fromScanKey ? FreshType.AFTER_BIND_CARD
				: FreshType.FIRST_REFRESH);
	}

	private void initViews() {
		initActionBar("pay_code_tips");
		scanCodeImageView = (ImageView) findViewById(ResUtils
				.id(mAct, "scan_code_image"));
		qrCodeImageView = (ImageView) findViewById(ResUtils.id(mAct,
				"qr_code_image"));
		showCodeView = (ImageView) findViewById(ResUtils.id(mAct, "show_code"));
		bankListView = (ListView) findViewById(ResUtils.id(mAct,
				"bd_wallet_bank_info_listview"));
		arrowView = (ImageView) findViewById(ResUtils.id(mAct,
				"bd_wallet_bank_card_triggle"));
		progressBar = (ShapeProgressBar) findViewById(ResUtils.id(mAct,
				"refresh_progress"));
		bankInfoText = (TextView) findViewById(ResUtils
				.id(mAct, "bd_bank_info"));
		bankListLayout = (RelativeLayout) findViewById(ResUtils.id(mAct,
				"listview_layout"));
		maskView = findViewById(ResUtils
				.id(mAct, "mask_view"));
		// The footer is built once and reused. updateFooter later adds or removes this same
		// instance depending on more_card.
		footerView = createAddBankFooter();
		progressBar.setRoundWidth(DisplayUtils.dip2px(mAct, 2.0f));
		progressBar.startPrograssBar();
	}

	private void bindListeners() {
		scanCodeImageView.setOnClickListener(this);
		qrCodeImageView.setOnClickListener(this);
		showCodeView.setOnClickListener(this);
		arrowView.setOnClickListener(this);
		footerView.setOnClickListener(this);
		// The count check keeps the footer from being added twice.
		if (bankListView.getFooterViewsCount() <= 0) {
			bankListView.addFooterView(footerView);
		}
		bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				ScanCodeBankInfo bankInfo = bankAdapter.getBankInfo(position);
				// Entries whose enabled flag is not "1" are ignored, so a disabled method can be
				// listed but never chosen.
				if (bankInfo != null && "1".equalsIgnoreCase(bankInfo.enabled)) {
					selectedBank = bankInfo;

					showSelectedBank(selectedBank);
					// The timer is cancelled and re-posted so the next automatic refresh comes a
					// full 60 s after this one, instead of on the old schedule.
					handler.removeCallbacks(autoRefreshTask);
					refreshCode(FreshType.AUTO_REFRESH);
					handler.postDelayed(autoRefreshTask, refreshIntervalMs);
					arrowView.setImageResource(ResUtils.drawable(mAct,
							"scancode_wallet_base_arrow"));
					bankListLayout.setVisibility(View.GONE);
				}
			}
		});
		progressBar.setOnClickListener(this);
		progressBar
				.setProgressRefreshListener(new ShapeProgressBar.ProgressRefreshListener() {

					@Override
					public void onProgressRefresh() {
						// Unlike the tap handler, this path leaves the 60 s timer untouched.
						refreshCode(FreshType.AUTO_REFRESH);
					}
				});
		maskView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch on the mask, so touching it closes the list
				// and the touch goes no further.
				hideBankList();
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Tapping either small code toggles the enlarged view in showCodeView. Each time it opens,
		// the bitmap is rebuilt from the current payCode, so it matches the latest refresh.
		if (v == scanCodeImageView) {
			if (showCodeView.getVisibility() == View.VISIBLE) {
				showCodeView.setVisibility(View.GONE);
			} else {
				showCodeView.setVisibility(View.VISIBLE);
				Bitmap codeBitmap = CodeEncoder.getInstance().createBarcode(
						mAct.getActivity(),
						payCode,
						(int) ResUtils.getDimension(mAct,
								"bd_wallet_scancode_qr_one_show_width"),
						(int) ResUtils.getDimension(mAct,
								"bd_wallet_scancode_br_one_show_heigh"), true);
				// Turns the enlarged barcode on its side.
				codeBitmap = CodeEncoder.getInstance().rotate(codeBitmap, 90);
				showCodeView.setImageBitmap(codeBitmap);
			}
			hideBankList();
		} else if (v == qrCodeImageView) {
			if (showCodeView.getVisibility() == View.VISIBLE) {
				showCodeView.setVisibility(View.GONE);
			} else {
				showCodeView.setVisibility(View.VISIBLE);
				Bitmap codeBitmap = CodeEncoder.getInstance().createQrCode(
						payCode,
						(int) ResUtils.getDimension(mAct,
								"bd_wallet_scancode_br_one_show_width"),
						(int) ResUtils.getDimension(mAct,
								"bd_wallet_scancode_br_one_show_width"), "4");
				showCodeView.setImageBitmap(codeBitmap);
			}
			hideBankList();
		} else if (v == arrowView) {
			toggleBankList();
		} else if (v == showCodeView) {
			// Tapping the enlarged code only closes it.
			if (showCodeView.getVisibility() == View.VISIBLE) {
				showCodeView.setVisibility(View.GONE);
			}
		} else if (v == footerView) {
			requestUserInfo();
		} else if (v == progressBar) {
			// This is a manual refresh. The timer is cancelled and re-posted so an automatic
			// refresh does not fire right after it.
			handler.removeCallbacks(autoRefreshTask);
			refreshCode(FreshType.MANPOWER_REFRESH);
			handler.postDelayed(autoRefreshTask, refreshIntervalMs);
		}
	}

	/**
	 * Assigned in initViews and used only for the touch-to-close behaviour.
	 */
	private View maskView;

	/**
	 * Package-private so BindCardCallback can close the list. It always resets the arrow to the
	 * down image, even when the list was already hidden.
	 */
	final void hideBankList() {
		if (bankListLayout.getVisibility() == View.VISIBLE)
			bankListLayout.setVisibility(View.GONE);
		arrowView.setImageResource(ResUtils.drawable(mAct,
				"scancode_wallet_base_arrow"));
	}

	/**
	 * The arrow image is chosen after the visibility flip, so it matches the new state: up when
	 * shown, down when hidden.
	 */
	private void toggleBankList() {
		bankListLayout
				.setVisibility(bankListLayout.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
		int arrowDrawableId = bankListLayout.getVisibility() == View.VISIBLE ? ResUtils
				.drawable(mAct, "scancode_wallet_base_uparrow") : ResUtils
				.drawable(mAct, "scancode_wallet_base_arrow");
		arrowView.setImageResource(arrowDrawableId);
	}


	/**
	 * Opened from the change-card prompt so the user can pick another pay method.
	 */
	private void showBankList() {
		bankListLayout.setVisibility(View.VISIBLE);
		arrowView.setImageResource(ResUtils.drawable(mAct,
				"scancode_wallet_base_uparrow"));
	}

	@Override
	public void onStart() {
		super.onStart();
		WindowManager.LayoutParams layoutParams = mAct
				.getWindow().getAttributes();
		// 1.0f is the maximum brightness. Together with FLAG_KEEP_SCREEN_ON it keeps the screen
		// bright and on while visible, and onStop undoes both.
		layoutParams.screenBrightness = 1.0f;
		mAct.getActivity()
				.getWindow().setAttributes(layoutParams);
		LogUtil.d("scancode_dev", "checkPwdActivity");
		mAct.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStop() {
		super.onStop();
		WindowManager.LayoutParams layoutParams = mAct.getActivity().getWindow().getAttributes();
		// -1.0f makes the window fall back to the user's preferred brightness.
		layoutParams.screenBrightness = -1.0f;

		mAct.getActivity()
				.getWindow().setAttributes(layoutParams);
		mAct.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The auto-refresh runs at once on every resume, so returning to the screen fetches a new
		// code once a method is selected. The first poll waits 5 s. Removing each task before
		// posting prevents a second copy of either loop.
		handler.removeCallbacks(autoRefreshTask);
		handler.postDelayed(autoRefreshTask, 0);

		handler.removeCallbacks(queryPayResultTask);
		handler.postDelayed(queryPayResultTask, pollIntervalMs);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping both loops means no refreshes or polls run while the screen is not in the
		// foreground.
		handler.removeCallbacks(autoRefreshTask);
		handler.removeCallbacks(queryPayResultTask);
	}

	private void queryPayResult() {
		// Before the first code arrives there is nothing to query. The loop keeps running and
		// retries at the next tick.
		if (TextUtils.isEmpty(payCode)) {
			return;
		}
		// The bean is created once and reused for every poll. payCode is set before each call
		// because it changes after every refresh.
		if (queryPayResultBean == null) {
			queryPayResultBean = (QueryPayResultBean) ScanCodeBeanFactory.getInstance().getBean(mAct,
					ScanCodeBeanFactory.QUERY_SCAN_CODE_RESULT, logTag);
		}
		queryPayResultBean.setPayCode(payCode);
		queryPayResultBean.setResponseCallback(this);
		queryPayResultBean.execBean();
	}

	/**
	 * FIRST_REFRESH uses the intent's reply and AFTER_BIND_CARD requests a first code.
	 * AUTO_REFRESH and MANPOWER_REFRESH replace the code for the selected method, and the latter
	 * adds a confirmation toast.
	 */
	enum FreshType {
		FIRST_REFRESH, AUTO_REFRESH, MANPOWER_REFRESH, AFTER_BIND_CARD
	}

	/**
	 * Package-private so BindCardCallback can trigger it. Replies arrive later in handleResponse.
	 * Only FIRST_REFRESH applies data directly, and it does nothing when the intent carried no
	 * valid reply.
	 */
	void refreshCode(FreshType freshType) {
		if (createCodeBean == null) {
			createCodeBean = (CreateScanCodeBean) ScanCodeBeanFactory.getInstance().getBean(mAct,
					ScanCodeBeanFactory.CREATE_SCAN_CODE, logTag);
		}

		if (freshType == FreshType.FIRST_REFRESH) {
			if (createResponse != null && createResponse.checkResponseValidity()) {
				applyResponse(createResponse);
			}
		} else if (freshType == FreshType.AFTER_BIND_CARD) {
			// The wait dialog is dismissed in handleResponse or handleFailure, which both dismiss
			// it on every reply.
			GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S0, "");
			// No method, card or previous code is sent. The reply supplies the methods, and
			// pickDefaultBank chooses one from it.
			createCodeBean.setParams("0", null, null, ScanCodeBeanFactory.CREATE_FIRST_SCAN_CODE);
			createCodeBean.setResponseCallback(this);
			createCodeBean.execBean();
		} else {
			// Periodic and manual refreshes need a chosen method. Before one exists, for example
			// when no valid first reply arrived, they are skipped.
			if (selectedBank == null) return;
			if (freshType == FreshType.AUTO_REFRESH) {
				// Both variants send the same fields. Only the last argument differs, and it
				// matches the statuCode branches in handleResponse.
				createCodeBean.setParams(selectedBank.pay_type,
						selectedBank.card_no, payCode, ScanCodeBeanFactory.CREATE_SCAN_CODE);
			} else {
				createCodeBean.setParams(selectedBank.pay_type,
						selectedBank.card_no, payCode, ScanCodeBeanFactory.MANPOWER_CREATE_SCAN_CODE);
			}

			createCodeBean.setResponseCallback(this);
			createCodeBean.execBean();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the enlarged code, then the bank list. Only when neither is open does
		// it return false and leave the key unconsumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showCodeView.getVisibility() == View.VISIBLE) {
				showCodeView.setVisibility(View.GONE);
				return true;
			}
			if (bankListLayout.getVisibility() == View.VISIBLE) {
				hideBankList();
				return true;
			}
		}
		return false;
	}

	/**
	 * payCode is set here, before the next poll reads it, and the adapter is re-attached with the
	 * new list each time. Example: a reply with a balance, three cards and more_card "1" yields a
	 * four-row list with the add-card footer.
	 */
	private void applyResponse(CreateScanCodeResponse response) {
		selectedBank = pickDefaultBank(response.pay);
		showSelectedBank(selectedBank);
		payCode = response.pay_code;
		renderCodes(response.pay_code);
		progressBar.startPrograssBar();
		bankAdapter.setBankInfos(buildBankList(response.pay));
		bankListView.setAdapter(bankAdapter);
		updateFooter(response.more_card);
	}
	// pay codes for which an error or a change-card prompt was already shown
	private String lastErrorPayCode;
	private String lastBankChangePayCode;
	@Override
	public void handleResponse(int statuCode, Object response, String msg) {
		// Every reply dismisses the wait dialog, including replies that never showed one.
		GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
		// The three create-code branches differ only in that the manual one also shows a toast. An
		// invalid reply leaves the old code on screen.
		if (statuCode == ScanCodeBeanFactory.CREATE_SCAN_CODE
				&& response instanceof CreateScanCodeResponse) {
			CreateScanCodeResponse scanCodeResponse = (CreateScanCodeResponse) response;
			if (scanCodeResponse != null
					&& scanCodeResponse.checkResponseValidity()) {
				applyResponse(scanCodeResponse);
			} else {
				GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "ebpay_no_network"));
			}

		} else if (statuCode == ScanCodeBeanFactory.MANPOWER_CREATE_SCAN_CODE
				&& response instanceof CreateScanCodeResponse) {
			CreateScanCodeResponse scanCodeResponse = (CreateScanCodeResponse) response;
			if (scanCodeResponse != null
					&& scanCodeResponse.checkResponseValidity()) {
				applyResponse(scanCodeResponse);
				GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(),"scan_code_fresh_tips"));
			} else {
				GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "ebpay_no_network"));
			}
		} else if (statuCode == ScanCodeBeanFactory.CREATE_FIRST_SCAN_CODE
				&& response instanceof CreateScanCodeResponse) {
			CreateScanCodeResponse scanCodeResponse = (CreateScanCodeResponse) response;
			if (scanCodeResponse != null && scanCodeResponse.checkResponseValidity()) {
				applyResponse(scanCodeResponse);
			} else {
				GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "ebpay_no_network"));
			}
		} else if (statuCode == ScanCodeBeanFactory.QUERY_SCAN_CODE_RESULT
				&& response instanceof QueryPayResultResponse) {
			if (response == null) {
				GlobalUtils.toast(getActivity(), ResUtils.getString(getActivity(), "fp_get_data_fail"));
				return;
			}
			QueryPayResultResponse resultResponse = (QueryPayResultResponse) response;
			// On status 65215, polling stops before the result screen opens, so the finished
			// payment is not handled again on the next tick.
			if (resultResponse.trans_status == 65215 && handler != null) {
				handler.removeCallbacks(queryPayResultTask);
				showPayResult(resultResponse);
			} else if (resultResponse.trans_status == 65222) {
				// On status 65222 the password-payment screen is started with the transaction info
				// from the reply.
				startPwdPay(resultResponse.trans_info);
			} else if(resultResponse.trans_status == 20220) {
				// Status 20220 shows the change-card prompt once per payCode. A new code from a
				// refresh allows it again. The message falls back to a default text.
				if (!TextUtils.equals(lastBankChangePayCode, payCode)) {
					lastBankChangePayCode = payCode;
					mDialogMsg = TextUtils.isEmpty(resultResponse.trans_err_msg) ? ResUtils.getString(getActivity(), "scan_code_change_bank_card") : resultResponse.trans_err_msg;
					GlobalUtils.safeShowDialog(mAct, DIALOG_PROMPT, "");
				}
			}
			else if (resultResponse.trans_status != 0) {
				// Any other non-zero status is toasted once per payCode, and status 0 passes
				// silently while polling continues. Example: code A returns an error status twice
				// and is toasted once. After a refresh to code B, a new error is toasted again.
				if(TextUtils.equals(lastErrorPayCode, payCode)) {
					return;
				}
				lastErrorPayCode = payCode;
				String errorTip = TextUtils.isEmpty(resultResponse.trans_err_msg) ? ResUtils.getString(getActivity(), "fp_get_data_fail") : resultResponse.trans_err_msg;
				GlobalUtils.toast(mAct, errorTip);
			}

		} else if (statuCode == PayBeanFactory.BEAN_ID_USER_INFO) {
			// This is the second step of the add-card flow started by the footer. The user data is
			// decrypted and stored before checkPwdBeforeBind checks PayDataCache for a cached
			// mobile password.
			DirectPayContentResponse mResponse = (DirectPayContentResponse) response;
			mResponse.user.decrypt();
			mResponse.pay.easypay.decrypt();
			mResponse.storeResponse(mAct);
			checkPwdBeforeBind();
		}
	}

	private void updateFooter(String moreCard) {
		// more_card "1" shows the add-card footer, and any other value, including null, removes
		// it. The count checks avoid adding it twice or removing it when absent.
		if("1".equalsIgnoreCase(moreCard)) {
			if (bankListView.getFooterViewsCount() < 1) {
				bankListView.addFooterView(footerView);
			}
		} else {
			if (bankListView.getFooterViewsCount() >0) {
				bankListView.removeFooterView(footerView);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// Only DIALOG_PROMPT is customised. It shows mDialogMsg, set just before in
		// handleResponse, cannot be dismissed by touching outside, and its single button opens the
		// bank list.
		switch (id) {
			case DIALOG_PROMPT:
				final PromptDialog errorFoundCouponDialog = (PromptDialog) dialog;
				errorFoundCouponDialog.setCanceledOnTouchOutside(false);
				errorFoundCouponDialog.setMessage(mDialogMsg);
				errorFoundCouponDialog.setPositiveBtn(
						ResUtils.string(mAct, "ebpay_confirm"),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								GlobalUtils.safeDismissDialog(mAct, DIALOG_PROMPT);
								showBankList();
							}
						});
				errorFoundCouponDialog.hideNegativeButton();
				break;

			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}

	private void renderCodes(String payCode) {
		// Without a code the previous images stay as they were.
		if (TextUtils.isEmpty(payCode)) {
			return;
		}
		qrCodeImageView.setImageBitmap(CodeEncoder.getInstance().createQrCode(
				payCode,
				(int) ResUtils.getDimension(mAct,
						"bd_wallet_scancode_br_width"),
				(int) ResUtils.getDimension(mAct,
						"bd_wallet_scancode_br_width"), "0"));
		scanCodeImageView.setImageBitmap(CodeEncoder.getInstance().createBarcode(getApplicationContext(),
				payCode,
				(int) ResUtils.getDimension(mAct,
						"bd_wallet_scancode_qr_width"),
				(int) ResUtils.getDimension(mAct,
						"bd_wallet_scancode_qr_height"), true));
	}

	@Override
	public void handleFailure(int statuCode, int errorCode, String errorMsg) {
		// As in handleResponse, every failure dismisses the wait dialog first.
		GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
		// Query failures share lastErrorPayCode with error statuses, so a failing poll is reported
		// once per code rather than every 5 s.
		if (statuCode == ScanCodeBeanFactory.QUERY_SCAN_CODE_RESULT) {
			if(!TextUtils.equals(lastErrorPayCode, payCode)) {
				lastErrorPayCode = payCode;
				super.handleFailure(statuCode, errorCode, errorMsg);
				if (!isSilentError(errorCode)) {
					GlobalUtils.toast(mAct, errorMsg);
				}
			}
		} else {
			// 65237 and 100015 are dropped with no message and also skip the pass handling at the
			// end.
			if (errorCode == 65237
					|| errorCode == 100015) {
				return;
			} else if (errorCode == 100018) {
				//清除缓存的密码
				PasswordController.getPassWordInstance().removeMobilePassWord();
				// errorMsg falls back to a default text before the toast, and the screen then
				// closes.
				if(TextUtils.isEmpty(errorMsg)) {
					errorMsg = ResUtils.getString(getActivity(), "fp_get_data_fail");
				}
				GlobalUtils.toast(getActivity(), errorMsg);
				finish();
				return;
			}
			super.handleFailure(statuCode, errorCode, errorMsg);
			if (!isSilentError(errorCode)) {
				GlobalUtils.toast(mAct, errorMsg);
			}
		}

		// Runs after either branch, even for a repeated query failure whose toast was skipped.
		// 100036 maps to pass type 2 and 100035 to 1. If normalizing succeeds, user info is
		// fetched again to resume the add-card flow. Otherwise the screen closes.
		if (errorCode == 100035 || errorCode == 100036) {
			int passType = errorCode == 100036 ? 2
					: 1;
			PassUtil.passNormalized(getActivity(), errorMsg,
					passType, new PassUtil.PassNormalize() {
						@Override
						public boolean onNormalize(Context context,
								int resultCode, Map data) {
							boolean normal = super.onNormalize(context, resultCode,
									data);
							if (normal) {
								requestUserInfo();
							} else {
								finish();
							}
							return false;
						}
					});
		}
	}

	/**
	 * Codes 5003, -2, -3, -4 and -8 get no toast from this class, though super.handleFailure still
	 * runs for them.
	 */
	private boolean isSilentError(int errorCode) {
		if (errorCode == 5003) {
			return true;
		} else if (errorCode == -2) {
			return true;
		} else if (errorCode == -3) {
			return true;
		} else if (errorCode == -4) {
			return true;
		} else if (errorCode == -8) {
			return true;
		}
		return false;
	}

	/**
	 * A null selection leaves the previous label on screen.
	 */
	private void showSelectedBank(ScanCodeBankInfo selectedBank) {
		if (selectedBank == null) {
			return;
		}
		bankInfoText.setText(ResUtils.getString(mAct, "scan_code_pay_type")
				+ "  " + selectedBank.display_name);
	}

	/**
	 * Example: with cards [selected "1" and enabled "0", selected "1" and enabled "1"], the second
	 * card is returned. With no such card, the balance entry is returned whatever its flags, or
	 * null when there is no balance.
	 */
	private ScanCodeBankInfo pickDefaultBank(
			ScanCodePayStyleInfo scanCodePayStyleInfo) {
		if (scanCodePayStyleInfo == null)
			return null;
		ScanCodeBankInfo[] bankInfos = scanCodePayStyleInfo.easypay;
		if (bankInfos != null) {
			for (ScanCodeBankInfo bankInfo : bankInfos) {
				if (bankInfo == null) {
					continue;
				}
				if ("1".equalsIgnoreCase(bankInfo.selected)
						&& "1".equalsIgnoreCase(bankInfo.enabled)) {
					return bankInfo;
				}
			}
		}
		return balanceToBank(scanCodePayStyleInfo.balance);
	}

	/**
	 * Reuses the bank-row layout with a link-coloured add-card label. It is inflated without a
	 * parent so it can be added as a ListView footer.
	 */
	private View createAddBankFooter() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(
				ResUtils.layout(mAct, "wallet_scancode_bankinfo_item"), null, false);
		TextView textView = (TextView) view.findViewById(ResUtils.id(mAct,
				"bd_wallet_bank_info"));
		textView.setText(ResUtils.getString(mAct, "scan_code_add_bank_card"));
		textView.setTextColor(ResUtils.getColor(mAct, "ebpay_text_link_nomal"));
		return view;
	}

	/**
	 * If a mobile password is cached, it is checked again before binding. Otherwise binding starts
	 * at once.
	 */
	private void checkPwdBeforeBind() {
		if (PayDataCache.getInstance().hasMobilePwd()) {
			checkPwd2();
		} else {
			bindCard();
		}
	}

	private void checkPwd2() {
		// On success the checked password is stored through PasswordController before binding
		// starts.
		PasswordController.getPassWordInstance().checkPwd(mAct, new PasswordController.IPwdListener() {

			@Override
			public void onSucceed(String mobilePwd2) {

				PasswordController.getPassWordInstance()
						.setMobilePassword(getActivity(), mobilePwd2);
				bindCard();
			}

			@Override
			public void onFail(int errorCode, String errorMsg) {

			}

		});
	}

	private void bindCard() {
		// BindCardCallback holds this activity and reports back through hideBankList and
		// refreshCode.
		BaiduPay.getInstance().doBindCard(mAct, new BindCardCallback(this));
	}

	private void startPwdPay(ScanCodeTransInfo scanCodeTransInfo) {
		// Registering for ev_scancode_exit lets onModuleEvent close this screen when that event is
		// posted.
		EventBus.getInstance().register(this, "ev_scancode_exit", 0,
				EventBus.ThreadMode.MainThread);
		Intent intent = new Intent(mAct, ScanCodePwdPayActivity.class);
		int loadType = BeanConstants.isScanCodePlugin ? 0
				: 2;
		intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", loadType);
		intent.putExtra("key_activity_theme",
				1);
		intent.putExtra("ORDER_INFO_KEY",
				scanCodeTransInfo);
		startActivityForResultWithoutAnim(intent, -1);
	}

	/**
	 * Turns the balance entry into a list row so it can be picked like a card. refreshCode then
	 * sends pay_type "1" for it, and isBankCard false marks it as not a card.
	 */
	private ScanCodeBankInfo balanceToBank(ScanCodePayStyleInfo.BalanceInfo info) {
		if (info == null) {
			return null;
		}
		ScanCodeBankInfo bankInfo = new ScanCodeBankInfo();
		bankInfo.enabled = info.enabled;
		bankInfo.display_name = info.display_name;
		bankInfo.selected = info.selected;
		bankInfo.isBankCard = false;
		bankInfo.pay_type = "1";
		return bankInfo;
	}

	/**
	 * The balance comes first, then the cards in reply order with null entries dropped. A null
	 * pay-style block gives null rather than an empty list.
	 */
	private List<ScanCodeBankInfo> buildBankList(
			ScanCodePayStyleInfo scanCodePayStyleInfo) {

		if (scanCodePayStyleInfo == null) {
			return null;
		}
		ScanCodeBankInfo[] bankInfos = scanCodePayStyleInfo.easypay;
		List<ScanCodeBankInfo> bankInfoList = new ArrayList<ScanCodeBankInfo>();
		ScanCodeBankInfo accountInfo = balanceToBank(scanCodePayStyleInfo.balance);
		if (accountInfo != null) {
			bankInfoList.add(accountInfo);
		}
		if (bankInfos != null && bankInfos.length > 0) {
			for (ScanCodeBankInfo bankInfo : bankInfos) {
				if (bankInfo == null) {
					continue;
				}
				bankInfoList.add(bankInfo);
			}
		}
		return bankInfoList;
	}

	/**
	 * The PayRequest is cached under its request id with only the goods name and source set,
	 * before PayController.paySucess takes over. trans_info and pay_result are each copied only
	 * when present.
	 */
	private void showPayResult(QueryPayResultResponse resultResponse) {
		if (resultResponse != null) {
			EventBus.getInstance().register(this, "ev_scancode_exit",
					0, EventBus.ThreadMode.MainThread);
			PayRequest payRequest = new PayRequest();
			if (resultResponse.trans_info != null) {
				payRequest.mGoodName = resultResponse.trans_info.goods_name;
			}
			payRequest.setPayFrom("pay_from_b_sao_c");
			BeanRequestCache.getInstance().addBeanRequestToCache(
					payRequest.getRequestId(), payRequest);
			PayResultActivity.PayResultContent resultContent = new PayResultActivity.PayResultContent();
			if (resultResponse.trans_info != null) {
				resultContent.notify = resultResponse.trans_info.notify;
				resultContent.score_tip = resultResponse.trans_info.score_tip;
				resultContent.paytype_desc = resultResponse.trans_info.paytype_desc;
			}
			if (resultResponse.pay_result != null) {
				resultContent.coupon_msg = resultResponse.pay_result.coupon_msg;
				resultContent.coupon_find_prompt = resultResponse.pay_result.coupon_find_prompt;
				resultContent.cash_amount = resultResponse.pay_result.cash_amount;
				resultContent.total_amount = resultResponse.pay_result.total_amount;
				resultContent.discount_amount = resultResponse.pay_result.discount_amount;
				resultContent.pay_detail_info = resultResponse.pay_result.pay_detail_info;
				resultContent.paytype_info = resultResponse.pay_result.paytype_info;
			}
			PayController.getInstance().paySucess(mAct, resultContent, false);
		}
	}

	@Override
	public void initActionBar(String title) {
		super.initActionBar(title);
		BdActionBar mActionBar = (BdActionBar) mAct.findViewById(ResUtils.id(mAct,
				"bdactionbar"));
		mActionBar.setRightImgZone2NotifyText(ResUtils.getString(mAct,
				"scan_code_user_help"));
		// The help button opens the help URL in WebViewActivity.
		mActionBar.setRightImgZone2OnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mAct, WebViewActivity.class);
				intent.putExtra("webview_title", "scan_code_user_help");
				intent.putExtra("jump_url", ScanCodeUrls.getHelpUrl(mAct));
				startActivity(intent);
			}
		});
		// The left zone marks PayDataCache to return home, hides the keyboard and finishes the
		// activity. onBackPressed sets the same flag.
		mActionBar.setLeftZoneOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayDataCache.getInstance().setmPpHome(true);
				GlobalUtils.hideKeyboard(mAct.getActivity());
				getActivity().finish();
			}
		});

	}

	private void requestUserInfo() {
		// The wait dialog is dismissed by handleResponse or handleFailure. The reply arrives under
		// BEAN_ID_USER_INFO.
		GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S0, "");
		if (userInfoBean == null) {
			userInfoBean = (UserInfoBean) PayBeanFactory.getInstance().getBean(mAct,
					PayBeanFactory.BEAN_ID_USER_INFO, logTag);
		}
		userInfoBean.setResponseCallback(this);
		userInfoBean.execBean();
	}

	@Override
	public boolean onBackPressed() {
		PayDataCache.getInstance().setmPpHome(true);
		return super.onBackPressed();
	}

	/**
	 * Runs for ev_scancode_exit after registration in startPwdPay or showPayResult. It clears the
	 * pay request cache, calls exitEbpay and closes this screen without animation.
	 */
	public void onModuleEvent(EventBus.Event event) {
		BeanRequestCache.getInstance().clearPaySdkRequestCache();
		BaseActivity.exitEbpay();
		finishWithoutAnim();
	}
}
