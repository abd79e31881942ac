/*
 * Shows the user's wallet balance and sends taps on to the charge, withdraw, history, login and
 * password-setting flows. onCreate binds the views and then calls refreshLoginState. That method
 * either shows the login prompt or shows a wait dialog and runs a user-info bean. handleResponse
 * receives the bean's result, converts the amounts, stores the response and fills the views
 * through updateBalanceViews. Only handleResponse sets mPayResponse, mBondCards and the amount
 * strings, which onClick and the dialog callbacks read later, so those paths depend on a
 * successful fetch. Successful charge or withdraw results, login, card binding and password setup
 * all call refreshLoginState again to reload.
 */
package com.baidu.balance;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.balance.state.WalletBannerCache;
import com.baidu.home.prefs.HomePrefs;
import com.baidu.paysdk.PrivacyProtectionCheck;
import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.UserInfoBean;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.widget.NetImageView;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.base.widget.PromptTipDialog;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.NetworkUtils;
import com.baidu.wallet.core.utils.PassUtil;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 余额主页
 */
public class WalletBalanceActivity extends PluginBeanActivity
		implements View.OnClickListener, BaiduPay.IBindCardCallback {

    public static final String BALANCE_FIRST = "1";

    public static final String BANKCARD_FIRST = "2";

    /**
     * Request code for the charge screen; onActivityResult reloads on RESULT_OK without checking
     * which request finished.
     */
    public static final int REQUEST_BALANCE_CHARGE = 101;

    public static final int REQUEST_WITHDRAWBALANCE = 102;

    public static final String BALANCE_TIP = "balanceatip";

    /**
     * Preferences file where the last seen recv_create_time is kept per user, under the key
     * "recv_time_" plus the login name.
     */
    public static final String SHARED_PREFERENCE_NAME = "shared_data";

    private View payItemLayout;
    private View fetchCashToBankcardLayout;
    private View historyLayout;

    private TextView mBalanceText;
    private TextView mChargeTipText;
    private TextView mVirtualAccountText;
    private ImageView mInfoImage;

    private LinearLayout mUnloginLayout;
    private Button mLoginButton;
    private TextView mEmptyTipText;

    private DirectPayContentResponse mPayResponse;
    private List<CardData.BondCard> mBondCards;
    private String mBalanceAmount;
    private String mVirtualAmount;

    /**
     * Restored from the saved bundle in onCreate; onSaveInstanceState always writes true, so it is
     * true whenever the activity is rebuilt from saved state.
     */
    private boolean mIsActivityBankgroud;
    /**
     * recv_create_time of the charge tip already shown. updateBalanceViews reads it from
     * preferences and replaces it when a new time arrives, and handleResponse writes it back, so
     * each new tip appears once.
     */
    private String mLastRecvCreateTime;
    /**
     * Taken from the response in updateBalanceViews; it keys the per-user preference entry, so it
     * must be set before the recv time is read or saved.
     */
    private String mLoginName;

    private View mBannerLayout;
    private ImageButton mBannerCloseButton;
    private TextView mSetPwdTipsText;
    private LinearLayout mSetPwdLayout;

    private NetImageView tagImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout(mAct, "wallet_balance_main"));
        initHomeActionBar("bd_wallet_account_balance");
        if (savedInstanceState != null) {
            mIsActivityBankgroud = savedInstanceState.getBoolean("isActivityBankgroud", false);
        }
        PassUtil.onCreate();
        initViews();
        // Must come after initViews, since it toggles the login, banner and set-password views
        // that initViews looks up.
        refreshLoginState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including returns from child screens: when the privacy check is
        // on, the password check for the balance service is opened and this screen finishes.
        if (PrivacyProtectionCheck.getInstance().isChecked(mAct)) {
            PrivacyProtectionCheck.getInstance().checkPwdActivity(mAct, PrivacyProtectionCheck.SERVICE_BALANCE);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle nowState) {
        super.onSaveInstanceState(nowState);
        // Marks that the activity was backgrounded, which onCreate reads back when it is
        // recreated.
        nowState.putBoolean("isActivityBankgroud", true);
    }

    private void initViews() {
        mUnloginLayout = (LinearLayout) findViewById(ResUtils.id(mAct, "bd_wallet_unlogin_layout"));
        mLoginButton = (Button) findViewById(ResUtils.id(mAct, "bd_wallet_balance_loginbtn"));
        mEmptyTipText = (TextView) findViewById(ResUtils.id(mAct, "bd_wallet_empty_view_tip"));
        mEmptyTipText.setText(ResUtils.getString(mAct, "bd_wallet_unlogin_tip"));

        payItemLayout = WalletBalanceActivity.this.findViewById(
                ResUtils.id(mAct, "bd_wallet_balance_pay_item_layout"));
        payItemLayout.setOnClickListener(this);

        mBalanceText = (TextView) findViewById(ResUtils.id(mAct, "bd_wallet_balance"));
        mChargeTipText = (TextView) findViewById(ResUtils.id(mAct, "wallet_balance_charge_tip"));
        mVirtualAccountText = (TextView) findViewById(
                ResUtils.id(mAct, "bd_wallet_balance_virtual_account"));
        mInfoImage = (ImageView) findViewById(ResUtils.id(mAct, "bd_wallet_balance_info_img"));
        mInfoImage.setOnClickListener(this);

        fetchCashToBankcardLayout = WalletBalanceActivity.this.findViewById(
                ResUtils.id(mAct, "bd_wallet_fetchcash_to_bankcard_item_layout"));
        fetchCashToBankcardLayout.setOnClickListener(this);

        historyLayout = WalletBalanceActivity.this.findViewById(
                ResUtils.id(mAct, "bd_wallet_balance_history"));
        historyLayout.setOnClickListener(this);

        mBannerLayout = WalletBalanceActivity.this.findViewById(
                ResUtils.id(mAct, "wallet_pay_pp_top_banner_ll"));
        mBannerCloseButton = (ImageButton) WalletBalanceActivity.this.findViewById(
                ResUtils.id(mAct, "wallet_pay_pp_top_banner_ib"));
        mBannerCloseButton.setOnClickListener(this);

        tagImage = (NetImageView) WalletBalanceActivity.this.findViewById(
                ResUtils.id(mAct, "bd_wallet_balance_tag_image"));
        if (tagImage != null) {
            tagImage.setVisibility(View.GONE);
        }

        mSetPwdLayout = (LinearLayout) WalletBalanceActivity.this
                .findViewById(ResUtils.id(mAct, "set_pwd_layout"));
        mSetPwdTipsText = (TextView) WalletBalanceActivity.this
                .findViewById(ResUtils.id(mAct, "set_pwd_tips"));
        // The last four characters of the tip string get the link color and the click span, so the
        // string needs at least four characters; for a 10-character tip the spans cover indices 6
        // to 9.
        SpannableString sp = new SpannableString(
                ResUtils.getString(mAct, "wallet_base_set_pwd_tips"));
        sp.setSpan(new ForegroundColorSpan(
                        ResUtils.getColor(mAct, "ebpay_text_link_nomal")),
                sp.length() - 4, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Tapping the link starts password setup with this activity as the callback, so
        // onChangeSucceed runs when it succeeds.
        sp.setSpan(new ClickableSpan() {
                       @Override
                       public void updateDrawState(TextPaint ds) {
                           // Drops the default link underline, so the link is shown by its color
                           // alone.
                           ds.setUnderlineText(false);
                       }

                       @Override
                       public void onClick(View v) {
                           PasswordController.getPassWordInstance().setPasswdByUser(mAct,
                                   WalletBalanceActivity.this);
                       }
                   },
                sp.length() - 4, sp.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mSetPwdTipsText.setClickable(true);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the link would
        // not respond.
        mSetPwdTipsText.setMovementMethod(LinkMovementMethod.getInstance());
        mSetPwdTipsText.setText(sp);

    }

    /**
     * Logged out: shows the login prompt and wires the login button. Logged in: decides the
     * banner, shows the wait dialog and starts the user-info request, whose result arrives in
     * handleResponse or handleFailure.
     */
    private void refreshLoginState() {
        if (BaiduWallet.getInstance().isLogin()) {
            mUnloginLayout.setVisibility(View.GONE);
            if (BaiduWallet.getInstance().isLogin()) {
                // The banner shows only if the cache allows it and login data exists, and the flag
                // is cleared in both cases.
                if (WalletBannerCache.shouldShowBanner(mAct) &&
                        (BaiduWallet.getInstance().getLoginData() != null)) {
                    mBannerLayout.setVisibility(View.VISIBLE);
                } else {
                    mBannerLayout.setVisibility(View.GONE);
                }
                WalletBannerCache.setShowBanner(mAct, false);
            } else {
                mBannerLayout.setVisibility(View.GONE);
            }

            // handleResponse or handleFailure dismisses this wait dialog when the user-info bean
            // completes.
            GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S1, "");
            // The bean is tagged with this class's simple name so that onDestroy can remove every
            // bean started here.
            UserInfoBean bean = (UserInfoBean) PayBeanFactory.getInstance()
                    .getBean(mAct, PayBeanFactory.BEAN_ID_USER_INFO, WalletBalanceActivity.class.getSimpleName());
            bean.setResponseCallback(this);
            bean.execBean();
        } else {
            mUnloginLayout.setVisibility(View.VISIBLE);
            mLoginButton.setOnClickListener(this);
        }
    }

    /**
     * Needs mBalanceAmount, mVirtualAmount and mPayResponse from handleResponse. It fills the
     * balance, the charge tip, the tag image and the frozen-amount line.
     */
    private void updateBalanceViews() {
        if (mBalanceText != null) {
            mBalanceText.setText(String.valueOf(mBalanceAmount));
        }

        String rec_info = "";
        String totalBackContent = "";
        String moneyUrl = "";
        // The strings stay empty unless the tip view and user data exist, and empty strings leave
        // the tip hidden.
        if (mChargeTipText != null && mPayResponse != null && mPayResponse.user != null) {
            rec_info = mPayResponse.user.getRecvInfo();
            totalBackContent = mPayResponse.user.getTotalBackContent();
            moneyUrl = mPayResponse.user.getMoneyUrl();
            mLoginName = mPayResponse.user.login_name;
        }

        // totalBackContent wins over rec_info and is shown every time, without the once-per-time
        // check.
        if (!TextUtils.isEmpty(totalBackContent)) {
            mChargeTipText.setVisibility(View.VISIBLE);
            mChargeTipText.setText(totalBackContent);
        } else if (!TextUtils.isEmpty(rec_info)) {
            // A trailing ">" gets two spaces in front of it; for example "Got 5 yuan>" becomes
            // "Got 5 yuan  >".
            if (rec_info.endsWith(">")) {
                rec_info = rec_info.substring(0, rec_info.length() - 1) + "  >";
            }
			if (null != mAct) {
				SharedPreferences prefs = mAct.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
				mLastRecvCreateTime = prefs.getString("recv_time_" + mLoginName, null);
				if (mPayResponse.user.account.recv_create_time != null) {
					// A time equal to the stored one means this tip was already seen, so it is
					// hidden. A new time is kept in mLastRecvCreateTime for handleResponse to
					// save, and the tip becomes tappable. A null time leaves the visibility
					// unchanged.
					if (mPayResponse.user.account.recv_create_time.equals(mLastRecvCreateTime)) {
						mChargeTipText.setVisibility(View.INVISIBLE);
					} else {
						mLastRecvCreateTime = mPayResponse.user.account.recv_create_time;
						mChargeTipText.setVisibility(View.VISIBLE);
						mChargeTipText.setText(rec_info);
						mChargeTipText.setOnClickListener(this);
					}
				}
			}
        } else {
            mChargeTipText.setVisibility(View.INVISIBLE);
        }
        if (null != tagImage) {

            // The tag image is shown and loaded only when the response carries a non-empty money
            // URL.
            tagImage.setVisibility(TextUtils.isEmpty(moneyUrl) ?
                    View.GONE : View.VISIBLE);


            if (!TextUtils.isEmpty(moneyUrl)) {
                tagImage.setImageUrl(moneyUrl);
            }

        }
        if (mVirtualAccountText != null && mInfoImage != null) {
            // Shown only when the amount is strictly above zero: "0.00" hides the line and "0.01"
            // shows it. The value must parse as a BigDecimal.
            if (new BigDecimal(mVirtualAmount).doubleValue() > 0) {
                mVirtualAccountText.setVisibility(View.VISIBLE);
                mInfoImage.setVisibility(View.VISIBLE);
                mVirtualAccountText.setText(String.format(
                        ResUtils.getString(mAct, "bd_wallet_balance_freeze_account_tips"),
                        mVirtualAmount));
            } else {
                mInfoImage.setVisibility(View.INVISIBLE);
                mVirtualAccountText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK keep the data already on screen.
        if (resultCode == RESULT_OK) {
            refreshLoginState();
        }
    }

    /**
     * Reacts only to the user-info bean; other method ids are ignored here.
     */
    @Override
    public void handleResponse(int method, Object data, String message) {
        if (method == PayBeanFactory.BEAN_ID_USER_INFO) {
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S1);
            mPayResponse = (DirectPayContentResponse) data;
            // Without user and account data, only the wait dialog is dismissed and the views keep
            // their previous content.
            if (mPayResponse != null && mPayResponse.user != null
                    && mPayResponse.user.account != null) {
                // The user data is decrypted before its amounts and login name are read.
                mPayResponse.user.decrypt();
                // The account amounts come in fen and are stored as yuan strings for display and
                // for the frozen-amount checks.
                mBalanceAmount = StringUtils.fen2Yuan(mPayResponse.user.account.can_amount);
                mVirtualAmount = StringUtils.fen2Yuan(mPayResponse.user.account.virtual_amount);
                // mBondCards is replaced only when the response lists bound cards, and the
                // withdraw tap decides from it.
                if (mPayResponse.pay.easypay != null
                        && mPayResponse.pay.easypay.bind_card_arr != null) {
                    mPayResponse.pay.easypay.decrypt();
                    mBondCards = Arrays.asList(mPayResponse.pay.easypay.bind_card_arr);
                }
                // The withdraw and password screens read the user's data from PayDataCache.
                mPayResponse.storeResponse(mAct);

                // The set-password bar shows only while the user has no mobile password.
                if (!mPayResponse.user.hasMobilePwd()) {
                    mSetPwdLayout.setVisibility(View.VISIBLE);
                } else {
                    mSetPwdLayout.setVisibility(View.GONE);
                }

                // Runs after the amounts and cards are set, because updateBalanceViews reads them
                // and records mLastRecvCreateTime, which is saved below.
                updateBalanceViews();
                // Click flags above zero are copied into the stored times, then both flags are
                // reset to 0, so each flag is used once per successful load.
                long new_cashback_new_ts = HomePrefs.getNewCashbackClickFlag(mAct);
                long new_yue_new_ts = HomePrefs.getNewYueClickFlag(mAct);
                if (new_cashback_new_ts > 0) {
                    HomePrefs.setNewCashbackTime(mAct, new_cashback_new_ts);
                }
                if (new_yue_new_ts > 0) {
                    HomePrefs.setNewYueTime(mAct, new_yue_new_ts);
                }
                HomePrefs.setNewCashbackClickFlag(mAct, 0);
                HomePrefs.setNewYueClickFlag(mAct, 0);

                if (!TextUtils.isEmpty(mPayResponse.user.account.recv_create_time)) {

                    WalletBannerCache.saveRecvCreateTime(mAct, mPayResponse.user.account.recv_create_time);
                }
				// Saves the tip time chosen in updateBalanceViews under the per-user key, so the
				// next load hides an unchanged tip; commit writes synchronously.
				if (null != mLastRecvCreateTime) {
					SharedPreferences prefs = mAct.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
					String tag = "recv_time_" + mLoginName;
					prefs.edit().putString(tag, mLastRecvCreateTime).commit();
				}
            }
        }
    }

    /**
     * For the user-info bean, 5003 is handed to the wallet error handler and the account is logged
     * out, then, like other errors, a message is toasted and the screen finishes. 100035 and
     * 100036 go to PassUtil with type 1 or 2 and keep the screen open. Other beans use the base
     * class.
     */
    @Override
    public void handleFailure(int method, int errCode, String message) {
        if (method == PayBeanFactory.BEAN_ID_USER_INFO) {
            GlobalUtils.safeDismissDialog(getActivity(), DIALOG_WAIT_S1);
            if (errCode == 5003) {
                BaiduWallet.getInstance().handlerWalletError(5003);
                AccountManager.getInstance(mAct.getApplicationContext()).logout();
            } else if (errCode == 100035
                    || errCode == 100036) {
                PassUtil.passNormalized(getActivity(), message,
                        errCode == 100035 ? 1
                                : 2,
                        new PassUtil.PassNormalize() {
                            @Override
                            public boolean onNormalize(Context context, int requestCode, Map paramsMap) {
                                // On success the data reloads; otherwise the screen closes.
                                if (super.onNormalize(context, requestCode, paramsMap)) {
                                    refreshLoginState();
                                } else {
                                    finish();
                                }
                                return false;
                            }
                        });
                // The early return keeps the screen open while the PassUtil step runs.
                return;
            }
            if (!TextUtils.isEmpty(message)) {
                GlobalUtils.toast(mAct, message);
            }
            finish();
        } else {
            super.handleFailure(method, errCode, message);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the beans by the same tag that refreshLoginState used, so no pending request
        // calls back into a destroyed screen.
        WalletBannerCache.release(mAct);

        BeanManager.getInstance().removeAllBeans(WalletBalanceActivity.class.getSimpleName());
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog 65535 is the frozen-amount explanation opened from the info icon; onPrepareDialog
        // fills in its text.
        if (id == 65535) {
            PromptTipDialog ptd = new PromptTipDialog(mAct);
            return ptd;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs before each showing, so the title picks up the current
        // mVirtualAmount and the prompts pick up the current mDialogMsg.
        if (id == 65535) {
            PromptTipDialog ptd = (PromptTipDialog) dialog;
            String title = String.format(
                    ResUtils.getString(mAct, "bd_wallet_balance_virtual_amount_dialog_title"),
                    mVirtualAmount);
            ptd.setTitleMessage(title);
            String message = ResUtils.getString(mAct, "bd_wallet_balance_virtual_amount_dialog_tips");
            ptd.setMessage(message);
        } else if (id == DIALOG_PROMPT) {
            PromptDialog ptd = (PromptDialog) dialog;
            String message = ResUtils.getString(mAct, "bd_wallet_balance_pwd_setting_tip");
            ptd.setMessage(message);
            String posBtn = ResUtils.getString(mAct, "bd_wallet_balance_setting_rightnow");
            ptd.setPositiveBtn(posBtn, new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PasswordController.getPassWordInstance().setPasswdByUser(mAct,
                            WalletBalanceActivity.this);
                    GlobalUtils.safeDismissDialog(mAct, DIALOG_PROMPT);
                }
            });
        } else if (id == 65534) {
            PromptDialog ptd = (PromptDialog) dialog;
            // onClick sets mDialogMsg just before it shows this dialog.
            String message = mDialogMsg;
            ptd.setMessage(message);
            String posBtn = ResUtils.getString(mAct, "ebpay_add_bankcard");
            ptd.setPositiveBtn(posBtn, new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalUtils.safeDismissDialog(mAct, 65534);
                    startBindCardFlow();
                }
            });
        } else if (id == 65533) {
            PromptDialog ptd = (PromptDialog) dialog;
            String message = mDialogMsg;
            ptd.setMessage(message);
            String posBtn = ResUtils.getString(mAct, "bd_wallet_withdraw_repair");
            ptd.setPositiveBtn(posBtn, new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaiduWallet.getInstance().checkMyBankInfo(mAct);
                    finish();
                }
            });
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void onClick(View v) {
        // The network check comes before every tap, including login and banner close.
        if (!NetworkUtils.isNetworkAvailable(mAct)) {
            GlobalUtils.toast(mAct, ResUtils.getString(mAct, "ebpay_no_network"));
            return;
        }
        Intent intent = new Intent();
        // Every intent started here carries 0 when BeanConstants.isBalancePlugin is set and 2
        // otherwise.
        intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", BeanConstants.isBalancePlugin ?
                0 :
                2);
        // Opens the transaction records and hides the tip 500 ms later, once the new screen has
        // covered it.
        if (v == mChargeTipText) {
            BaiduWallet.getInstance().checkTransRecords(mAct);
            (new android.os.Handler()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    mChargeTipText.setVisibility(View.INVISIBLE);
                }

            }, 500);
        } else if (v == payItemLayout) {
            // Ignores rapid repeat taps, so the charge screen is not opened twice.
            if (CheckUtils.isFastDoubleClick()) {
                return;
            }

            intent.setClass(mAct, BalanceChargeActivity.class);
            startActivityForResult(intent, REQUEST_BALANCE_CHARGE);
        } else if (v == fetchCashToBankcardLayout) {
            if (CheckUtils.isFastDoubleClick()) {
                return;
            }

            // No bound cards leads to dialog 65534. No mobile password, or no card passing
            // isCompled, leads to dialog 65533. Otherwise the withdraw screen opens and reports
            // back through onActivityResult.
            if (null != mBondCards && mBondCards.size() != 0) {
                if (null != mPayResponse && null != mPayResponse.user
                        && mPayResponse.user.hasMobilePwd()) {
                    boolean checked = false;
                    for (CardData.BondCard bondCard : mBondCards) {
                        if (bondCard.isCompled()) {
                            checked = true;
                            break;
                        }
                    }
                    if (!checked) {
                        mDialogMsg = ResUtils.getString(mAct,
                                "bd_wallet_withdraw_card_invalid");
                        GlobalUtils.safeShowDialog(mAct,
                                65533,
                                "");
                        return;
                    }
                    intent.setClass(mAct, WithdrawBalanceToBankActivity.class);
                    startActivityForResult(intent, REQUEST_WITHDRAWBALANCE);
                } else {
                    mDialogMsg = ResUtils.getString(mAct, "bd_wallet_withdraw_card_invalid");
                    GlobalUtils.safeShowDialog(mAct,
                            65533, "");
                }
            } else {
                mDialogMsg = ResUtils.getString(mAct, "bd_wallet_withdraw_no_card");
                GlobalUtils.safeShowDialog(mAct,
                        65534, "");
            }
        } else if (v == historyLayout) {
            if (CheckUtils.isFastDoubleClick()) {
                return;
            }

            intent.setClass(mAct, BalanceTransActivity.class);
            startActivity(intent);
        } else if (v == mInfoImage) {
            GlobalUtils.safeShowDialog(mAct, 65535, "");
        } else if (v == mLoginButton) {
            // A successful login saves the returned credential type and name and then reloads the
            // screen.
            BaiduWallet.getInstance().login(new ILoginBackListener() {

                @Override
                public void onSuccess(int bduss_type, String displayname) {
                    AccountManager.getInstance(mAct).saveBdussOrToken(bduss_type, displayname);
                    refreshLoginState();
                }

                @Override
                public void onFail(int errType, String errMsg) {
                    GlobalUtils.toast(mAct,
                            ResUtils.getString(mAct, "wallet_base_login_fail"));
                }

            });
        } else if (v == mBannerCloseButton) {
            // Hides the banner now and clears the cached flag so refreshLoginState keeps it
            // hidden.
            mBannerLayout.setVisibility(View.GONE);
            WalletBannerCache.setShowBanner(mAct, false);
        }

    }

    /**
     * Users with a mobile password must verify it before binding; others bind directly. The flag
     * comes from PayDataCache, which handleResponse filled by storing the response.
     */
    private void startBindCardFlow() {
        if (PayDataCache.getInstance().hasMobilePwd()) {
            verifyPwdThenBindCard();
        } else {
            bindCard();
        }
    }

    /**
     * A successful bind shows a toast and reloads the balance and card list; a failure does
     * nothing.
     */
    private void bindCard() {
        BaiduPay.getInstance().doBindCard(mAct, new BaiduPay.IBindCardCallback() {

            @Override
            public void onChangeSucceed() {
                GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_base_bind_success"));
                refreshLoginState();
            }

            @Override
            public void onChangeFailed(String message) {

            }
        });
    }

    /**
     * Binding starts only after the password check succeeds; if it fails, nothing else happens.
     */
    private void verifyPwdThenBindCard() {
        // 校验密码
        PasswordController.getPassWordInstance().checkPwd(mAct, new PasswordController.IPwdListener() {

            @Override
            public void onSucceed(String password) {
                bindCard();
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Called when password setup started from the tip link or the prompt succeeds. Marks the
     * password as set in the cache, then reloads so the set-password bar hides.
     */
    @Override
    public void onChangeSucceed() {
        PayDataCache.getInstance().setHasPwd();
        refreshLoginState();
    }

    @Override
    public void onChangeFailed(String message) {

    }

    @Override
    public boolean onBackPressed() {
        // With no home page, sets the mPpHome flag in PayDataCache before the default back
        // handling runs.
        if (!BeanConstants.mHasHomePage) {
            PayDataCache.getInstance().setmPpHome(true);
        }
        return super.onBackPressed();
    }

}
