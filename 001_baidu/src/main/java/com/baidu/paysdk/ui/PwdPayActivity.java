/*
 * Runs the password-entry step of a one-key payment, charging the order to balance, score, a bound
 * bank card or a mix of these. onCreate rebuilds the pay and bond requests from the Bundle or
 * BeanRequestCache, picks a default payment and prices it through countPayAmount: first locally,
 * then once remotely through CalcPaymentBean when any card has a channel activity.
 * SelectPaymentDialog edits its own clone of Payment and asks the activity to recount through
 * OnSelectPaymentListener, with results returned through OnCountPayAmountListener.onDone. Once six
 * digits are typed, doPay starts a balance, direct-card or password-check bean. handleResponse and
 * handleFailure route each result by bean id, and mPayment, mPayPrice and the cached requests are
 * shared by all of these steps.
 */
package com.baidu.paysdk.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.paysdk.PayCallBackManager;
import com.baidu.paysdk.beans.BalancePayBean;
import com.baidu.paysdk.beans.CalcPaymentBean;
import com.baidu.paysdk.beans.DirectPayBean;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.PwdCheckBean;
import com.baidu.paysdk.datamodel.BalancePayResponse;
import com.baidu.paysdk.datamodel.BondPayRequest;
import com.baidu.paysdk.datamodel.CalcPaymentResponse;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.ErrorContentResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.datamodel.PayRequest.PayPrice;
import com.baidu.paysdk.datamodel.PwdRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.storage.PayPreferences;
import com.baidu.paysdk.ui.PayResultActivity.PayResultContent;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.controllers.PasswordController.IPwdListener;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.datamodel.CardData.BondCard;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.base.widget.SixNumberPwdView;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.DisplayUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One onClick handles the close, pay, forgot-password and payment-selection taps by comparing the
 * clicked view. onPwdChanged, from the six-digit box, decides whether the pay area is enabled.
 */
public class PwdPayActivity extends PayBaseActivity implements View.OnClickListener, SixNumberPwdView.OnPwdChangedListener {

    private static final String TAG = "PwdPayActivity";
    private LinearLayout mPwdPayLayout;
    private TextView mPayAmount;
    private TextView mPriceBeforeChannel;
    private RelativeLayout mPaymentLayout;
    private TextView mPaymentTextView;
    private TextView mPaymentDiscount;
    private TextView mScoreTipFirstLaunch;
    private View mForgetPasswd;
    private SixNumberPwdView mSixNumberPwdView;
    private Button mSubmitBtn;
    private LinearLayout mSubmitLayout;
    private ImageButton mCloseBtn;
    private TextView mErrorTip;
    private View mErroArea;
    /**
     * Cards the user may choose from: only the response's debit cards when the request is
     * debit-only, otherwise every bound card. Payment.bankCardSelectedIdx indexes into this array.
     */
    private CardData.BondCard[] mBondCards;
    /**
     * Set when the payment dialog confirms a card whose isCompled() is false. The positive button
     * of prompt dialog 15 hands it to completeCardPay.
     */
    private CardData.BondCard mCardToComplete;
    /**
     * Validated in onCreate and passed to SelectPaymentDialog. It is written back with
     * storeResponse before card completion so the cached copy matches this instance.
     */
    private DirectPayContentResponse mPayResponse;
    private PwdRequest mPwdRequest;
    private BondPayRequest mBondRequest;
    private PayRequest mPayRequest;
    private PwdCheckBean mPwdBean;
    private DirectPayBean mPayBean;
    /**
     * Pair returned by CalcPaymentBean.prepareCalcParams for the last remote count. When its first
     * value is false, its second value replaces the balance tip built from the response.
     */
    private PayDataCache.ValuePair mPreCheckBalanceState;
    private Context mContext;
    private Payment mPayment;
    private PayRequest.PayPrice mPayPrice;
    /**
     * Listener of the remote count still in flight. handleResponse and handleFailure call it for
     * the bean with id 16, and a newer remote count replaces it.
     */
    private OnCountPayAmountListener mOnCountPayAmountListener;
    /**
     * Kept from the last failure whose content was an ErrorContentResponse. It is replaced only
     * when new content of that type arrives.
     */
    private ErrorContentResponse mErrContent;
    /**
     * True while countPayAmount prices through PayRequest.countPayAmount. Becomes false once a
     * remote count starts or succeeds, and true again if the first remote count fails.
     */
    private boolean mUseLocalCalculate = true;
    /**
     * True until the first remote count finishes, either way. While true, a local result with
     * channel activities present triggers one remote recount, and the first-launch score tip stays
     * hidden.
     */
    private boolean mFirstRemoteCalculate = true;

    /**
     * Request code for PwdPaySmsActivity, checked in onActivityResult to show the password layout
     * again.
     */
    private static final int RESULTFROM_PWDPAYSMSACTIVITY = 100;
    /**
     * Dialog id handled by both onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SELECT_PAYMENT = 33;
    /**
     * Static, so the 500 ms click window is shared by every instance of this activity.
     */
    private static long lastClickTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFlagPaySdk();
        mContext = getActivity();
        isOneKeyPay = true;
        // On a fresh start the pay request comes from the cache under "key_pay_request" and
        // Payment starts with nothing selected. On a restore, each field is taken back only if the
        // Bundle holds a value of the expected type; otherwise it stays null.
        if (savedInstanceState == null) {
            mBondRequest = new BondPayRequest();

            mPayRequest = (PayRequest) BeanRequestCache.getInstance()
                    .getBeanRequestFromCache("key_pay_request");
            mPayment = new Payment();
        } else {
            Serializable serBond = savedInstanceState.getSerializable("mBondRequest");
            if (null != serBond && serBond instanceof BondPayRequest) {
                mBondRequest = (BondPayRequest) serBond;
            }
            Serializable serPay = savedInstanceState.getSerializable("mPayRequest");
            if (null != serPay && serPay instanceof PayRequest) {
                mPayRequest = (PayRequest) serPay;
            }
            Serializable serResponse = savedInstanceState.getSerializable("mPayResponse");
            if (null != serResponse && serResponse instanceof DirectPayContentResponse) {
                // The restored response is pushed back into the shared cache, so the PayDataCache
                // read a few lines below returns this same data.
                mPayResponse = (DirectPayContentResponse) serResponse;
                // 状态恢复时，更新缓存中的响应
                mPayResponse.storeResponse(mContext);
            }
            Serializable serPayment = savedInstanceState.getSerializable("mPayment");
            if (null != serPayment && serPayment instanceof Payment) {
                mPayment = (Payment) serPayment;
            }
            Serializable serPayPrice = savedInstanceState.getSerializable("mPayPrice");
            if (null != serPayPrice && serPayPrice instanceof PayRequest.PayPrice) {
                mPayPrice = (PayRequest.PayPrice) serPayPrice;
            }
            // Both flags are written by onSaveInstanceState, so the remote-calculation progress
            // survives a restart along with the Payment it priced.
            mUseLocalCalculate = savedInstanceState.getBoolean("mUseLocalCalculate");
            mFirstRemoteCalculate = savedInstanceState.getBoolean("mFirstRemoteCalculate");
        }
        // Without both requests there is nothing to pay. The payment is cancelled and onCreate
        // returns before setContentView, so no view field is assigned on this path.
        if (mBondRequest == null || mPayRequest == null) {
            PayCallBackManager.cancelPay();
            return;
        } else {
            // 更新request到缓存
            BeanRequestCache.getInstance().addBeanRequestToCache(mBondRequest.getRequestId(), mBondRequest);
            // Registering the requests under their own ids puts the instances this activity
            // mutates, including restored copies, back in the shared cache.
            BeanRequestCache.getInstance().addBeanRequestToCache(mPayRequest.getRequestId(), mPayRequest);
            if (mPwdRequest != null)
                BeanRequestCache.getInstance().addBeanRequestToCache(mPwdRequest.getRequestId(), mPwdRequest);
            mPayResponse = PayDataCache.getInstance().getPayResponse();
            // A missing or invalid response also cancels the payment, since both the card list and
            // the displayed prices depend on it.
            if (mPayResponse == null || !mPayResponse.checkResponseValidity()) {
                PayCallBackManager.cancelPay();
                return;
            }

            // A debit-only order limits the selectable cards to debit cards. isMaximumBondCards
            // still counts the full card list.
            if (mPayRequest.isOnlyUseDebitCard()) {
                mBondCards = mPayResponse.getBondDebitCards();
            } else {
                mBondCards = mPayResponse.getBondCards();
            }

            // Without card one-key pay, a fresh start selects balance and no card; -1 equals
            // Payment.NOT_SELECTED, so isOnlyUseBalance becomes true. A restore keeps the saved
            // selection instead.
            if (!PayDataCache.getInstance().isUseCardOneKeyPay()) {
                if (null == savedInstanceState) {
                    // 不使用卡快捷支付时，默认使用余额支付
                    mPayment.balanceSelected = true;
                    mPayment.bankCardSelectedIdx = -1;
                }
            } else {
                // Card mode with no usable card cancels. Otherwise a fresh start selects the first
                // card whose info is complete, or card 0 when none is complete; for example, cards
                // [incomplete, complete] give index 1.
                if (mBondCards == null || mBondCards.length == 0) {
                    // 用户绑定卡数量为0，不应该到此界面
                    PayCallBackManager.cancelPay();
                    return;
                }
                // 非状态恢复过来
                if (null == savedInstanceState) {
                    // 跟据用户绑定卡信息，设置用户默认选中的bankcard
                    mPayment.bankCardSelectedIdx = Utils.getDefaultBankCardIdx(mBondCards);
                }

            }

        }

        setContentView(ResUtils.layout(mContext, "ebpay_pwdpay_activity"));
        mPwdPayLayout = (LinearLayout) findViewById(ResUtils.id(mContext, "pwd_pay_layout"));
        mPayAmount = (TextView) findViewById(ResUtils.id(mContext, "pay_amount"));
        mCloseBtn = (ImageButton) findViewById(ResUtils.id(mContext, "btn_close"));
        mCloseBtn.setOnClickListener(this);
        mPriceBeforeChannel = (TextView) findViewById(ResUtils.id(mContext, "pay_amount_before_channel"));

        mPaymentLayout = (RelativeLayout) findViewById(ResUtils.id(mContext, "payment_layout"));
        mPaymentLayout.setOnClickListener(this);
        mPaymentTextView = (TextView) findViewById(ResUtils.id(mContext, "payment"));
        mPaymentDiscount = (TextView) findViewById(ResUtils.id(mContext, "payment_discount"));
        mScoreTipFirstLaunch = (TextView) findViewById(ResUtils.id(mContext, "score_tip_first_launch"));

        mSixNumberPwdView = (SixNumberPwdView) findViewById(ResUtils.id(mContext, "pwd_input_box"));
        mSixNumberPwdView.addSixNumberPwdChangedListenter(this);

        mErroArea = findViewById(ResUtils.id(mContext, "error_layout"));
        mErroArea.setVisibility(View.GONE);

        mErrorTip = (TextView) findViewById(ResUtils.id(mContext, "error_tip"));

        mForgetPasswd = findViewById(ResUtils.id(mContext, "forget_pwd"));
        mForgetPasswd.setOnClickListener(this);

        mSubmitLayout = (LinearLayout) findViewById(ResUtils.id(mContext, "pay_layout"));
        mSubmitLayout.setOnClickListener(this);

        mSubmitBtn = (Button) findViewById(ResUtils.id(mContext, "pay_btn"));
        // The pay area starts disabled and is enabled only when onPwdChanged reports exactly six
        // digits.
        enableSubmitBtn(false);

        if (null == savedInstanceState) {
            // A fresh start prices the default selection before anything is shown. On SUCCESS the
            // listener keeps the price and channel data, writes them into the request and redraws;
            // a FAIL leaves the screen as it was. A restore already has the saved mPayPrice, so it
            // displays at once.
            countPayAmount(mPayment.balanceSelected, mPayment.scoreSelected, mPayment.bankCardSelectedIdx,
                    new OnCountPayAmountListener() {

                        @Override
                        public void onDone(int code, PayRequest.PayPrice payPrice, String attendedChannelActivityIds,
                                           String channelActivityDesc) {
                            if (code == OnCountPayAmountListener.SUCCESS) {
                                mPayPrice = payPrice;
                                mPayment.channelActivityDesc = channelActivityDesc;
                                mPayment.channelActivityIds = attendedChannelActivityIds;
                                storeParams();
                                displayPayAmount();
                            }
                        }

                    });
        } else {
            displayPayAmount();
        }
    }

    /**
     * Copies the current selection and price into mPayRequest before paying. In local mode
     * easyPrice goes to the score-balance amount; in remote mode it goes to the channel discount
     * amount together with the chosen activity ids. Balance and score amounts are cleared to null
     * when unselected, so deselecting removes an amount set earlier.
     */
    private void storeParams() {
        if (mUseLocalCalculate) {
            mPayRequest.setmScoreBalanceAmount(mPayPrice.easyPrice);
        } else {
            mPayRequest.setmChannelDiscountIds(mPayment.channelActivityIds);
            mPayRequest.setmChannelDiscountAmount(mPayPrice.easyPrice);
        }
        if (mPayment.balanceSelected) {
            mPayRequest.setmBalancePayAmount(mPayPrice.balanceAmount);
        } else {
            mPayRequest.setmBalancePayAmount(null);
        }
        if (mPayment.scoreSelected) {
            mPayRequest.setmScorePayAmount(mPayPrice.scoreAmount);
        } else {
            mPayRequest.setmScorePayAmount(null);
        }
    }

    private void enableSubmitBtn(boolean value) {
        // Clicks are handled on the surrounding layout, which onClick compares against
        // mSubmitLayout, so enabling that layout is what gates doPay. The button only changes its
        // icon and text colour.
        mSubmitLayout.setEnabled(value);
        if (value) {
            mSubmitBtn.setCompoundDrawablesWithIntrinsicBounds(ResUtils.drawable(this, "wallet_base_pwdpay_logo_normal"), 0, 0, 0);
            mSubmitBtn.setTextColor(ResUtils.getColor(this, "ebpay_white"));
        } else {
            mSubmitBtn.setCompoundDrawablesWithIntrinsicBounds(ResUtils.drawable(this, "wallet_base_pwdpay_logo_disable"), 0, 0, 0);
            mSubmitBtn.setTextColor(ResUtils.getColor(this, "ebpay_gray_disable"));
        }
    }

    private boolean isOnlyUseBalance() {
        // Balance-only means no card is selected; balanceSelected is not consulted here.
        return mPayment.bankCardSelectedIdx == Payment.NOT_SELECTED;
    }

    /**
     * Prices a selection and reports through the listener. The local path ignores bankCardIdx and
     * only passes it on to the remote retry. A local result is posted to the password view's
     * queue, so onDone runs after the caller returns; when it is the first count and cards carry
     * channel activities, the same arguments are priced again remotely, giving the listener a
     * second onDone.
     */
    private void countPayAmount(boolean useBalance, boolean useScore, int bankCardIdx,
                                OnCountPayAmountListener l) {
        if (mUseLocalCalculate) {
            final PayPrice payPrice = mPayRequest.countPayAmount(mContext, useScore, useBalance);
            final boolean localUseBalance = useBalance;
            final boolean localUseScore = useScore;
            final int localBankCardIdx = bankCardIdx;
            final OnCountPayAmountListener localOnCountPayAmountListener = l;
            mSixNumberPwdView.post(new Runnable() {
                @Override
                public void run() {
                    localOnCountPayAmountListener.onDone(OnCountPayAmountListener.SUCCESS, payPrice, null, null);
                    if (mFirstRemoteCalculate && Utils.hasChannelActivities(mBondCards)) {
                        // 如果当前是第一次本地计算，而且存在银行渠道活动，再远程计算一次
                        mUseLocalCalculate = false;
                        countPayAmount(localUseBalance, localUseScore, localBankCardIdx, localOnCountPayAmountListener);
                    }
                }
            });
        } else {
            // 远程计算，获取渠道活动信息
            BondCard card = null;
            // An index of -1 (balance only) sends a null card to the remote calculation.
            if (bankCardIdx != -1) {
                card = mBondCards[bankCardIdx];
            }
            // Only one pending listener is kept, so a second remote count started before the first
            // returns takes over its result callback.
            mOnCountPayAmountListener = l;
            GlobalUtils.safeShowDialog(getTopActivity(), 0, ResUtils.getString(this, "ebpay_calc_payment_loading"));
            CalcPaymentBean payBmiBean = (CalcPaymentBean) PayBeanFactory.getInstance()
                    .getBean(mContext, 16, "PwdPayActivity");
            payBmiBean.setResponseCallback(this);
            // The bean is obtained with id 16, which handleResponse and handleFailure match to
            // route the result back here. Loading dialog 0 is dismissed there.
            mPreCheckBalanceState = payBmiBean.prepareCalcParams(card, useBalance, useScore);
            payBmiBean.execBean();
        }
    }

    private void displayPayAmount() {
        // The payment line shows either the balance label or the chosen card's description. The
        // card's channel discount text is added only when the current Payment carries one.
        if (isOnlyUseBalance()) {
            mPaymentTextView.setText(String.format(ResUtils.getString(mContext, "ebpay_pwdpay_payment_pre"),
                    ResUtils.getString(mContext, "ebpay_pwdpay_balance_pay")));
            mPaymentDiscount.setVisibility(View.GONE);
        } else {
            mPaymentTextView.setText(String.format(ResUtils.getString(mContext, "ebpay_pwdpay_payment_pre"),
                    Utils.getCardDesc(mContext, mBondCards[mPayment.bankCardSelectedIdx])));

            if (mPayment.channelActivityDesc == null) {
                mPaymentDiscount.setVisibility(View.GONE);
            } else {
                mPaymentDiscount.setVisibility(View.VISIBLE);
                mPaymentDiscount.setText(mPayment.channelActivityDesc);
            }
        }

        // An empty easy-pay amount is shown as "0".
        String baseAmount = mPayRequest.getEasyPayAmount();

        if (TextUtils.isEmpty(baseAmount)) {
            baseAmount = "0";
        }

        String displayAmount = "";
        // Balance-only shows the balance amount from the last price. A card payment shows the
        // request's easy-pay amount, which a card count may already have updated.
        if (isOnlyUseBalance()) {
            displayAmount = StringUtils.fen2Yuan(mPayPrice.balanceAmount);
        } else {
            displayAmount = StringUtils.fen2Yuan(baseAmount);
        }
        // 显示抵扣后支付金额
        mPayAmount.setText(String.format(ResUtils.getString(mContext, "bd_wallet_yuan"), displayAmount));

        // 首次进入时显示积分提示
        mScoreTipFirstLaunch.setVisibility(View.GONE);
        // The score tip appears at most once per install: the preference defaults to true and is
        // set to false the first time it is shown. It is held back while a remote recount is still
        // expected, so it appears with the final price.
        if ((!Utils.hasChannelActivities(mBondCards) || !mFirstRemoteCalculate) && PayPreferences.getBoolean(mContext, "pwdpay_display_score_tip", true)) {
            mScoreTipFirstLaunch.setVisibility(View.VISIBLE);
            PayPreferences.putBoolean(mContext, "pwdpay_display_score_tip", false);
        }
    }

    private void showErrorTextView(String errorStr) {
        // error_tip 显示之前，需要先设置内容值
        if (null != mErrorTip) {
            // An empty message hides the tip, and a non-empty one shows it.
            mErrorTip.setVisibility(TextUtils.isEmpty(errorStr) ? View.GONE : View.VISIBLE);
            mErrorTip.setText(errorStr);
        }
    }

    private void doPay() {
        // Taps within 500 ms of the last accepted one are dropped so two pay requests are not
        // started.
        if (isFastDoubleClick()) {
            return;
        }
        // A new PwdRequest carrying the typed password is cached on every attempt, so later beans
        // and PwdPaySmsActivity read this attempt's password.
        mPwdRequest = new PwdRequest();
        mPwdRequest.mFrom = 1;
        mPwdRequest.mRequestType = 2;
        mPwdRequest.mPayPass = mSixNumberPwdView.getPwd();
        // 更新request到缓存，支付密码始终需要更新
        BeanRequestCache.getInstance().addBeanRequestToCache(mPwdRequest.getRequestId(), mPwdRequest);
        // Three routes follow. A card that needs an SMS code goes through the password-check bean
        // and then PwdPaySmsActivity; any other card pays directly with DirectPayBean;
        // balance-only uses BalancePayBean. Each shows loading dialog 0, which the response and
        // failure handlers dismiss.
        if (!isOnlyUseBalance()) {
            // Without a card at the selected index, the method returns silently with no dialog,
            // although the password request has already been cached.
            if (mBondCards == null || mBondCards[mPayment.bankCardSelectedIdx] == null) {
                return;
            }
            mBondRequest.mBondCard = mBondCards[mPayment.bankCardSelectedIdx];
            BeanRequestCache.getInstance().addBeanRequestToCache(mBondRequest.getRequestId(), mBondRequest);

            // 如果卡需要进行短信验证，先校验支付密码，再跳转到短信验证页面进行支付；
            // 否则直接调用签约支付接口
            mPwdBean = (PwdCheckBean) PayBeanFactory.getInstance()
                    .getBean(this, 258, "PwdPayActivity");
            // Only the SMS route waits for handleResponse's password-check branch, which then
            // opens the SMS screen.
            if (mBondRequest.mBondCard.payNeedSmsCode()) {
                GlobalUtils.safeShowDialog(this, 0, ResUtils.getString(this, "ebpay_safe_handle"));
                mPwdBean.setResponseCallback(this);
                mPwdBean.execBean();
            } else {
                GlobalUtils.safeShowDialog(this, 0, ResUtils.getString(this, "ebpay_paying"));
                // The statistics events are keyed by mSpNO and end the overall timer as the pay
                // timer starts.
                String sno = (mPayRequest != null) ? mPayRequest.mSpNO : "";
                PayStatisticsUtil.onEvent(mContext, "onekeyClickpay", sno);
                PayStatisticsUtil.onEventEnd(mContext, "timeAllPay", sno);
                PayStatisticsUtil.onEventStart(mContext, "timePay", sno);
                mPayBean = (DirectPayBean) PayBeanFactory.getInstance()
                        .getBean(this, 13, "PwdPayActivity");
                mPayBean.setOneKeyPay(true);
                mPayBean.setResponseCallback(this);
                mPayBean.execBean();
            }
        } else {
            // 纯余额情况下，直接调用余额支付接口
            GlobalUtils.safeShowDialog(this, 0, ResUtils.getString(this, "ebpay_paying"));
            // The bean created with id 14 is matched in handleResponse, which reads its data as a
            // BalancePayResponse.
            BalancePayBean balancePayBean = (BalancePayBean) PayBeanFactory.getInstance()
                    .getBean(this, 14, "PwdPayActivity");
            balancePayBean.setResponseCallback(this);
            balancePayBean.execBean();
        }
    }

    /**
     * Focus is requested first so that getCurrentFocus returns the password box when the keyboard
     * is shown.
     */
    private void showInputMethod() {
        // 申请焦点
        mSixNumberPwdView.requestFocus();
        // 显示键盘，注意拿这个getCurrentFocus()的东西。不要随便延迟执行
        GlobalUtils.showInputMethod(mContext, getCurrentFocus());
    }

    @Override
    public void onClick(View view) {
        // Closing hides the keyboard and cancels the whole payment, with no confirmation, unlike
        // the back key.
        if (view == mCloseBtn) {
            GlobalUtils.hideKeyboard(getActivity());
            PayCallBackManager.cancelPay();
        } else if (view == mSubmitLayout) {
            doPay();
        } else if (view == mForgetPasswd) {
            // 进入忘记密码界面
            PasswordController.getPassWordInstance().fogetPasswd(mContext, new IPwdListener() {

                // After a successful password reset, the error area is hidden, the cached
                // bind-card request is removed, clearTasksTopOf is called with this activity and a
                // toast confirms. A failure does nothing.
                @Override
                public void onSucceed(String type) {
                    // 处理完成忘记密码逻辑
                    if (null != mErroArea) {
                        mErroArea.setVisibility(View.GONE);
                    }
                    // 删除绑卡请求缓存
                    BeanRequestCache.getInstance().removeBeanRequestFromCache(
                            "key_bind_card_request");
                    clearTasksTopOf(PwdPayActivity.this);
                    GlobalUtils.toast(mContext,
                            ResUtils.getString(mContext, "ebpay_set_pwd_success"));
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {
                }
            });
        } else if (view == mPaymentLayout) {
            // The main layout is hidden while the payment dialog is open. onResult, or a prompt
            // button reached from the dialog, shows it again.
            GlobalUtils.safeShowDialog(this, DIALOG_SELECT_PAYMENT, "");
            mPwdPayLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPwdChanged(int length) {
        // For example, five digits keep the pay area disabled and the sixth enables it; deleting
        // one disables it again.
        enableSubmitBtn(length == 6);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Only the payment dialog is built here, from the current response, request, cards,
        // Payment and price, which the dialog clones. Other ids go to the base class.
        if (id == DIALOG_SELECT_PAYMENT) {
            return new SelectPaymentDialog(mContext, mPayResponse, mPayRequest, mBondCards, mPayment, mPayPrice, new OnSelectPaymentListener() {

                @Override
                public void onResult(Payment payment, PayPrice payPrice) {
                    // A null result leaves the dialog open and changes nothing.
                    if (payment == null || payPrice == null) {
                        return;
                    }

                    mPayment = payment;
                    mPayPrice = payPrice;
                    // The dialog's Payment and price are adopted and written into the request
                    // before the card check, so an incomplete card's selection is already stored.
                    storeParams();

                    if (mPayment.bankCardSelectedIdx != Payment.NOT_SELECTED) {
                        // An incomplete card keeps the payment dialog open and raises prompt
                        // dialog 15, which offers to complete it.
                        if (!mBondCards[mPayment.bankCardSelectedIdx].isCompled()) {
                            // 选中的卡信息不完整，提示补全
                            mCardToComplete = mBondCards[mPayment.bankCardSelectedIdx];
                            GlobalUtils.safeShowDialog(PwdPayActivity.this, 15, "");
                            return;
                        }
                    }

                    // After dismissing, the keyboard comes back and the main layout is shown. For
                    // a card, the bond request gets the chosen card so doPay and the SMS screen
                    // use it.
                    GlobalUtils.safeDismissDialog(PwdPayActivity.this, DIALOG_SELECT_PAYMENT);
                    showInputMethod();

                    if (mPayment.bankCardSelectedIdx == Payment.NOT_SELECTED) {
                        mPwdPayLayout.setVisibility(View.VISIBLE);
                        displayPayAmount();
                    } else {
                        mPwdPayLayout.setVisibility(View.VISIBLE);
                        mBondRequest.mBondCard = mBondCards[mPayment.bankCardSelectedIdx];
                        displayPayAmount();
                    }
                }

                @Override
                public void onCountPayAmount(boolean useBalance, boolean useScore, int bankCardIdx,
                                             OnCountPayAmountListener l) {
                    // Dialog recounts use the activity's own local-or-remote path, so the dialog
                    // sees the same mode and flags.
                    countPayAmount(useBalance, useScore, bankCardIdx, l);
                }

                @Override
                public void onNewCard(Payment payment, PayPrice payPrice) {
                    // The new card replaces the selection, so channel activity ids tied to a bound
                    // card are cleared before storeParams writes the request.
                    mPayment = payment;
                    // 用户点击新卡按钮，清除与银行卡相关的活动
                    mPayment.channelActivityIds = null;
                    mPayPrice = payPrice;
                    storeParams();

                    // With a mobile password set, bindCardPay runs only after the check succeeds;
                    // a failed check does nothing. Without one, binding starts directly.
                    if (PayDataCache.getInstance().hasMobilePwd()) {
                        PasswordController.getPassWordInstance().checkPwd(mContext, new IPwdListener() {

                            @Override
                            public void onSucceed(String type) {
                                PayController.getInstance().bindCardPay(mContext, getIntent(), false);
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                            }
                        });
                    } else {
                        PayController.getInstance().bindCardPay(mContext, getIntent(), false);
                    }
                }

            });
        }
        return super.onCreateDialog(id);
    }

    @SuppressLint("NewApi")
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Each prompt is configured again every time it is shown. Most buttons show the main
        // layout again because the code that raised the prompt hid it; the cancel button of dialog
        // 17 does not.
        switch (id) {
            case 11: // 无网络
                PromptDialog dialogNoNetwork = (PromptDialog) dialog;
                dialogNoNetwork.setMessage(getString(ResUtils.string(this, "ebpay_no_network")));
                dialogNoNetwork.setCanceledOnTouchOutside(false);
                dialogNoNetwork.setNegativeBtn(ResUtils.string(this, "ebpay_cancel"), new OnClickListener() {

                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(PwdPayActivity.this, 11);
                        mPwdPayLayout.setVisibility(View.VISIBLE);
                    }
                });
                dialogNoNetwork.setPositiveBtn(ResUtils.string(this, "ebpay_setting"), new OnClickListener() {

                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(PwdPayActivity.this, 11);
                        try {
                            // Opening system settings is guarded; if no activity handles the
                            // intent, the error is logged and the layout is still shown.
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        } catch (Exception e) {
                            LogUtil.errord(TAG, "onPrepareDialog. DIALOG_NO_NETWORK. onClick" + e.toString());
                        }
                        mPwdPayLayout.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 12: // 后台错误
                PromptDialog dialogBackEndError = (PromptDialog) dialog;
                // mDialogMsg is filled before dialog 12 is shown, for example by handleFailure,
                // falling back to a generic string when the error text is empty.
                dialogBackEndError.setMessage(mDialogMsg);
                dialogBackEndError.setCanceledOnTouchOutside(false);
                dialogBackEndError.setPositiveBtn(ResUtils.string(this, "ebpay_confirm"), new OnClickListener() {

                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(PwdPayActivity.this, 12);
                        mPwdPayLayout.setVisibility(View.VISIBLE);
                    }
                });
                dialogBackEndError.hideNegativeButton();
                break;
            case 17: // 联系客服
                PromptDialog promptDialog = (PromptDialog) dialog;
                promptDialog.setMessage(mDialogMsg);
                promptDialog.setCanceledOnTouchOutside(false);
                promptDialog.setNegativeBtn(ResUtils.string(mContext, "ebpay_cancel"), new OnClickListener() {

                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(PwdPayActivity.this, 17);
                    }
                });
                promptDialog.setPositiveBtn(ResUtils.getString(mContext, "ebpay_call_kefu"),
                        new OnClickListener() {

                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(PwdPayActivity.this, 17);
                                // Dials the help number from resources and restores the main
                                // layout.
                                Uri uri = Uri.parse("tel:"
                                        + ResUtils.getString(mContext, "wallet_base_help_phone_no"));
                                startActivity(new Intent(Intent.ACTION_DIAL, uri));
                                mPwdPayLayout.setVisibility(View.VISIBLE);
                            }
                        });
                break;
            case 18: // 确认放弃支付
                PromptDialog dialogAbandonPayConfirm = (PromptDialog) dialog;
                dialogAbandonPayConfirm.setCanceledOnTouchOutside(false);
                // A balance-charge request uses its own abandon message and positive label.
                // Confirming cancels the payment; cancelling returns to password entry.
                if (mPayRequest.isBalanceCharge()) {
                    dialogAbandonPayConfirm
                            .setMessage(ResUtils.getString(mContext, "ebpay_confirm_abandon_balance_charge"));
                } else {
                    dialogAbandonPayConfirm
                            .setMessage(ResUtils.getString(mContext, "ebpay_confirm_abandon_pay"));
                }
                dialogAbandonPayConfirm.setNegativeBtn(ResUtils.string(mContext, "ebpay_cancel"),
                        new OnClickListener() {

                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(PwdPayActivity.this,
                                        18);
                                mPwdPayLayout.setVisibility(View.VISIBLE);
                            }
                        });

                int buttonResId = ResUtils.string(mContext, "ebpay_abandon_pay");
                if (mPayRequest.isBalanceCharge()) {
                    buttonResId = ResUtils.string(mContext, "ebpay_abandon_balance_charge");
                }
                dialogAbandonPayConfirm.setPositiveBtn(buttonResId,
                        new OnClickListener() {

                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(PwdPayActivity.this,
                                        18);
                                PayCallBackManager.cancelPay();
                            }
                        });
                break;
            case 15: // 补全卡信息
                PromptDialog dialogCompleteCard = (PromptDialog) dialog;
                dialogCompleteCard.setMessage(ResUtils.getString(mContext, "ebpay_tip_complete"));
                dialogCompleteCard.setCanceledOnTouchOutside(false);
                dialogCompleteCard.setNegativeBtn(ResUtils.string(mContext, "ebpay_cancel_fill_info"),
                        new OnClickListener() {

                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(PwdPayActivity.this, 15);
                                mPwdPayLayout.setVisibility(View.VISIBLE);
                            }
                        });
                dialogCompleteCard.setPositiveBtn(ResUtils.string(mContext, "ebpay_fill_info"),
                        new OnClickListener() {

                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(PwdPayActivity.this, 15);
                                // Before completion the response is stored so the completion flow
                                // reads current data. With a mobile password, completion waits for
                                // a successful check; a failed check leaves the card incomplete.
                                if (PayDataCache.getInstance().hasMobilePwd()) {
                                    PasswordController.getPassWordInstance().checkPwd(PwdPayActivity.this, new IPwdListener() {

                                        @Override
                                        public void onSucceed(String type) {
                                            mPayResponse.storeResponse(mContext);
                                            PayController.getInstance().completeCardPay(mContext, mCardToComplete);
                                        }

                                        @Override
                                        public void onFail(int errCode, String errMsg) {
                                        }
                                    });
                                } else {
                                    mPayResponse.storeResponse(mContext);
                                    PayController.getInstance().completeCardPay(mContext, mCardToComplete);
                                }
                                mPwdPayLayout.setVisibility(View.VISIBLE);
                            }
                        });
                break;
            case DIALOG_SELECT_PAYMENT:
                super.onPrepareDialog(id, dialog);
                // set width
                int width = DisplayUtils.getDisplayWidth(mContext);
                // The payment dialog is the display width less 20dp in pixels. For example, on a
                // 1080-pixel-wide screen where 20dp is 60 px, it is 1020 px wide and as tall as
                // its content.
                int margin = DisplayUtils.dip2px(mContext, 20.0F);
                width -= margin;
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    /**
     * Turns a remote count into a PayPrice. Totals come from PayDataCache rather than the
     * response. A part is enabled only when its amount is non-empty and non-zero, so "0.00"
     * disables it because BigDecimal compareTo ignores scale.
     */
    private PayPrice getPayPriceFromCalcPaymentResponse(CalcPaymentResponse response) {
        PayRequest.PayPrice payPrice = new PayRequest.PayPrice();
        payPrice.balanceTotalAmount = PayDataCache.getInstance().getCanBalance();
        payPrice.balanceAmount = response.balance_trans_amount;
        payPrice.balanceIsEnable = !Utils.isEmptyNumeric(response.balance_trans_amount);
        payPrice.balanceTip = response.balance_select_desc;
        if (!(Boolean) mPreCheckBalanceState.first) {
            payPrice.balanceTip = (String) mPreCheckBalanceState.second;
        }
        payPrice.scoreIsEnable = !Utils.isEmptyNumeric(response.score_trans_amount);
        payPrice.scoreTotalAmount = PayDataCache.getInstance().getTotalScore();
        payPrice.scoreAmount = response.score_trans_amount;
        payPrice.scoreTransFen = response.score_trans_fen;
        payPrice.scoreTip = response.score_select_desc;

        payPrice.easyPrice = response.easypay_amount;
        payPrice.easyTip = response.easypay_select_desc;
        return payPrice;
    }

    @Override
    protected void onBeanExecFailureWithErrContent(int beanId, int errCode,
                                                   String errMsg, Object errContent) {
        // Loading dialog 0 is dismissed before choosing between the SMS route and the base
        // handling.
        GlobalUtils.safeDismissDialog(this, 0);
        // 保存错误内容到mErrContent，用于接下来的业务逻辑
        if (null != errContent) {
            // Content of another type is ignored, and mErrContent keeps its earlier value.
            if (errContent instanceof ErrorContentResponse) {
                mErrContent = (ErrorContentResponse) errContent;
            }
        }
        // The SMS route needs all of these: error 100015, error content with use_vcode_to_pay
        // equal to "1", and a selected card. For example, the same error during balance-only
        // payment goes to the base class.
        if (errCode != 100015 || mErrContent == null
                || !"1".equals(mErrContent.use_vcode_to_pay) || isOnlyUseBalance()) {
            // 不需要通过验证码支付的情况，直接使用父类方法
            super.onBeanExecFailureWithErrContent(beanId, errCode, errMsg, errContent);
        } else {    // 100015输错后
                    // 密码错误的情况，清空密码的内容，然后显示错误提示语；用户可重新输入。
            mSixNumberPwdView.resetPwd();
            // The error is also shown here, behind the SMS screen, so the user still sees it after
            // coming back.
            showErrorTextView(errMsg);
            mErroArea.setVisibility(View.VISIBLE);
            mForgetPasswd.setVisibility(View.VISIBLE);
            mPwdPayLayout.setVisibility(View.GONE);

            mBondRequest.mBondCard = mBondCards[mPayment.bankCardSelectedIdx];
            // The password is dropped from the request and the code-pay flag is added, so
            // PwdPaySmsActivity pays by SMS code alone; pay_by_smscode tells it to fetch the code
            // at once.
            mPwdRequest.mPayPass = null;
            mPwdRequest.mUseVcodeToPay = mErrContent.use_vcode_to_pay;
            Intent intent = new Intent();
            intent.setClass(this, PwdPaySmsActivity.class);

            // 更新request到缓存
            BeanRequestCache.getInstance().addBeanRequestToCache(mBondRequest.getRequestId(), mBondRequest);
            BeanRequestCache.getInstance().addBeanRequestToCache(mPwdRequest.getRequestId(), mPwdRequest);
            // 直接输入错误密码需要直接获取验证码到界面填写
            intent.putExtra("pay_by_smscode", true);
            startActivityForResultWithoutAnim(intent, RESULTFROM_PWDPAYSMSACTIVITY);
        }
    }

    @Override
    public void handleResponse(int id, Object data, String message) {
        // The password-check bean succeeded, so the card and the checked password go into the
        // cached requests and the SMS screen finishes the payment. Unlike the error route, the
        // password is kept.
        if (mPwdBean != null && id == mPwdBean.getBeanId()) {
            GlobalUtils.safeDismissDialog(this, 0);
            mBondRequest.mBondCard = mBondCards[mPayment.bankCardSelectedIdx];
            mPwdRequest.mPayPass = mSixNumberPwdView.getPwd();

            Intent intent = new Intent();
            intent.setClass(this, PwdPaySmsActivity.class);
            // 更新request到缓存
            BeanRequestCache.getInstance().addBeanRequestToCache(mBondRequest.getRequestId(), mBondRequest);
            BeanRequestCache.getInstance().addBeanRequestToCache(mPwdRequest.getRequestId(), mPwdRequest);
            startActivityForResultWithoutAnim(intent, RESULTFROM_PWDPAYSMSACTIVITY);
            mPwdPayLayout.setVisibility(View.GONE);
        } else if (id == 14) {
            // 余额支付成功
            GlobalUtils.safeDismissDialog(this, 0);
            // A missing or invalid balance response only dismisses the loading dialog. A valid one
            // copies its notice, pay-type and coupon texts into the result screen's content.
            BalancePayResponse balance = (BalancePayResponse) data;
            if (balance != null && balance.checkResponseValidity()) {
                PayResultContent contentResponse = new PayResultContent();
                contentResponse.notify = balance.notify;
                contentResponse.paytype_desc = balance.paytype_desc;
                contentResponse.coupon_msg = balance.coupon_msg;
                contentResponse.coupon_find_prompt = balance.coupon_find_prompt;
                PayController.getInstance().paySucess(this, contentResponse, false);
            }
        } else if (id == 16) {
            GlobalUtils.safeDismissDialog(getTopActivity(), 0);
            // 第一次远程计算
            if (mFirstRemoteCalculate) {
                // The first remote result settles the mode as remote and brings up the keyboard.
                // Later recounts start remote at once.
                mUseLocalCalculate = false;
                mFirstRemoteCalculate = false;
                showInputMethod();
            }
            CalcPaymentResponse response = (CalcPaymentResponse) data;

            // An empty activity id clears the request's channel discount ids instead of storing an
            // empty string.
            if (!TextUtils.isEmpty(response.attended_bank_activity_list_id)) {
                mPayRequest.setmChannelDiscountIds(response.attended_bank_activity_list_id);
            } else {
                mPayRequest.setmChannelDiscountIds(null);
            }

            PayRequest.PayPrice payPrice = getPayPriceFromCalcPaymentResponse(response);
            if (response.attended_bank_activity_list_id != null) {
                // When the response names an attended activity, the pre-discount amount is shown
                // struck through above the payable amount.
                mPriceBeforeChannel.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线并加清晰
                mPriceBeforeChannel.getPaint().setAntiAlias(true);
                mPriceBeforeChannel
                        .setText(String.format(ResUtils.getString(mContext, "bd_wallet_yuan"),
                                StringUtils.fen2Yuan(response.amount_before_channel)));
                mPriceBeforeChannel.setVisibility(View.VISIBLE);
            } else {
                mPriceBeforeChannel.setVisibility(View.GONE);
            }
            // Results go to whichever listener started the remote count: the onCreate listener or
            // the payment dialog.
            mOnCountPayAmountListener.onDone(OnCountPayAmountListener.SUCCESS, payPrice, response.attended_bank_activity_list_id, response.channel_activity_desc);
        } else {
            super.handleResponse(id, data, message);
        }
    }

    @Override
    public void handleFailure(int id, int errCode, String errMsg) {
        // Loading dialog 0 is dismissed for every bean before the cases below.
        LogUtil.d(TAG, "handleFailure. beanId = " + id + ", errcode = " + errCode
                + ", err msg = " + errMsg);
        GlobalUtils.safeDismissDialog(this, 0);

        // Failures of the three pay beans (balance 14, password check, direct card 13) keep the
        // user on this screen: a wrong password clears the box for another try, while other errors
        // hide the layout behind a prompt.
        if (id == 14
                || (mPwdBean != null && id == mPwdBean.getBeanId())
                || id == 13) {
            GlobalUtils.safeDismissDialog(this, 0);
            // 密码错误的情况，清空密码的内容，然后显示错误提示语；用户可重新输入
            if (errCode == 100015) {
                // Error 100015 clears the password, reopens the keyboard and shows the error with
                // the forgot-password link.
                mSixNumberPwdView.resetPwd();
                showInputMethod();
                showErrorTextView(errMsg);
                mErroArea.setVisibility(View.VISIBLE);
                mForgetPasswd.setVisibility(View.VISIBLE);
                // 密码连续3此输入错误，跳出密码页重新获取短信验证码的情况，
                // 清空密码的内容，然后显示错误提示语；
            } else if (errCode == 100018) {
                // Error 100018 is handled like 100015 except that the keyboard is not reopened.
                mSixNumberPwdView.resetPwd();
                showErrorTextView(errMsg);
                mErroArea.setVisibility(View.VISIBLE);
                mForgetPasswd.setVisibility(View.VISIBLE);
            } else if (errCode == -8) {
                // Error -8 raises prompt 11, whose message is the no-network string.
                GlobalUtils.safeShowDialog(this, 11, "");
                mPwdPayLayout.setVisibility(View.GONE);
            } else {
                mDialogMsg = TextUtils.isEmpty(errMsg) ? ResUtils.getString(mContext, "fp_get_data_fail") : errMsg;
                GlobalUtils.safeShowDialog(this, 12, "");
                mPwdPayLayout.setVisibility(View.GONE);
            }
            if (id == 13) {
                // Only a direct card payment failure is recorded, with the error code as the event
                // value.
                PayStatisticsUtil.onEvent(mContext, "onekeyPayAcceptFail", String.valueOf(errCode));
            }
        } else if (id == 16) {
            super.handleFailure(id, errCode, errMsg);
            // 第一次远程计算
            if (mFirstRemoteCalculate) {
                // A failed first remote count falls back to local mode for good, since
                // mFirstRemoteCalculate becomes false and no further remote recount is started.
                // The listener then gets FAIL with a null price.
                mUseLocalCalculate = true;
                mFirstRemoteCalculate = false;
                showInputMethod();
            }
            // 计算支付金额失败
            mOnCountPayAmountListener.onDone(OnCountPayAmountListener.FAIL, null, null, null);
        } else if (id == 12) {
            super.handleFailure(id, errCode, errMsg);
        } else if (errCode == -8) {
            // For other beans, -8 shows prompt 11 without hiding the main layout, and any other
            // error is shown inline.
            GlobalUtils.safeShowDialog(this, 11, "");
        } else {
            showErrorTextView(errMsg);
            mErroArea.setVisibility(View.VISIBLE);
            mForgetPasswd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those read in onCreate. The card array is not saved and is rebuilt from
        // the restored response; the password request is not saved either.
        outState.putSerializable("mBondRequest", mBondRequest);
        outState.putSerializable("mPayRequest", mPayRequest);
        outState.putSerializable("mPayResponse", mPayResponse);
        outState.putSerializable("mPayment", mPayment);
        outState.putSerializable("mPayPrice", mPayPrice);
        outState.putBoolean("mUseLocalCalculate", mUseLocalCalculate);
        outState.putBoolean("mFirstRemoteCalculate", mFirstRemoteCalculate);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation through prompt 18 instead of finishing; only its positive
        // button cancels the payment.
        GlobalUtils.safeShowDialog(this, 18, "");
        mPwdPayLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Beans were created with the tag "PwdPayActivity", equal to TAG, so this releases every
        // bean this screen requested.
        BeanManager.getInstance().removeAllBeans(TAG);
    }


    /**
     * A click inside 500 ms of the last accepted one is rejected without moving lastClickTime. For
     * example, taps at 1000, 1300 and 1600 ms: the first passes, the second is rejected, and the
     * third passes because it is 600 ms after 1000. A zero or negative gap also passes.
     */
    protected boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the SMS screen shows the password layout again, whatever the result
        // code.
        if (requestCode == RESULTFROM_PWDPAYSMSACTIVITY) {
            mPwdPayLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented by SelectPaymentDialog; BankCardItemManager calls it when a different row is
     * tapped in an enabled list.
     */
    interface OnBankCardItemClickListener {
        public boolean onBankCardItemClick(int index);
    }

    /**
     * Links SelectPaymentDialog to the activity: onResult confirms a selection, onNewCard asks to
     * bind a new card and onCountPayAmount asks for a price.
     */
    interface OnSelectPaymentListener {
        public void onResult(Payment payment, PayPrice payPrice);

        public void onNewCard(Payment payment, PayPrice payPrice);

        public void onCountPayAmount(boolean useBalance, boolean useScore, int bankCardIdx,
                                     OnCountPayAmountListener l);
    }

    /**
     * On FAIL the price and both channel strings are null.
     */
    interface OnCountPayAmountListener {
        public static final int SUCCESS = 0;
        public static final int FAIL = -1;

        public void onDone(int resultCode, PayRequest.PayPrice payPrice, String attendedChannelActivityIds,
                           String channelActivityDesc);
    }

    /**
     * The user's choice of balance, score and card, plus the channel activity of the chosen card.
     * It is Serializable so it can be saved in the Bundle, and every field is a primitive or a
     * String, so a clone is independent of the original.
     */
    private static class Payment implements Serializable, Cloneable {
        private static final long serialVersionUID = 5803112233141910015L;
        public static final int NOT_SELECTED = -1;
        public boolean balanceSelected;
        public boolean scoreSelected;
        public int bankCardSelectedIdx;
        public String channelActivityIds;
        public String channelActivityDesc;

        public Payment() {
            balanceSelected = false;
            scoreSelected = false;
            bankCardSelectedIdx = NOT_SELECTED;
            channelActivityIds = null;
            channelActivityDesc = null;
        }

        @Override
        protected Payment clone() {
            Payment payment = null;
            try {
                payment = (Payment) super.clone();
            } catch (CloneNotSupportedException e) {
                LogUtil.errord(TAG, e.toString());
            }
            return payment;
        }
    }

    /**
     * View tag on the balance and score rows, read by updateCheckBox to pick the colour and check
     * drawable.
     */
    private static class ViewEnabledSeledTag {
        boolean enabled;
        boolean selected;

        public ViewEnabledSeledTag(boolean enabled, boolean selected) {
            this.enabled = enabled;
            this.selected = selected;
        }
    }

    /**
     * Builds one row per card inside the parent and draws their radio marks and discount text. A
     * tap only asks the listener to recount; the marked row moves only when updateBankCardActivity
     * is called with the new index.
     */
    private static class BankCardItemManager implements View.OnClickListener {
        private Context mMgrContext;
        private ViewGroup mParent;
        private int mCurrentSelected;
        private String mCurrentBankDiscountDesc;
        private OnBankCardItemClickListener mOnItemClickListener;
        private boolean mBankCardListEnabled = true;
        private String mBankCardListDisableTip;

        private RelativeLayout getItemLayout(LinearLayout layout) {
            return (RelativeLayout) layout.findViewById(ResUtils.id(mMgrContext, "bankcard_layout"));
        }

        private TextView getItemDescView(LinearLayout layout) {
            return (TextView) layout.findViewById(ResUtils.id(mMgrContext, "bankcard_name"));
        }

        private ImageView getItemRadioButton(LinearLayout layout) {
            return (ImageView) layout.findViewById(ResUtils.id(mMgrContext, "bankcard_select"));
        }

        private TextView getItemDiscountView(LinearLayout layout) {
            return (TextView) layout.findViewById(ResUtils.id(mMgrContext, "bankcard_discount"));
        }

        /**
         * The tag is stored on the row's inner content layout, which is also the click target.
         */
        private ViewIdxSeledTag getTag(LinearLayout layout) {
            return (ViewIdxSeledTag) getItemLayout(layout).getTag();
        }

        private void setBankCardRadioSel(LinearLayout layout, boolean selected) {
            getTag(layout).selected = selected;
            updateBankCardRadio(layout);
        }

        /**
         * A disabled list shows no mark on any row, even the selected one.
         */
        private void updateBankCardRadio(LinearLayout layout) {
            ImageView radioView = getItemRadioButton(layout);
            if (mBankCardListEnabled && getTag(layout).selected) {
                radioView.setImageResource(ResUtils.drawable(mMgrContext, "ebpay_pwdpay_radio_sel"));
            } else {
                radioView.setImageResource(0);
            }
        }

        /**
         * mCurrentSelected may be -1, in which case no row is marked.
         */
        public BankCardItemManager(LinearLayout parent, int defaultSelected, String defaultDiscount, OnBankCardItemClickListener listener) {
            mMgrContext = parent.getContext();
            mParent = parent;
            mCurrentSelected = defaultSelected;
            mCurrentBankDiscountDesc = defaultDiscount;
            mOnItemClickListener = listener;
            if (mCurrentSelected >= 0) {
                mBankCardListEnabled = true;
            }
        }

        public boolean getBankCardListEnabled() {
            return mBankCardListEnabled;
        }

        /**
         * The disable tip is replaced only when disabling, and it is toasted when a row of a
         * disabled list is tapped.
         */
        public void enableBankCardList(boolean enabled, String disableTip) {
            int color = enabled ? ResUtils.getColor(mMgrContext, "bd_wallet_dialog_contenttext") : ResUtils.getColor(mMgrContext, "bd_wallet_pwdpay_light_gray");
            if (!enabled) {
                mBankCardListDisableTip = disableTip;
            }
            mBankCardListEnabled = enabled;
            for (int i = 0, c = mParent.getChildCount(); i < c; ++i) {
                LinearLayout itemLayout = (LinearLayout) mParent.getChildAt(i);
                getItemDescView(itemLayout).setTextColor(color);
                updateBankCardRadio(itemLayout);
            }
        }

        /**
         * Moves the mark to the given index and shows the discount text only on that row, when it
         * is non-null. For example, index 2 with "x" marks row 2 and shows "x" there, hiding every
         * other row's discount.
         */
        public void updateBankCardActivity(int current, String bankDiscountDesc) {
            mCurrentSelected = current;
            mCurrentBankDiscountDesc = bankDiscountDesc;
            for (int i = 0, c = mParent.getChildCount(); i < c; ++i) {
                LinearLayout itemLayout = (LinearLayout) mParent.getChildAt(i);
                TextView discountView = getItemDiscountView(itemLayout);
                setBankCardRadioSel(itemLayout, i == mCurrentSelected);
                discountView.setVisibility(View.GONE);
                if (i == mCurrentSelected && mCurrentBankDiscountDesc != null) {
                    discountView.setText(mCurrentBankDiscountDesc);
                    discountView.setVisibility(View.VISIBLE);
                }
            }
        }

        public void addItems(BondCard[] cards) {
            if (cards == null) {
                return;
            }
            View lastDivider = null;
            for (int i = 0; i < cards.length; ++i) {
                BondCard card = cards[i];
                // Rows are inflated without a parent and then appended, and each tag records the
                // card's array index used by onClick.
                LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(mMgrContext).inflate(ResUtils.layout(mMgrContext, "ebpay_pwdpay_payment_select_item"), null);
                RelativeLayout contentLayout = getItemLayout(itemLayout);
                contentLayout.setTag(new ViewIdxSeledTag(i, i == mCurrentSelected));
                contentLayout.setOnClickListener(this);
                getItemDescView(itemLayout).setText(Utils.getCardDesc(mMgrContext, card));

                lastDivider = itemLayout.findViewById(ResUtils.id(mMgrContext, "divider"));
                updateBankCardRadio(itemLayout);

                mParent.addView(itemLayout);
            }
            // When the maximum card count is reached, the last row's divider is hidden, in step
            // with the new-card entry being hidden in initViews.
            if (Utils.isMaximumBondCards()) {
                lastDivider.setVisibility(View.GONE);
            }
            updateBankCardActivity(mCurrentSelected, mCurrentBankDiscountDesc);

        }

        public void onClick(View view) {
            // A tap on the already selected row does nothing.
            if (mBankCardListEnabled) {
                int index = ((ViewIdxSeledTag) view.getTag()).idx;
                if (index == mCurrentSelected) {
                    return;
                }
                if (mOnItemClickListener.onBankCardItemClick(index)) {
                    return;
                }
            } else {
                Utils.toastIfNotEmpty(mMgrContext, mBankCardListDisableTip);
            }
        }

        private class ViewIdxSeledTag {
            int idx;
            boolean selected;

            public ViewIdxSeledTag(int index, boolean selected) {
                this.idx = index;
                this.selected = selected;
            }
        }
    }

    private static class SelectPaymentDialog extends Dialog implements View.OnClickListener, OnBankCardItemClickListener, OnCountPayAmountListener {
        private Context mDlgContext;
        private PayRequest mPayRequest;
        private BondCard[] mBondCards;
        private OnSelectPaymentListener mOnResultListener;
        // 布局文件中的全局变量
        private LinearLayout mConfirmLayout;
        private Button mConfirm;
        private LinearLayout mBankCardListLayout;
        private TextView mNewCard;
        private BankCardItemManager mBankCardItemManager;
        private TextView mBalanceTip;
        private TextView mScoreTip;
        // 当前对象私有数据
        private Payment mPayment;
        private PayPrice mPayPrice;
        private Payment mTempPayment;

        /**
         * Works on clones of the Payment and price, so the activity's copies change only through
         * onResult or onNewCard. With no card selected, the default card is marked so the list
         * opens with a choice, for example index 1 for cards [incomplete, complete].
         */
        SelectPaymentDialog(Context context, DirectPayContentResponse response, PayRequest request, BondCard[] cards, Payment payment, PayRequest.PayPrice payPrice, OnSelectPaymentListener listener) {
            super(context, ResUtils.style(context, "EbpayPromptDialog"));
            mDlgContext = context;
            mPayRequest = request;
            mBondCards = cards;
            mPayment = payment.clone();
            mPayPrice = payPrice.clone();
            mOnResultListener = listener;

            if (mPayment.bankCardSelectedIdx == Payment.NOT_SELECTED) {
                mPayment.bankCardSelectedIdx = Utils.getDefaultBankCardIdx(this.mBondCards);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The dialog cannot be dismissed by back or outside taps, so it is left through
            // confirm or new card.
            setCancelable(false);
            setCanceledOnTouchOutside(false);

            setContentView(ResUtils.layout(mDlgContext, "ebpay_pwdpay_payment_select"));
            initViews();
        }

        /**
         * Sets the text from the first '(' to the end at 12dp. For example, in "abc(xyz)" the
         * characters from index 3 to 8 are reduced.
         */
        private SpannableStringBuilder adjustTextFont(String originValue) {
            SpannableStringBuilder style = new SpannableStringBuilder(originValue);
            style.setSpan(new AbsoluteSizeSpan(12, true), originValue.indexOf('('),
                    originValue.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return style;
        }

        private void updateCheckBox(TextView tipView) {
            int drawableId = 0;
            ViewEnabledSeledTag tag = (ViewEnabledSeledTag) tipView.getTag();
            // A disabled option is greyed with the disabled check whatever its selected flag; an
            // enabled one shows selected or empty.
            if (!tag.enabled) {
                tipView.setTextColor(ResUtils.getColor(mDlgContext, "bd_wallet_pwdpay_light_gray"));
                drawableId = ResUtils.drawable(mDlgContext, "ebpay_pwdpay_check_disable");
            } else {
                tipView.setTextColor(ResUtils.getColor(mDlgContext, "bd_wallet_dialog_contenttext"));
                if (tag.selected) {
                    drawableId = ResUtils.drawable(mDlgContext, "ebpay_pwdpay_check_sel");
                } else {
                    drawableId = ResUtils.drawable(mDlgContext, "ebpay_pwdpay_check_bg");
                }
            }
            tipView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        }

        private void initBalance() {
            String textFormat = ResUtils.getString(mDlgContext, "ebpay_pwdpay_balance_pre");
            mBalanceTip = (TextView) findViewById(ResUtils.id(mDlgContext, "balance_tip"));
            // The balance line is formatted with the total balance and the amount this payment
            // would use.
            mBalanceTip.setText(adjustTextFont(String.format(textFormat,
                    StringUtils.fen2Yuan(mPayPrice.balanceTotalAmount),
                    StringUtils.fen2Yuan(mPayPrice.balanceAmount))));
            mBalanceTip.setOnClickListener(this);
            mBalanceTip.setTag(new ViewEnabledSeledTag(mPayPrice.balanceIsEnable, mPayment.balanceSelected));
            updateCheckBox(mBalanceTip);
        }

        private void initScore() {
            String textFormat = ResUtils.getString(mDlgContext, "ebpay_pwdpay_score_pre");
            mScoreTip = (TextView) findViewById(ResUtils.id(mDlgContext, "score_tip"));
            mScoreTip.setOnClickListener(this);
            // The score line is formatted with total score, its value through fen2Yuan, and the
            // score this payment would use, with empty numbers shown as "0".
            mScoreTip.setText(adjustTextFont(String.format(textFormat,
                    Utils.getDisplayNumber(mPayPrice.scoreTotalAmount),
                    StringUtils.fen2Yuan(mPayPrice.scoreTransFen),
                    Utils.getDisplayNumber(mPayPrice.scoreAmount))));
            mScoreTip.setTag(new ViewEnabledSeledTag(mPayPrice.scoreIsEnable, mPayment.scoreSelected));
            updateCheckBox(mScoreTip);
        }

        private void initBankCardList() {
            boolean enable = true;
            // A zero or empty card amount means balance and score cover the order: the card list
            // is disabled with easyTip, new card is greyed and confirm stays enabled. Otherwise
            // confirm needs at least one card.
            if (Utils.isEmptyNumeric(mPayPrice.easyPrice)) {
                mBankCardItemManager.enableBankCardList(false, mPayPrice.easyTip);
                mNewCard.setTextColor(ResUtils.getColor(mDlgContext, "bd_wallet_pwdpay_light_gray"));
            } else {
                mBankCardItemManager.enableBankCardList(true, null);
                mNewCard.setTextColor(ResUtils.getColor(mDlgContext, "ebpay_blue"));
                enable = (mBondCards != null && mBondCards.length > 0);
            }

            // mTempPayment is non-null only after a successful recount, when the rows must follow
            // the new selection; it is cleared here after use.
            if (mTempPayment != null) {
                mTempPayment = null;
                mBankCardItemManager.updateBankCardActivity(mPayment.bankCardSelectedIdx, mPayment.channelActivityDesc);
            }

            enableConfirmButton(enable);
        }

        private void enableConfirmButton(boolean value) {
            mConfirm.setEnabled(value);
            if (value) {
                mConfirm.setTextColor(ResUtils.getColor(mDlgContext, "ebpay_white"));
            } else {
                mConfirm.setTextColor(ResUtils.getColor(mDlgContext, "ebpay_gray_disable"));
            }
        }

        private void initViews() {
            mBankCardListLayout = (LinearLayout) findViewById(ResUtils.id(mDlgContext, "bankcard_layout"));
            mBankCardItemManager = new BankCardItemManager(mBankCardListLayout, mPayment.bankCardSelectedIdx, mPayment.channelActivityDesc, this);
            mBankCardItemManager.addItems(mBondCards);

            mConfirmLayout = (LinearLayout) findViewById(ResUtils.id(mDlgContext, "confirm_layout"));
            mConfirmLayout.setOnClickListener(this);
            mConfirm = (Button) findViewById(ResUtils.id(mDlgContext, "confirm"));
            mNewCard = (TextView) findViewById(ResUtils.id(mDlgContext, "new_card"));
            mNewCard.setOnClickListener(this);
            if (Utils.isMaximumBondCards()) {
                mNewCard.setVisibility(View.GONE);
            }

            displayCountPayAmountResult();
        }

        /**
         * Redraws all three sections from mPayment and mPayPrice, once at creation and again after
         * each onDone.
         */
        private void displayCountPayAmountResult() {
            initScore();
            initBalance();
            initBankCardList();
        }

        /**
         * A null argument keeps that part of the selection. Balance and score amounts are written
         * into the shared request at once, before the recount. The proposed selection lives in
         * mTempPayment until onDone accepts it.
         */
        private void triggerCountPayment(Boolean useBalance, Boolean useScore, Integer newBankCardIdx) {
            mTempPayment = mPayment.clone();

            if (useBalance != null) {
                mTempPayment.balanceSelected = useBalance.booleanValue();
                if (useBalance) {
                    mPayRequest.setmBalancePayAmount(mPayPrice.balanceAmount);
                } else {
                    mPayRequest.setmBalancePayAmount(null);
                }
            }
            if (useScore != null) {
                mTempPayment.scoreSelected = useScore.booleanValue();
                if (useScore) {
                    mPayRequest.setmScorePayAmount(mPayPrice.scoreAmount);
                } else {
                    mPayRequest.setmScorePayAmount(null);
                }
            }
            if (newBankCardIdx != null) {
                mTempPayment.bankCardSelectedIdx = newBankCardIdx.intValue();
            }

            mOnResultListener.onCountPayAmount(mTempPayment.balanceSelected, mTempPayment.scoreSelected,
                    mTempPayment.bankCardSelectedIdx, this);
        }

        public void onClick(View view) {
            if (view == mBalanceTip) {
                // A disabled option toasts its tip, if any, instead of toggling.
                if (view == mBalanceTip && !mPayPrice.balanceIsEnable) {
                    Utils.toastIfNotEmpty(mDlgContext, mPayPrice.balanceTip);
                    return;
                }
                triggerCountPayment(!mPayment.balanceSelected, null, null);
            } else if (view == mScoreTip) {
                if (view == mScoreTip && !mPayPrice.scoreIsEnable) {
                    Utils.toastIfNotEmpty(mDlgContext, mPayPrice.scoreTip);
                    return;
                }
                triggerCountPayment(null, !mPayment.scoreSelected, null);
            } else if (view == mConfirmLayout) {
                if (mConfirm.isEnabled()) {
                    // Confirming while the card list is disabled turns the choice into balance and
                    // score only, clearing the card and its channel data.
                    if (!mBankCardItemManager.getBankCardListEnabled()) {
                        mPayment.bankCardSelectedIdx = -1;
                        mPayment.channelActivityDesc = null;
                        mPayment.channelActivityIds = null;
                    }
                    mOnResultListener.onResult(mPayment, mPayPrice);
                } else {
                    Utils.toastIfNotEmpty(mDlgContext, mPayPrice.easyTip);
                }
            } else if (view == mNewCard) {
                // New card works only while the card list is enabled; otherwise the card tip is
                // toasted.
                if (mBankCardItemManager.getBankCardListEnabled()) {
                    mOnResultListener.onNewCard(mPayment, mPayPrice);
                } else {
                    Utils.toastIfNotEmpty(mDlgContext, mPayPrice.easyTip);
                }
            }
        }

        @Override
        public boolean onBankCardItemClick(int index) {
            // The index is only proposed here; the mark moves after onDone accepts the recount.
            triggerCountPayment(null, null, index);
            return true;
        }

        @Override
        public void onDone(int result, PayRequest.PayPrice payPrice, String attendedChannelActivityIds,
                           String channelActivityDesc) {
            // On success the proposed selection becomes current, with balance switched off if the
            // new price disables it. On failure the proposal is dropped and the last good price
            // and selection are drawn again.
            if (mTempPayment != null && result == OnCountPayAmountListener.SUCCESS) {
                mPayPrice = payPrice;
                mTempPayment.channelActivityDesc = channelActivityDesc;
                mTempPayment.channelActivityIds = attendedChannelActivityIds;

                if (!mPayPrice.balanceIsEnable) {
                    mTempPayment.balanceSelected = false;
                }

                mPayment = mTempPayment.clone();
            } else {
                mTempPayment = null;
            }

            displayCountPayAmountResult();
        }
    }

    private static class Utils {
        /**
         * Returns -1 for a null or empty array. Otherwise it returns the first card with complete
         * info, or 0 when none is complete. For example, [incomplete, complete, complete] gives 1,
         * and [incomplete, incomplete] gives 0.
         */
        public static int getDefaultBankCardIdx(BondCard[] bondCards) {
            // 无可用银行卡时，返回-1
            if (null == bondCards || 0 == bondCards.length) {
                return Payment.NOT_SELECTED;
            }
            int defaultBankCardIdx = 0;
            for (BondCard card : bondCards) {
                if (card.isCompled()) {
                    break;
                }
                defaultBankCardIdx++;
            }
            // 没有信息完整的卡时，默认选择第一张
            if (defaultBankCardIdx >= bondCards.length) {
                defaultBankCardIdx = 0;
            }
            return defaultBankCardIdx;
        }

        /**
         * card_type 1 is labelled credit and anything else debit. The account number is reduced to
         * "****" plus its last four characters, for example "1234567890" to "****7890"; a shorter
         * number is kept whole after the stars, and an empty one adds nothing after the space.
         */
        public static String getCardDesc(Context context, BondCard card) {
            String cardDesc = null;
            if (card.card_type == 1) {
                cardDesc = card.bank_name + " "
                        + ResUtils.getString(context, "wallet_base_mode_credit");
            } else {
                cardDesc = card.bank_name + " "
                        + ResUtils.getString(context, "wallet_base_mode_debit");
            }
            String cardAccountNo = "";
            if (!TextUtils.isEmpty(card.account_no)) {
                int accountLen = card.account_no.length();
                cardAccountNo = "****";
                if (accountLen > 3) {
                    cardAccountNo += card.account_no.substring(accountLen - 4);
                } else {
                    cardAccountNo += card.account_no;
                }
            }
            return cardDesc + " " + cardAccountNo;
        }

        /**
         * True as soon as any card has a non-null channel_activity_id; false for null or empty
         * arrays.
         */
        public static boolean hasChannelActivities(BondCard[] cards) {
            if (cards != null) {
                for (BondCard card : cards) {
                    if (card.channel_activity_id != null) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Empty and zero amounts count as empty, for example "", "0" and "0.00", while "1.5" does
         * not. A non-numeric string makes the BigDecimal constructor throw NumberFormatException.
         */
        public static boolean isEmptyNumeric(String amount) {
            if (TextUtils.isEmpty(amount)) {
                return true;
            }
            if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) == 0) {
                return true;
            }
            return false;
        }

        public static String getDisplayNumber(String number) {
            if (TextUtils.isEmpty(number)) {
                return "0";
            }
            return number;
        }

        public static void toastIfNotEmpty(Context context, CharSequence text) {
            if (!TextUtils.isEmpty(text)) {
                GlobalUtils.toast(context, text);
            }
        }

        /**
         * Five or more bound cards count as the maximum, which hides the new-card entry.
         */
        private static final int MAX_BANK_CARD_COUNT = 5;

        public static boolean isMaximumBondCards() {
            // Counts every bound card in the cached response, not the debit-only list, so a
            // debit-only order can reach the maximum through credit cards.
            BondCard[] allBondCards = PayDataCache.getInstance().getPayResponse().getBondCards();
            if (allBondCards != null && allBondCards.length >= MAX_BANK_CARD_COUNT) {
                return true;
            }
            return false;
        }
    }
}
