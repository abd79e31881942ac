/*
 * Base screen for entering bank card details, which subclasses extend with their own form layout
 * and rules. onCreate takes the pay and bind requests from the shared BeanRequestCache, or from
 * the saved bundle after recreation, and creates and caches a new bind request when none exists,
 * so mBindReq is set from then on. A subclass inserts its form with addContentView, then calls
 * initViewFields and, after hiding the sections it does not need, initSafeKeyBoard, because that
 * method reads section visibility. Every text edit, focus gain and protocol checkbox change
 * funnels into the abstract checkFields, and the next button runs isFormValid before doNext.
 * Server errors carrying a CardInfoUpdateContent open numbered dialogs whose text is held in
 * mDialogMsg and whose buttons are wired in onPrepareDialog.
 */
package com.baidu.paysdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.paysdk.PayCallBackManager;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.CardCheckBean;
import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.CardInfoUpdateContent;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.GetCardInfoResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.stastics.ABTestUtil;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.DivisionEditText;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.base.widget.PromptImageDialog;
import com.baidu.wallet.base.widget.SafeKeyBoardEditText;
import com.baidu.wallet.base.widget.SafeScrollView;
import com.baidu.wallet.core.beans.BeanActivity;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.NFCUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 快捷卡信息录入页Activity
 */
public abstract class BindBaseActivity extends BeanActivity implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, SafeKeyBoardEditText.OnMyFocusChangeListener {

    // 获取到的绑卡请求对象
    protected BindFastRequest mBindReq = null;
    /**
     * Pay request from the cache key "key_pay_request" or the saved bundle; it may stay null when
     * the bind is not part of a payment, so the uses below test it first.
     */
    protected PayRequest mPayReq = null;
    /**
     * Filled from the error content of specific bind failures, kept across recreation, and read by
     * the buttons of dialogs 34 and 35.
     */
    protected CardInfoUpdateContent mCardInfoUpdateContent;

    // 显示内容部分的页面
    private ViewGroup mContentLayout;


    protected static final String NOT_NEED_FILL = "0";
    protected static final String NEED_FILL = "1";

    /**
     * Chooses the content of the image tip dialog: 1 gives the date tip and 0 the CVV tip. onClick
     * sets it just before showing the dialog and onPrepareDialog reads it, so the default of 0
     * gives the CVV tip.
     */
    private int mTipType = 0;

    /**
     * Static, so all instances share it; it is passed as the tag when the card check bean is
     * obtained from PayBeanFactory.
     */
    protected static String BEAN_TAG = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFlagPaySdk();

        // A fresh start reads both requests from the shared cache, while recreation rebuilds them
        // from the bundle written by onSaveInstanceState.
        if (null == savedInstanceState) {
            mPayReq = (PayRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_pay_request");
            mBindReq = (BindFastRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_bind_card_request");
        } else {
            restoreFromBundle(savedInstanceState);
        }

        // Guarantees a bind request for the rest of the screen's life and caches it under the same
        // key, so later screens reading that key get this object.
        if (null == mBindReq) {
            mBindReq = new BindFastRequest();
            BeanRequestCache.getInstance().addBeanRequestToCache("key_bind_card_request", mBindReq);
        }

        // The base layout holds the content container that addContentView fills, plus the scroll
        // view and root view handed to the safe keyboards.
        setContentView(ResUtils.layout(getActivity(), "ebpay_layout_base_bind"));
        mContentLayout = (ViewGroup) findViewById(ResUtils.id(getActivity(), "content_layout"));

        mScrollView = (SafeScrollView) findViewById(ResUtils.id(getActivity(), "scrollview"));
        mRootView = (RelativeLayout) findViewById(ResUtils.id(getActivity(), "root_view"));
        setupActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPayReq != null) {
            mPayReq.clearMktSolution();
        }

        // NFC foreground dispatch is only available from API 10. It is enabled here and disabled
        // in onPause, because Android allows it only while the activity is resumed.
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
    public void onSaveInstanceState(Bundle outState) {
        if (!TextUtils.isEmpty(mDialogMsg)) {
            outState.putString("dialogMsg", mDialogMsg);
        }
        if (null != mBindReq) {
            outState.putSerializable("deliver_bind_request", mBindReq);
        }
        if (null != mPayReq) {
            outState.putSerializable("deliver_pay_request", mPayReq);
        }
        if (null != mCardInfoUpdateContent) {
            outState.putSerializable("mCardInfoUpdateContent", mCardInfoUpdateContent);
        }
        outState.putSerializable("PayResponse", PayDataCache.getInstance().getPayResponse());
        outState.putBoolean("isautofillphone", isAutoFillPhone);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreFromBundle(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onBeanExecFailureWithErrContent(int requestTye, int errType, String errorDesc, Object errContent) {

        if (errType == 80320
                || errType == 80321
                || errType == 80326
                || errType == 80327) {

            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S2);
            if (errContent instanceof CardInfoUpdateContent) {
                mCardInfoUpdateContent = (CardInfoUpdateContent) errContent;

                if (!TextUtils.isEmpty(errorDesc)) {
                    mDialogMsg = errorDesc;
                    GlobalUtils.safeShowDialog(this, 35, "");
                }
            }
        } else if (errType == 15500
                && errContent != null
                && errContent instanceof CardInfoUpdateContent
                && mBindReq.getmBindFrom() == 2) {
            mDialogMsg = errorDesc;
            mCardInfoUpdateContent = (CardInfoUpdateContent) errContent;
            GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
            GlobalUtils.safeShowDialog(this, 34, "");
        } else {
            super.onBeanExecFailureWithErrContent(requestTye, errType, errorDesc, errContent);
        }
    }


    /**
     * Safe to call with a null bundle. Restored requests are put back into the cache under their
     * own request ids, not under the "key_..." keys that onCreate reads.
     */
    private void restoreFromBundle(Bundle savedInstanceState) {
        if (null == savedInstanceState)
            return;
        mDialogMsg = savedInstanceState.getString("dialogMsg");

        if (null == mPayReq) {
            Serializable temp = savedInstanceState.getSerializable("deliver_pay_request");
            if (temp != null && temp instanceof PayRequest) {
                mPayReq = (PayRequest) temp;
                BeanRequestCache.getInstance().addBeanRequestToCache(mPayReq.getRequestId(), mPayReq);
            }
        }
        if (null == mBindReq) {
            Serializable temp = savedInstanceState.getSerializable("deliver_bind_request");
            if (temp != null && temp instanceof BindFastRequest) {
                mBindReq = (BindFastRequest) temp;
                BeanRequestCache.getInstance().addBeanRequestToCache(mBindReq.getRequestId(), mBindReq);
            }
        }

        // The saved pay response is handed back to storeResponse only if it has the expected type,
        // so a missing or foreign value is ignored.
        Serializable tempResponse = savedInstanceState.getSerializable("PayResponse");
        if (null != tempResponse && tempResponse instanceof DirectPayContentResponse) {

            ((DirectPayContentResponse) tempResponse).storeResponse(getActivity());
        }
        Serializable tempContent = savedInstanceState.getSerializable("mCardInfoUpdateContent");
        if (null != tempContent && tempContent instanceof CardInfoUpdateContent) {
            mCardInfoUpdateContent = (CardInfoUpdateContent) tempContent;
        }
        // getBoolean returns false when the key is absent.
        isAutoFillPhone = savedInstanceState.getBoolean("isautofillphone");
    }

    /**
     * 初始化操作栏
     */
    private void setupActionBar() {
        initActionBar(getActionBarTitle());
    }

    /**
     * 得到actionbar的title名称
     *
     * @return
     */
    private String getActionBarTitle() {
        if (mBindReq != null) {
            switch (mBindReq.getmBindFrom()) {
                case 0:
                case 1:
                    return "ebpay_add_bankcard";
                case 2:
                case 5:
                    return "ebpay_title_complete_info";
                case 3:
                    return "ebpay_title_find_pwd";
                default:
                    return "ebpay_bd_wallet";
            }
        } else {
            return "ebpay_bd_wallet";
        }
    }

    private TextView mTipTopLeft;

    protected Button mNext;

    /**
     * Card number input. Its text watcher is this activity, so each edit re-runs checkFields.
     */
    protected DivisionEditText mCardNo;
    protected String mCardNoText;
    protected View mCardClear;

    private View mCardAreaLine;
    private View mCardNameArea;
    private TextView mCardName;

    private TextView mTipCenterLeft;

    private TextView mSubTitle;
    protected View mCardsArea;
    protected TextView mBankName;

    /**
     * Expiry date and CVV rows. initSafeKeyBoard reads the visibility of mCvvArea to decide where
     * the date keyboard points.
     */
    protected View mDateAreaLine;
    protected View mDateArea;
    protected SafeKeyBoardEditText mDate;
    protected View mDateTip;
    protected View mCvvAreaLine;
    protected View mCvvArea;
    protected SafeKeyBoardEditText mCvv2;
    protected View mCvvTip;

    /**
     * Cardholder rows (name, id card) and the contact row with the phone number; mContactArea's
     * visibility also steers initSafeKeyBoard.
     */
    protected View mUserArea;
    protected View mNameArea;
    protected EditText mTrueName;
    protected View mNameClear;
    private View mIdCardLine;
    protected View mIdArea;
    protected SafeKeyBoardEditText mIdCard;
    protected View mIdCardClear;
    protected View mContactArea;
    protected View mPhoneArea;
    protected DivisionEditText mMobilePhone;
    protected View mMobileTip;

    /**
     * Protocol row, filled by initProtocolText from the bank info on the bind request.
     */
    protected View mProtocolArea;
    protected CheckBox mProtocol;
    private TextView mProtocolText;

    private TextView mErrorTip;

    /**
     * Found in onCreate from the base layout and passed to every initSafeKeyBoardParams call.
     */
    protected SafeScrollView mScrollView;
    protected RelativeLayout mRootView;

    /**
     * Must run after addContentView, because findViewById only finds views already in the
     * hierarchy. Listeners are attached only when the view was found, so a subclass layout can
     * leave fields out. Text fields register this activity as their watcher, so all of them drive
     * checkFields.
     */
    protected void initViewFields() {

        mTipTopLeft = (TextView) findViewById(ResUtils.id(getActivity(), "tip_top_left"));
        if (null != mTipTopLeft)
            mTipTopLeft.setVisibility(View.VISIBLE);

        mNext = (Button) findViewById(ResUtils.id(getActivity(), "next_btn"));
        if (null != mNext) {
            // The next button never calls doNext directly; the subclass's isFormValid must pass
            // first.
            mNext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (isFormValid()) {
                        doNext();
                    }
                }

            });
        }

        mCardNo = (DivisionEditText) findViewById(ResUtils.id(getActivity(), "ebpay_card_no_id"));
        if (mCardNo != null) {
            // The card number uses the safe keyboard, and setViewType takes the same kind of value
            // the phone field gets below.
            mCardNo.setUseSafeKeyBoard(true);
            mCardNo.setViewType(24);
            mCardNo.addTextChangedListener(this);
        }
        mCardClear = findViewById(ResUtils.id(getActivity(), "card_clear"));
        if (null != mCardClear) {
            mCardClear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Clearing the text also fires afterTextChanged, so the form is re-checked
                    // after the clear.
                    mCardNo.setText("");

                }

            });
        }

        mCardAreaLine = findViewById(ResUtils.id(getActivity(), "card_area_line"));
        mCardNameArea = findViewById(ResUtils.id(getActivity(), "card_name_area"));
        mCardName = (TextView) findViewById(ResUtils.id(getActivity(), "card_name"));

        mTipCenterLeft = (TextView) findViewById(ResUtils.id(getActivity(), "tip_center_left"));
        if (null != mTipCenterLeft) {
            mTipCenterLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Forwards to an overridable hook that does nothing by default.
                    onTipCenterLeftClick();
                }

            });
        }

        mSubTitle = (TextView) findViewById(ResUtils.id(getActivity(), "sub_title"));
        if (null != mSubTitle) {
            mSubTitle.setVisibility(View.VISIBLE);
            // Default subtitle, which subclasses can replace or hide through setSubTitle.
            mSubTitle.setText(ResUtils.getString(getActivity(), "ebpay_choose_debit_type"));
        }

        mCardsArea = findViewById(ResUtils.id(getActivity(), "cards_area"));
        if (null != mCardsArea) {
            mCardsArea.setVisibility(View.VISIBLE);
        }

        mBankName = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_bank_name"));
        mDateAreaLine = findViewById(ResUtils.id(getActivity(), "data_area_line"));
        mDateArea = findViewById(ResUtils.id(getActivity(), "valid_date_area"));
        mDate = (SafeKeyBoardEditText) findViewById(ResUtils.id(getActivity(), "valid_data"));
        if (mDate != null) {
            mDate.addTextChangedListener(this);

        }
        mDateTip = findViewById(ResUtils.id(getActivity(), "date_tip_img"));
        // The help icons of date, CVV and phone share this activity's onClick, which tells them
        // apart by view id.
        if (null != mDateTip)
            mDateTip.setOnClickListener(this);
        mCvvAreaLine = findViewById(ResUtils.id(getActivity(), "cvv2_area_line"));
        mCvvArea = findViewById(ResUtils.id(getActivity(), "cvv2_area"));
        mCvv2 = (SafeKeyBoardEditText) findViewById(ResUtils.id(getActivity(), "ebpay_cvv2_id"));
        if (mCvv2 != null) {
            mCvv2.addTextChangedListener(this);
        }
        mCvvTip = findViewById(ResUtils.id(getActivity(), "cvv_tip_img"));
        if (null != mCvvTip)
            mCvvTip.setOnClickListener(this);

        mUserArea = findViewById(ResUtils.id(getActivity(), "user_area"));
        mNameArea = findViewById(ResUtils.id(getActivity(), "true_name_area"));
        mTrueName = (EditText) findViewById(ResUtils.id(getActivity(), "ebpay_true_name_id"));
        mNameClear = findViewById(ResUtils.id(getActivity(), "name_clear"));
        if (mTrueName != null) {
            mTrueName.addTextChangedListener(this);
            // The name field is the only one that uses the standard focus listener; the safe
            // keyboard fields report focus through onMyFocusChange.
            mTrueName.setOnFocusChangeListener(this);

        }
        if (null != mNameClear && null != mTrueName)
            mNameClear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mTrueName.setText("");

                }

            });
        mIdCardLine = findViewById(ResUtils.id(getActivity(), "id_card_line"));
        mIdArea = findViewById(ResUtils.id(getActivity(), "id_card_area"));
        mIdCard = (SafeKeyBoardEditText) findViewById(ResUtils.id(getActivity(), "id_card"));
        mIdCardClear = findViewById(ResUtils.id(getActivity(), "id_card_clear"));
        if (null != mIdCardClear && null != mIdCard)
            mIdCardClear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mIdCard.setText("");

                }

            });
        if (mIdCard != null) {
            mIdCard.addTextChangedListener(this);
        }

        mContactArea = findViewById(ResUtils.id(getActivity(), "contact_area"));
        mPhoneArea = findViewById(ResUtils.id(getActivity(), "mobile_phone_area"));
        mMobilePhone = (DivisionEditText) findViewById(ResUtils.id(getActivity(), "ebpay_mobile_phone_id"));
        if (mMobilePhone != null) {
            mMobilePhone.setUseSafeKeyBoard(true);
            mMobilePhone.setViewType(13);
            mMobilePhone.addTextChangedListener(this);

        }
        mMobileTip = findViewById(ResUtils.id(getActivity(), "phone_tip_img"));
        if (null != mMobileTip)
            mMobileTip.setOnClickListener(this);

        initProtocolText();

        mErrorTip = (TextView) findViewById(ResUtils.id(getActivity(), "error_tip"));


        // 是否自动回填本机手机号
        isAutoFillPhone = ABTestUtil.getInstance().doAutoFillPhone(getActivity());
        // The A/B decision is kept in isAutoFillPhone and saved in the bundle. getLine1Number may
        // give null or an empty string, which skips filling and logs nothing.
        if (isAutoFillPhone) {
            TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (tMgr != null) {
                String phoneNumber = tMgr.getLine1Number();
                if (!TextUtils.isEmpty(phoneNumber) && mMobilePhone != null) {
                    String fillNumber = "";
                    // Only 11 characters are kept. A 13-character number keeps its last 11,
                    // dropping a two-character prefix. A 10-character number becomes empty, which
                    // logs the failure event instead of filling.
                    if (phoneNumber.length() > 11) {
                        fillNumber = phoneNumber.substring(phoneNumber.length() - 11);
                    } else if (phoneNumber.length() < 11) {
                        fillNumber = "";
                    } else {
                        fillNumber = phoneNumber;
                    }
                    if (!TextUtils.isEmpty(fillNumber)) {
                        mMobilePhone.setText(fillNumber);
                        // Puts the cursor at the end of the filled number.
                        mMobilePhone.setSelection(mMobilePhone.getText().toString().length());
                    } else {//记录自动回填手机号失败的事件
                        PayStatisticsUtil.onEvent(getActivity(), "autofillphoneFaied", "", getStatisticsParams());
                    }
                }

            }
        }
    }

    /**
     * Always two entries, the merchant number and then the order number, with empty strings when
     * there is no pay request.
     */
    private ArrayList getStatisticsParams() {
        ArrayList params = new ArrayList();
        params.add(mPayReq != null ? mPayReq.mSpNO : "");
        params.add(mPayReq != null ? mPayReq.mOrderNo : "");
        return params;
    }

    /**
     * Relies on mBindReq being set by onCreate. If the text view or the bank info is missing, the
     * row is left as the layout defines it. Otherwise titled protocol items are joined into one
     * styled text, and the row is hidden when none has a title.
     */
    private void initProtocolText() {


        mProtocolArea = findViewById(ResUtils.id(getActivity(), "protocol_area"));
        mProtocol = (CheckBox) findViewById(ResUtils.id(getActivity(), "ebpay_protocol"));
        if (null != mProtocol)
            mProtocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking or unticking the box re-checks the form, so the subclass can tie the
                    // next button to the agreement.
                    checkFields();
                }

            });
        mProtocolText = (TextView) findViewById(ResUtils.id(getActivity(), "ebpay_protocol_text"));
        GetCardInfoResponse cardInfo = mBindReq.getmBankInfo();
        if (null != mProtocolText && null != cardInfo) {

            ArrayList<GetCardInfoResponse.ProtocolItem> items = new ArrayList<GetCardInfoResponse.ProtocolItem>();
            if (null != cardInfo.protocol_info && null != cardInfo.protocol_info.list) {
                for (GetCardInfoResponse.ProtocolItem item : cardInfo.protocol_info.list) {
                    if (!TextUtils.isEmpty(item.title))
                        items.add(item);
                }
            }

            // Layout is prefix, first title, then each later title preceded by the separator,
            // except the last, which gets last_separator. For titles A, B, C with separator ", "
            // and last separator " and ", the text reads prefix + "A, B and C". Two titles give
            // prefix + "A and B".
            if (items.size() > 0) {
                SpannableStringBuilder style = new SpannableStringBuilder();
                int notLinkColor = ResUtils.getColor(getActivity(), "bd_wallet_text_gray");
                style.append(cardInfo.protocol_info.prefix);
                // Gray spans use fixed end-exclusive ranges, so text appended later does not
                // inherit the color.
                style.setSpan(new ForegroundColorSpan(notLinkColor),
                        0, cardInfo.protocol_info.prefix.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                for (int i = 0; i < items.size(); i++) {
                    final GetCardInfoResponse.ProtocolItem p = items.get(i);
                    String separator = cardInfo.protocol_info.separator;
                    if (i == 0) {//第一个协议不用分隔符，直接显示
                    } else {
                        if (i == items.size() - 1) {//最后一个显示连接性分隔符
                            separator = cardInfo.protocol_info.last_separator;
                        }
                        // An empty separator appends nothing and no span, so titles run together.
                        if (!TextUtils.isEmpty(separator)) {
                            style.append(separator);
                            style.setSpan(new ForegroundColorSpan(notLinkColor),
                                    style.length() - separator.length(), style.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    //添加协议标题
                    style.append(p.title);
                    // Each span range is taken right after appending, as the last title.length()
                    // characters. A title without a url stays gray plain text.
                    if (TextUtils.isEmpty(p.url)) {
                        style.setSpan(new ForegroundColorSpan(notLinkColor),
                                style.length() - p.title.length(), style.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        final String jumpUrl = p.url;
                        // The web view title drops angle brackets and book-title marks from the
                        // protocol title.
                        final String title = p.title.replaceAll("<|>|《|》", "");
                        ClickableSpan click = new ClickableSpan() {

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                // Link color without underline, so links are set apart from the
                                // gray text only by color.
                                ds.setColor(ResUtils.getColor(getActivity(), "ebpay_text_link_nomal"));
                                ds.setUnderlineText(false);
                            }

                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(getActivity(),
                                        WebViewActivity.class);
                                intent.putExtra("jump_url", jumpUrl);
                                intent.putExtra("webview_title_string", title);
                                startActivity(intent);
                            }
                        };

                        style.setSpan(click, style.length() - p.title.length(), style.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }


                mProtocolText.setEnabled(true);
                // ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
                mProtocolText.setMovementMethod(LinkMovementMethod.getInstance());
                mProtocolText.setText(style);

            } else {
                //不显示协议栏
                hideProtocolArea();
            }
        }

    }

    /**
     * 设置软键盘相关参数
     */
    protected void initSafeKeyBoard() {

        if (null != mCardNo) {
            mCardNo.setOnMyFocusChangeListener(this);

            mCardNo.initSafeKeyBoardParams(mRootView, mScrollView, mNext, false);
        }
        if (null != mDate) {
            mDate.setOnMyFocusChangeListener(this);
            if (mCvvArea.getVisibility() == View.VISIBLE || mContactArea.getVisibility() == View.VISIBLE) {

                mDate.initSafeKeyBoardParams(mRootView, mScrollView, mDate, false);
            } else {

                mDate.initSafeKeyBoardParams(mRootView, mScrollView, mNext, false);
            }

        }

        if (null != mCvv2) {
            mCvv2.setOnMyFocusChangeListener(this);

            if (mContactArea.getVisibility() == View.VISIBLE) {

                mCvv2.initSafeKeyBoardParams(mRootView, mScrollView, mCvv2, false);
            } else {

                mCvv2.initSafeKeyBoardParams(mRootView, mScrollView, mNext, false);
            }
        }

        if (null != mIdCard) {
            mIdCard.setOnMyFocusChangeListener(this);
            mIdCard.initSafeKeyBoardParams(mRootView, mScrollView, mIdCard, false);
            mIdCard.setUseKeyX(true);
        }

        if (null != mMobilePhone) {
            mMobilePhone.setOnMyFocusChangeListener(this);
            mMobilePhone.initSafeKeyBoardParams(mRootView, mScrollView, mNext, false);

        }
    }

    /**
     * 启动的activity，只需要知道启动目标的类名即可
     *
     * @param clazz 要启动的目标Actvity类名
     */
    protected void startActivityForBind(Class clazz) {
        Intent intent = new Intent(getActivity(), clazz);
        startActivity(intent);
    }

    /**
     * 携带数据启动新activity
     *
     * @param data  要指定携带的Bundle数据
     * @param clazz 要启动的目标activity类名
     */
    void startActivityWithBundle(Bundle data, Class clazz) {
        // With no bundle given, the new screen gets this activity's own intent extras, or an empty
        // bundle when there are none. A non-null bundle is used as is.
        if (data == null && getIntent().getExtras() != null) {
            data = getIntent().getExtras();
        } else if (data == null) {
            data = new Bundle();
        }
        Intent intent = new Intent(getActivity(), clazz);
        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * 设置银行卡类型
     *
     * @param str
     */
    protected void setCardNameArea(String str) {


        if (TextUtils.isEmpty(str)) {
            mCardNameArea.setVisibility(View.GONE);
            mCardAreaLine.setVisibility(View.GONE);
        } else {
            mCardNameArea.setVisibility(View.VISIBLE);
            mCardAreaLine.setVisibility(View.VISIBLE);
            mCardName.setVisibility(View.VISIBLE);
            mCardName.setText(str);
        }
    }

    protected void setSubTitle(String str) {
        // setSubTitle, setTipCenterLeft, setTipTopLeft and setErrorTip share one rule: empty text
        // hides the view, and other text shows it with that text.
        if (TextUtils.isEmpty(str)) {
            mSubTitle.setVisibility(View.GONE);
        } else {
            mSubTitle.setVisibility(View.VISIBLE);
            mSubTitle.setText(str);
        }
    }

    protected void setTipCenterLeft(String str) {
        if (TextUtils.isEmpty(str)) {
            mTipCenterLeft.setVisibility(View.GONE);
        } else {
            mTipCenterLeft.setVisibility(View.VISIBLE);
            mTipCenterLeft.setText(str);
        }
    }

    /**
     * Called when the centre-left tip is tapped; empty unless a subclass overrides it.
     */
    protected void onTipCenterLeftClick() {

    }

    protected void setTipTopLeft(String str) {
        if (TextUtils.isEmpty(str)) {
            mTipTopLeft.setVisibility(View.GONE);
        } else {
            mTipTopLeft.setVisibility(View.VISIBLE);
            mTipTopLeft.setText(str);
        }
    }

    protected void setErrorTip(String str) {

        if (!TextUtils.isEmpty(str)) {
            mErrorTip.setVisibility(View.VISIBLE);
            mErrorTip.setText(str);
        } else {
            mErrorTip.setVisibility(View.GONE);
        }

    }

    protected void hideCardsArea() {
        mCardsArea.setVisibility(View.GONE);
    }

    /**
     * Hiding sections changes what initSafeKeyBoard chooses. For example, hideContactArea before
     * that call makes the date and CVV keyboards point at mNext.
     */
    protected void hideUserArea() {
        mUserArea.setVisibility(View.GONE);
    }

    protected void hideContactArea() {
        mContactArea.setVisibility(View.GONE);
    }

    protected void hideProtocolArea() {
        mProtocolArea.setVisibility(View.GONE);
    }

    /**
     * Divider lines are not hidden with their areas; the id card and CVV lines need hideLineIdArea
     * and hideLineCvvArea.
     */
    protected void hideLineIdArea() {
        mIdCardLine.setVisibility(View.GONE);
    }

    protected void hideNameArea() {
        mNameArea.setVisibility(View.GONE);
    }

    protected void hideIdArea() {
        mIdArea.setVisibility(View.GONE);
    }

    protected void hideDateArea() {
        mDateArea.setVisibility(View.GONE);
    }

    protected void hideCvvArea() {
        mCvvArea.setVisibility(View.GONE);
    }

    protected void hideLineCvvArea() {
        mCvvAreaLine.setVisibility(View.GONE);
    }

    /**
     * 接着做卡信息相关校验，此校验必须相关输入框有text改变后调用，例如开始进入页面进行一次，以后每次相应修改后都需要做上面校验完后
     * 再调用此fun
     */
    protected abstract void checkFields();

    /**
     * 校验表单输入是否合法，合法时才执行下一步
     */
    protected abstract boolean isFormValid();

    protected abstract void doNext();


    /**
     * Returns false and sends a cancel to the client when there is no bind request, or when the
     * bind is for a real payment but no pay request exists. Callers should stop their flow when it
     * returns false.
     */
    protected boolean checkBindVadility() {
        // 存在无请求对象的风险，请注意！
        if (mBindReq == null) {
            cancelBindAndCallback();
            return false;
        }

        // 支付前绑卡且无payRequest！
        if (mBindReq.isRealPay() && mPayReq == null) {
            cancelBindAndCallback();
            return false;
        }
        return true;
    }

    /**
     * Created on first use by addContentView.
     */
    private LayoutInflater mInflater;

    /**
     * utility method for inser a view an te contentlayout, notice: invoking
     * dose not mean that you want to show a new activity or not, it just
     * keeps on showing the current activity but inserting one view to the
     * content
     *
     * @param res
     */
    protected void addContentView(int res) {
        // Each call replaces the content instead of adding to it. Views found by an earlier
        // initViewFields belong to the removed layout, so the lookups need to run again after a
        // replacement.
        if (mInflater == null) {
            mInflater = LayoutInflater.from(getActivity());
        }
        View v = mInflater.inflate(res, null);
        addViewToContent(v);
    }


    private void addViewToContent(View view) {
        // this method will be called to update the view, every time we should
        // clean the former ones
        mContentLayout.setVisibility(View.VISIBLE);
        // Clearing first keeps at most one content view in the container.
        if (mContentLayout.getChildCount() > 0) {
            mContentLayout.removeAllViews();
        }
        mContentLayout.addView(view);
    }

    /**
     * 取消绑卡，并回调给商户
     */
    private void cancelBindAndCallback() {
        GlobalUtils.hideKeyboard(getActivity());
        PayCallBackManager.callBackClientCancel();
    }

    /**
     * 点击事件统计
     *
     * @param eventID 事件id
     */
    protected void stastics(String eventID) {

        if (mBindReq == null) {
            return;
        }
        switch (mBindReq.getmBindFrom()) {
            case 0:
                PayStatisticsUtil.onEvent(getActivity(), eventID, "pay");
                break;
            case 1:
                PayStatisticsUtil.onEvent(getActivity(), eventID, "bind");
                break;
            case 2:
                PayStatisticsUtil.onEvent(getActivity(), eventID, "completion");
                break;
            case 3:
                PayStatisticsUtil.onEvent(getActivity(), eventID, "foggetPwd");
                break;
            case 5:
                PayStatisticsUtil.onEvent(getActivity(), eventID, "only_completion");
                break;
            default:
                cancelBindAndCallback();
        }
    }

    @Override
    public void onClick(View v) {
        // mTipType and mDialogMsg are set before the dialog is shown, because onPrepareDialog
        // reads both. The phone tip uses DIALOG_TIP_MOBILE, which this class does not prepare, so
        // the parent handles it.
        int id = v.getId();
        if (id == ResUtils.id(getActivity(), "date_tip_img"))// 卡有效期对应的'?'号
        {
            mTipType = 1;
            mDialogMsg = ResUtils.getString(getActivity(), "ebpay_date_tip");
            GlobalUtils.safeShowDialog(this, DIALOG_IMAGE_TIP, "");
        } else if (id == ResUtils.id(getActivity(), "cvv_tip_img"))// cvv对应的'?'号
        {
            mTipType = 0;
            mDialogMsg = ResUtils.getString(getActivity(), "ebpay_cvv2_tip");
            GlobalUtils.safeShowDialog(this, DIALOG_IMAGE_TIP, "");
        } else if (id == ResUtils.id(getActivity(), "phone_tip_img"))// 手机号对应的'?'号
        {
            mDialogMsg = ResUtils.getString(getActivity(), "ebpay_mobile_tip");
            GlobalUtils.safeShowDialog(this, DIALOG_TIP_MOBILE, "");
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        checkFields();
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            checkFields();
        }
    }

    @Override
    public void onMyFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            checkFields();
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_IMAGE_TIP:
                dialog = new PromptImageDialog(getActivity());
                break;
            case 35:
                dialog = new PromptDialog(getActivity());
                break;
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_IMAGE_TIP: {
                PromptImageDialog d = null;
                d = (PromptImageDialog) dialog;
                d.setMessage(mDialogMsg);
                if (mTipType == 0) {
                    d.setTitleMessage(ResUtils.getString(getActivity(), "ebpay_cvv2_tip_title"));
                    d.setImage(ResUtils.drawable(getActivity(), "ebpay_help_cvv"));
                } else {
                    d.setTitleMessage(ResUtils.getString(getActivity(), "ebpay_date_tip_title"));
                    d.setImage(ResUtils.drawable(getActivity(), "ebpay_help_date"));
                }

                break;
            }

            case DIALOG_PROMPT: {
                PromptDialog dialog_commands = (PromptDialog) dialog;
                dialog_commands.setMessage(mDialogMsg);
                dialog_commands.setCanceledOnTouchOutside(false);
                dialog_commands.hideNegativeButton();
                dialog_commands.setPositiveBtn(ResUtils.string(getActivity(), "ebpay_confirm"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(BindBaseActivity.this, DIALOG_PROMPT);
                    }
                });
                break;
            }

            // Continue-pay dialog opened for error 15500. The only button hands the stored card
            // update content to PayController.
            case 34: {
                final PromptDialog dialog_confirm_pay = (PromptDialog) dialog;
                dialog_confirm_pay.setMessage(mDialogMsg);
                dialog_confirm_pay.setCanceledOnTouchOutside(false);
                dialog_confirm_pay.hideNegativeButton();
                dialog_confirm_pay.setPositiveBtn(ResUtils.string(this, "ebpay_wallet_continue_pay"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(BindBaseActivity.this, 34);
                        PayController.getInstance().updateCardInfoPay(BindBaseActivity.this, mCardInfoUpdateContent);
                    }
                });
                break;
            }
            // Dialog opened for the four card info error codes. The negative button returns to
            // card number entry; the positive one pays with the market solution from the error
            // content.
            case 35: {
                PromptDialog dialog_update_card_info = (PromptDialog) dialog;
                dialog_update_card_info.setMessage(mDialogMsg);
                dialog_update_card_info.setNegativeBtn(ResUtils.getString(this, "bd_wallet_modify_card_no"), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), BindCardNoActivity.class);
                        startActivity(intent);
                        GlobalUtils.safeDismissDialog(BindBaseActivity.this, 35);
                    }
                });
                dialog_update_card_info.setPositiveBtn(ResUtils.getString(this, "bd_wallet_pay_by_order_price"), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Does nothing when there is no market solution, and the dialog then stays
                        // open.
                        if (mCardInfoUpdateContent == null || mCardInfoUpdateContent.mkt_solution == null) {
                            return;
                        }
                        // The card check bean is created once and reused by later taps.
                        if (checkCardInfoBean == null) {
                            checkCardInfoBean = (CardCheckBean) PayBeanFactory.getInstance().getBean(getActivity(), PayBeanFactory.BEAN_ID_CARD_CHECK, BEAN_TAG);
                        }
                        // Marks the cached pay request to pay by the market solution before the
                        // check runs. onResume and handleFailure clear it again.
                        PayRequest request = (PayRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("key_pay_request");
                        request.isPayByMktSolution = true;
                        request.mMktSolution = mCardInfoUpdateContent.mkt_solution;
                        checkCardInfoBean.setResponseCallback(BindBaseActivity.this);
                        checkCardInfoBean.execBean();
                        // The S2 wait dialog shown here is the one the error handler above
                        // dismisses when the check fails with one of those codes.
                        GlobalUtils.safeShowDialog(BindBaseActivity.this, DIALOG_WAIT_S2, "");

                        GlobalUtils.safeDismissDialog(BindBaseActivity.this, 35);
                    }
                });
                break;
            }
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void handleResponse(int requestId, Object resObj, String resDesc) {
        // 暂时不作处理
    }

    @Override
    public void handleFailure(int requestId, int errType, String errorDesc) {
        if (mPayReq != null) {
            mPayReq.clearMktSolution();
        }
    }

    /**
     * Lazily created in the dialog 35 positive button and reused after that.
     */
    protected CardCheckBean checkCardInfoBean;
    /**
     * Set by the A/B check in initViewFields and kept across recreation through the bundle.
     */
    protected boolean isAutoFillPhone;

    /**
     * This check and the four below compare the pay request's mPayFrom with a fixed string, and
     * return false when there is no pay request.
     */
    protected boolean isZhuanZhang() {
        return (mPayReq != null && "pay_from_zhuanzhang".equals(mPayReq.mPayFrom));
    }

    protected boolean isBalanceCharge() {
        return (mPayReq != null && "pay_from_balance_charge".equals(mPayReq.mPayFrom));
    }

    protected boolean isHuaFeiCharge() {
        return (mPayReq != null && "pay_from_huafei".equals(mPayReq.mPayFrom));
    }

    protected boolean isNFCCharge() {
        return (mPayReq != null && "pay_from_nfc_buscard_charge".equals(mPayReq.mPayFrom));
    }

    /**
     * Same pattern for the traffic payment source.
     */
    protected boolean isTrafficCharge() {
        return (mPayReq != null && "pay_from_traffic".equals(mPayReq.mPayFrom));
    }


}
