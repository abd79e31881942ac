/*
 * Shows the confirmation screen for a bank-card transfer and submits it. onCreate takes a
 * TransferRequest from the shared request cache or from saved state, closes at once if it is
 * missing or invalid, and otherwise displays its account, payee name, time text and amount. The
 * user may add a payee mobile number, typed or picked from contacts, and a description. Pressing
 * pay validates the number, writes both into the request and runs an order bean; a reply with a
 * jump URL goes to BaiduPay, whose result comes back through onPayResult. One icon next to the
 * phone field works as both contact picker and clear button, so the showingDeleteIcon flag is
 * shared by the text watcher, the focus listeners and onClick.
 */
package com.baidu.transfer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pay.PayCallBack;
import com.baidu.paysdk.api.BaiduPay;
import com.baidu.transfer.beans.TransferBankcardOrderBean;
import com.baidu.transfer.beans.TransferBeanFactory;
import com.baidu.transfer.datamodel.TransferBankcardOrderResponse;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.TransferRequest;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.DivisionEditText;
import com.baidu.wallet.base.widget.LoadingDialog;
import com.baidu.wallet.base.widget.SelectNumberDialog;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.eventbus.EventBus;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.PhoneUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 该类作为转账流程中的转账确认页面
 */
public class TransferConfirmActivity extends PluginBeanActivity implements View.OnClickListener, PayCallBack {


    private final StringBuilder phoneBuffer = new StringBuilder();
    /**
     * Created on the first submit and reused after that; handleResponse and handleFailure compare
     * bean ids with it to tell this order request apart from other beans.
     */
    private TransferBankcardOrderBean transferBean;
    private TextView cardNumberView;
    private TextView userNameView;
    private TextView amountView;
    private TextView costTimeView;
    private EditText descriptionInput;
    private DivisionEditText payeePhoneInput;
    private ImageView phoneDelImage;
    private TransferRequest request;
    /**
     * Raw list filled from the picked contact. Index 0 is never taken as a number, so a size of 2
     * means exactly one candidate phone and a larger size opens the choice dialog.
     */
    private ArrayList contactPhones;
    private Button payButton;
    /**
     * True while the icon beside the phone field shows the delete image; onClick reads it to
     * choose between clearing the field and opening the contact picker.
     */
    private boolean showingDeleteIcon = false;
    /**
     * While true, a focus loss on the phone field is bounced to the icon, whose focus listener
     * hands focus back to the field. The description field sets it to false when it gains focus,
     * and nothing in this class sets it back.
     */
    private boolean redirectFocusToPhone = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayStatisticsUtil.onEvent(this.mAct.getActivity(), "enterTransferBankCardConfirmPage");
        // A fresh start reads the request from the cache; a re-created activity reads the copy
        // that onSaveInstanceState stored under "mRequest".
        if (savedInstanceState == null)
            request = (TransferRequest) BeanRequestCache.getInstance().getBeanRequestFromCache("request_id_transfer");
        else
            request = (TransferRequest) savedInstanceState.getSerializable("mRequest");
        // A missing request and one that fails checkRequestValidity both cancel and close before
        // any view is inflated, so the code below reads request fields without null checks.
        if (request == null)//request为空，或者所有必填字段为空，直接退出；
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        } else if (request != null && !request.checkRequestValidity()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        //cache打包后的request；
        BeanRequestCache.getInstance().addBeanRequestToCache("request_id_transfer", request);
        setContentView(ResUtils.layout(mAct, "wallet_transfer_confirm"));

        payButton = (Button) findViewById(ResUtils.id(mAct, "gotoPay_btn"));
        payButton.setOnClickListener(this);

        cardNumberView = (TextView) findViewById(ResUtils.id(mAct, "wallet_cardnumber"));
        userNameView = (TextView) findViewById(ResUtils.id(mAct, "user_name"));
        costTimeView = (TextView) findViewById(ResUtils.id(mAct, "cost_time"));

        payeePhoneInput = (DivisionEditText) findViewById(ResUtils.id(mAct, "wallet_payee_phone"));
        payeePhoneInput.setViewType(13);
        payeePhoneInput.setShowInputMethod(true);
        payeePhoneInput.setShowSystemKeyBoard(true);
        payeePhoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text puts the contacts image back, so a tap opens the picker. Non-empty
                // text in a focused field switches to the delete image. Text set while the field
                // is unfocused hides the icon.
                if (!(s.toString().length() > 0)) {
                    if (showingDeleteIcon) {
                        showingDeleteIcon = false;
                        phoneDelImage.setImageResource(ResUtils.drawable(mAct, "wallet_base_contacts_icon"));
                    }
                } else {
                    if (!showingDeleteIcon && payeePhoneInput.isFocused()) {
                        showingDeleteIcon = true;
                        phoneDelImage.setImageResource(ResUtils.drawable(mAct, "wallet_base_delete"));
                    } else if (!payeePhoneInput.isFocused()) {
                        phoneDelImage.setVisibility(View.GONE);
                    }
                }
            }
        });

        phoneDelImage = (ImageView) findViewById(ResUtils.id(mAct, "payee_phone_del"));
        phoneDelImage.setOnClickListener(this);
        phoneDelImage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus landing on the icon is handed straight back to the phone field. With the
                // redirect below, this keeps focus on the field while redirection is on.
                payeePhoneInput.setFocusableInTouchMode(true);
                payeePhoneInput.requestFocusFromTouch();
            }
        });

        payeePhoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // With redirection on, a lost focus is sent to the icon and then treated as kept,
                // so the branch below does not hide the icon.
                if (!hasFocus & redirectFocusToPhone) {
                    phoneDelImage.requestFocusFromTouch();
                    hasFocus = true;
                }

                // The icon is hidden only on a real focus loss, and the delete image is shown
                // again when focus returns to a non-empty field.
                if (!hasFocus && showingDeleteIcon) { // 处于editText失去焦点状态
                    showingDeleteIcon = false;
                    phoneDelImage.setVisibility(View.GONE);
                } else if (hasFocus && !TextUtils.isEmpty(payeePhoneInput.getText()) && !showingDeleteIcon) { // 处于editText获得焦点，内容不为空状态
                    showingDeleteIcon = true;
                    phoneDelImage.setVisibility(View.VISIBLE);
                    phoneDelImage.setImageDrawable(ResUtils.getDrawable(mAct, "wallet_base_delete"));
                }
            }
        });

        descriptionInput = (EditText) findViewById(ResUtils.id(mAct, "transfer_description"));
        descriptionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the description sends focus back to the phone field. Entering it turns
                // redirection off and makes the phone field unfocusable by touch. Without this,
                // clearing the phone field's focus would bounce focus through the icon and pull it
                // away from the description. The icon is hidden and its flag reset to match.
                if (!hasFocus) {
                    payeePhoneInput.setFocusableInTouchMode(true);
                    payeePhoneInput.requestFocusFromTouch();
                } else {
                    redirectFocusToPhone = false;
                    payeePhoneInput.clearFocus();
                    payeePhoneInput.setFocusableInTouchMode(false);
                    if (showingDeleteIcon) {
                        phoneDelImage.setVisibility(View.GONE);
                        showingDeleteIcon = false;
                    }
                }
            }
        });

        descriptionInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        amountView = (TextView) findViewById(ResUtils.id(mAct, "transfer_amount"));

        cardNumberView.setText(request.mAccount);
        userNameView.setText(request.mPayeeName);
        costTimeView.setText(request.mCosttimeDesp);
        // The amount is shown as stored, with the yuan unit text appended.
        amountView.setText(request.mPayAmount + " 元");

        initActionBar("wallet_transfer_confirm_title");
        // The event is delivered on the main thread, and onModuleEvent closes this page when it
        // arrives. onDestroy unregisters.
        EventBus.getInstance().register(this, "event_key_transfer_finished", 0, EventBus.ThreadMode.MainThread);
    }

    public void onModuleEvent(EventBus.Event event) {
        if ("event_key_transfer_finished".equals(event.mEventKey)) {
            finishWithoutAnim();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the request across re-creation; onCreate reads it back under the same key whenever
        // a saved state exists.
        outState.putSerializable("mRequest", request);
    }

    @Override
    public void handleResponse(int beanId, Object responseObject, String msg) {

        // First closes the wait dialog that submitTransfer opened. For this bean's reply, a
        // non-empty jump_url starts payment; an empty one leaves the page as it is.
        GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        if (beanId == transferBean.getBeanId()) {
            TransferBankcardOrderResponse response = (TransferBankcardOrderResponse) responseObject;
            if (!TextUtils.isEmpty(response.jump_url)) {
                startPay(response.jump_url);
            }
        }
    }


    @Override
    public void handleFailure(int beanId, int errType, final String msg) {

        GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        // Failures of the order bean are only shown as a toast; other bean ids fall through to the
        // base class.
        if (beanId == transferBean.getBeanId()) {
            GlobalUtils.toast(mAct, msg);
        } else {
            super.handleFailure(beanId, errType, msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the contact-pick request code from onClick.
        if (resultCode == RESULT_OK && requestCode == 100 && data != null && data.getData() != null) {
            // With exactly two entries, entry 1 has its spaces removed, is checked, and is filled
            // in; for example "1 2 3" becomes "123" before the mobile check. Three or more entries
            // open dialog 17 so the user can choose. A null list or one with a single entry gets
            // the wrong-number toast.
            contactPhones = PhoneUtils.getPhoneContacts(data.getData(), this.mAct);
            if (contactPhones != null && contactPhones.size() > 1) {
                if (contactPhones.size() == 2) {
                    String phone = (((String) contactPhones.get(1)).replace(" ", ""));
                    if (CheckUtils.isMobileAvailable(phone)) {
                        payeePhoneInput.setText(phone);
                        payeePhoneInput.setSelection(((String) contactPhones.get(1)).length());
                    } else {
                        GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_select_correct_phonenumber"));
                    }
                } else { // > 2
                    GlobalUtils.safeShowDialog(mAct, 17, "");
                }
            } else {
                GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_select_correct_phonenumber"));
            }
        } else if (requestCode == 40968) {
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog 17 is the number chooser created here; onPrepareDialog gives it the current
        // contactPhones each time it is shown.
        if (id == 17) {
            return new SelectNumberDialog(mAct);
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // The wait dialog shows mDialogMsg, which submitTransfer sets just before it shows the
        // dialog.
        if (id == DIALOG_WAIT_S0) {
            LoadingDialog dialog2 = (LoadingDialog) dialog;
            dialog2.setMessage(mDialogMsg);
        } else if (id == 17) {
            SelectNumberDialog dialog2 = (SelectNumberDialog) dialog;
            dialog2.setData(contactPhones);
            dialog2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View listview,
                                        int position, long rowid) {
                    // Position 0 is ignored, in the same way that the two-entry case in
                    // onActivityResult reads from index 1. A chosen number has its spaces removed
                    // and must pass the mobile check before it fills the field.
                    if (position > 0 && position < contactPhones.size()) {
                        String phone = ((String) contactPhones.get(position)).replace(" ", "");
                        if (CheckUtils.isMobileAvailable(phone)) {
                            payeePhoneInput.setText(phone);
                            payeePhoneInput.setSelection(((String) contactPhones.get(position)).length());
                        } else {
                            GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_select_correct_phonenumber"));
                        }
                    }
                }
            });
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void onClick(View v) {
        // When showing the delete image, the icon clears the field and the buffer. Otherwise it
        // launches the contact picker with request code 100, which onActivityResult checks.
        if (v == payButton) {
            submitTransfer();
        } else if (v == phoneDelImage) {
            if (showingDeleteIcon) {
                payeePhoneInput.setText("");
                phoneBuffer.delete(0, phoneBuffer.length());
            } else { // 联系人选择事件
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setData(ContactsContract.Contacts.CONTENT_URI);
                mAct.startActivityForResult(intent, 100);
            }
        }
    }

    private void submitTransfer() {
        // Repeated fast taps are dropped. An empty phone is allowed and sent as an empty string. A
        // non-empty one has every space removed, so separators from the divided input do not
        // count, and it must then pass the mobile check.
        if (CheckUtils.isFastDoubleClick())
            return;
        String phone = payeePhoneInput.getText().toString();
        if (!TextUtils.isEmpty(phone)) {
            phone = StringUtils.trimAll(phone);// 将payeePhoneInput所有的空格去除，存入到一个字符串；
            if (!CheckUtils.isMobileAvailable(phone)) {
                GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_base_wrong_number"));
                return;
            }
        }
        // The wait dialog stays up until a bean response or failure, the not-logged-in branch of
        // startPay, or a pay result closes it.
        mDialogMsg = ResUtils.getString(mAct, "wallet_base_loading");
        GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S0, "");
        // Writes the phone, the description and the account with all spaces removed into the same
        // request object that was cached in onCreate.
        request.mPayeeMobile = phone;
        String reason = descriptionInput.getText().toString();
        request.mPayeeReason = reason == null ? "" : reason;
        request.mAccount = StringUtils.trimAll(request.mAccount);
        if (transferBean == null) {
            // The bean is registered under the tag "TransferConfirmActivity", which onDestroy uses
            // to remove every bean created here.
            transferBean = (TransferBankcardOrderBean) TransferBeanFactory.getInstance().getBean(this.mAct, TransferBeanFactory.BEAN_ID_TRANSFER_BANKCARD_ORDER, "TransferConfirmActivity");
        }
        transferBean.setResponseCallback(this);
        transferBean.execBean();
    }

    private void startPay(String jumpUrl) {
        final BaiduWallet baiduWallet = BaiduWallet.getInstance();
        // Payment starts only for a logged-in wallet user. The login type, token and a fixed
        // pay_from tag go to doPay, and the outcome comes back through onPayResult on this
        // activity.
        if (baiduWallet.isLogin()) {
            Map<String, String> loginInfo = new HashMap<String, String>();
            loginInfo.put("userType", String.valueOf(baiduWallet.getLoginType()));
            loginInfo.put("tokenValue", baiduWallet.getLoginToken());
            loginInfo.put("pay_from", "pay_from_zhuanzhang");
            BaiduPay.getInstance().doPay(this.mAct, jumpUrl, this, loginInfo);
        } else {
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
            GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_base_please_login"));
        }
    }

    @Override
    public void onPayResult(int statusCode, String msg) {
        // Status 2, logged as cancelled, closes the wait dialog and stays on the page. Status 0,
        // logged as success, only logs. Status 1, logged as processing, shows a toast, returns
        // RESULT_OK and closes the page. Any other code shows a failure toast and closes the
        // dialog.
        if (statusCode == 2) {
            LogUtil.d("取消转账");
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        } else if (statusCode == 0) {
            LogUtil.d("转账成功");
        } else if (statusCode == 1) {
            LogUtil.d("转账处理中。。。");
            GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_transfering"));
            this.setResult(RESULT_OK);
            finishWithoutAnim();
        } else {
            GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_transfer_fail"));
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        }
    }


    @Override
    public boolean isHideLoadingDialog() {
        return false;
    }


    @Override
    public void onDestroy() {
        // Releases the beans created under this class's tag and drops the event subscription made
        // in onCreate, before the base class teardown runs.
        BeanManager.getInstance().removeAllBeans("TransferConfirmActivity");
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

}
