/*
 * Collects a transfer amount and a payee phone number and hands them to a confirmation screen.
 * onCreate loads a TransferRequest and a TransferAccountConfigResponse, from the saved state or
 * the shared caches, and builds the views from them. Text watchers on the amount and phone fields
 * keep two flags that together enable the next button. submitTransfer checks the input, fills the
 * request and opens TransferAccountConfirmActivity, sometimes after a prompt dialog. Announcement
 * types decide between a blocking dialog, a banner, or a prompt shown before confirmation. A
 * contact picker fills the phone field, and an event-bus key or a confirmed transfer closes the
 * screen.
 */
package com.baidu.transfer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.ui.WebViewActivity;
import com.baidu.transfer.datamodel.QuotaInfo;
import com.baidu.transfer.datamodel.TransferAccountConfigResponse;
import com.baidu.transfer.ui.widget.TransferAuthDialog;
import com.baidu.wallet.base.datamodel.TransferRequest;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.DivisionEditText;
import com.baidu.wallet.base.widget.PluginEditText;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.base.widget.SelectNumberDialog;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.eventbus.EventBus;
import com.baidu.wallet.core.eventbus.EventBus.Event;
import com.baidu.wallet.core.eventbus.EventBus.ThreadMode;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.PhoneUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.util.ArrayList;

/**
 * 转账入口
 */
public class TransferAccountActivity extends PluginBeanActivity implements OnClickListener {

    /**
     * Request code for the confirmation screen; onActivityResult uses it to tell a finished
     * transfer apart from a contact pick, which uses 103.
     */
    public static final int REQUEST_FOR_TRANSFER_CONFIRM = 1000;

    private RelativeLayout nameLayout;

    private ImageView infoImage;

    private TextView titleText;

    private TextView trueNameText;

    private TextView accountText;

    private DivisionEditText phoneEdit;

    private PluginEditText amountEdit;

    private Button nextButton;

    /**
     * Largest amount per transfer in whole currency units. It defaults to 1500 and is overwritten
     * in initViews when user_quota is present.
     */
    private long singleLimit = 1500;

    /**
     * Daily limit in whole units, default 3000; checkAmount only consults it when the amount is
     * within singleLimit.
     */
    private long dayLimit = 3000;

    private View bannerLayout;

    private TextView bannerText;

    /**
     * Set by the amount watcher when the field is non-empty; ANDed with phoneValid to enable
     * nextButton.
     */
    private boolean amountValid;

    private boolean phoneValid;

    private ImageView deleteImage;

    /**
     * Despite its name, this flag selects the mode of deleteImage: true makes it clear the phone
     * field, false makes it open the contact picker.
     */
    private boolean phoneFromContacts = false;

    /**
     * Numbers returned by the contact picker. Index 0 is never used as a number: only entries from
     * index 1 on are auto-filled or accepted from the dialog.
     */
    private ArrayList contactNumbers;

    /**
     * Shared with the confirmation screen through BeanRequestCache under "request_id_transfer";
     * submitTransfer writes the amount, mobile and name into it.
     */
    private TransferRequest transferRequest;

    private TransferAccountConfigResponse configResponse;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayStatisticsUtil.onEvent(getActivity(), "enterTransferAccountPage", "");
        setContentView(ResUtils.layout(mAct, "wallet_transfer_account"));
        initActionBar("wallet_transfer_account_title");
        if (savedInstanceState == null) {
            // On a fresh start both objects come from process-wide caches that an earlier screen
            // must have filled.
            transferRequest = (TransferRequest) BeanRequestCache.getInstance()
                    .getBeanRequestFromCache("request_id_transfer");
            configResponse = (TransferAccountConfigResponse) PayDataCache.getInstance().getTransferAccountConfig();
            
        } else {
            // After recreation both come back from the bundle written in onSaveInstanceState, so
            // both classes must stay Serializable.
            transferRequest = (TransferRequest) savedInstanceState
                    .getSerializable("transfer_request");
            configResponse = (TransferAccountConfigResponse) savedInstanceState
                    .getSerializable("transfer_configResponse");
        }
      
        // Without config or a request account there is nothing to show, so the screen closes
        // before any view is touched.
        if (configResponse == null) {
            finish();
            return;
        }
        if (transferRequest == null || transferRequest.mAccount == null) {
            finish();
            return;
        }
        // Writes both objects back to the caches, so a restored instance again finds them where a
        // fresh start and the confirmation screen look.
        PayDataCache.getInstance().setTransferAccountConfig(configResponse);
        BeanRequestCache.getInstance().addBeanRequestToCache("request_id_transfer", transferRequest);
        // The transfer type is set here, before any view or listener can submit the request.
        transferRequest.mTransferType = 2;
        initViews();
        // Registered last, after every early return; onDestroy unregisters it.
        EventBus.getInstance().register(this,
                "event_key_transfer_finished", 0, ThreadMode.MainThread);
    }

    public void onModuleEvent(Event event) {
        // Another screen posts this key when the transfer finishes, and this screen then closes
        // without animation.
        if ("event_key_transfer_finished".equals(event.mEventKey)) {
            finishWithoutAnim();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("transfer_request", transferRequest);
        outState.putSerializable("transfer_configResponse", configResponse);
    }

    
    private void initViews() {
        bannerLayout = findViewById(ResUtils.id(mAct, "bd_wallet_banner_layout"));
        bannerText = (TextView) findViewById(ResUtils.id(mAct, "top_txt_banner"));
        
        titleText = (TextView) findViewById(ResUtils.id(mAct, "wallet_transfer_account_title2"));
        // The title defaults to one string and switches to the other only when payee_recv_type is
        // "1".
        String titleString = ResUtils.getString(mAct, "wallet_transfer_account_not_baifubao");
        if (configResponse.payee_info != null) {
            if ("1".equals(configResponse.payee_info.payee_recv_type)) {
                titleString = ResUtils.getString(mAct, "wallet_transfer_account_baifubao");
            }
        }
        titleText.setText(titleString);
        nextButton = (Button) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_account_nextbtn"));
        nextButton.setOnClickListener(this);
        infoImage = (ImageView) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_info_img"));
        infoImage.setOnClickListener(this);
        nameLayout = (RelativeLayout) findViewById(ResUtils.id(mAct, "wallet_transfer_name_layout"));
        trueNameText = (TextView) findViewById(ResUtils.id(mAct, "wallet_truename"));
        // The name row stays at its layout default unless a true name is known; submitTransfer
        // later reads the payee name from this text view.
        if (configResponse.payee_info != null && configResponse.payee_info.payee_true_name != null) {
            nameLayout.setVisibility(View.VISIBLE);
            trueNameText.setText(configResponse.payee_info.payee_true_name);
        }
        
        accountText = (TextView) findViewById(ResUtils.id(mAct, "bd_transfer_wallet_account"));
        
        String account = transferRequest.mAccount;
        // Phone-like accounts are shown formatted; other accounts are shown as received.
        if (StringUtils.isPhoneNumber(transferRequest.mAccount)) {
            account = StringUtils.formatPhoneNumber(transferRequest.mAccount);
        }
        accountText.setText(account);

        amountEdit = (PluginEditText) findViewById(ResUtils.id(mAct, "wallet_transfer_amount"));
        amountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The result is discarded, so this line has no effect on the amount.
                amountEdit.getText().toString();
                int dotIndex = s.toString().indexOf(".");
                String cent = "";
                if (dotIndex != -1) {
                    cent = s.toString().substring(dotIndex + 1);
                }
                // Limits the amount to two decimals. For "12.345" the dot is at 2 and the cent
                // part "345" has 3 characters, so the text becomes "12.34". That setText runs this
                // watcher again, which sees "34" and leaves it alone.
                if (cent.length() > 2) {
                    amountEdit.setText(s.toString().substring(0, dotIndex + 3));
                    // Moves the cursor to the end because replacing the text would otherwise reset
                    // it.
                    amountEdit.setSelection(amountEdit.getText().toString().length());
                }
                if (!TextUtils.isEmpty(amountEdit.getText().toString())) {
                    amountValid = true;
                } else {
                    amountValid = false;
                }
                // Non-short-circuit AND of two booleans; the button is enabled only when both
                // fields hold text.
                nextButton.setEnabled(amountValid & phoneValid);
            }
        });

        deleteImage = (ImageView) findViewById(ResUtils.id(mAct,
                "bd_wallet_payee_phone_del"));
        phoneEdit = (DivisionEditText) findViewById(ResUtils.id(mAct,
                "bd_wallet_notify_phone"));

        deleteImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the field in delete mode; in contacts mode it opens the system contact
                // picker, whose result onActivityResult handles under code 103.
                if (phoneFromContacts) {
                    // 清空手机号
                    phoneEdit.setText("");
                } else {
                    // 跳转通讯录
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setData(ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 103);
                }
            }
        });

        phoneEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving a field that was in delete mode hides the icon. Focusing a non-empty
                // field shows the delete icon, so the user can clear only while editing.
                if (!hasFocus && phoneFromContacts) {
                    phoneFromContacts = false;
                    deleteImage.setVisibility(View.GONE);
                } else if (hasFocus
                        && !TextUtils.isEmpty(phoneEdit.getText())
                        && !phoneFromContacts) {
                    phoneFromContacts = true;
                    deleteImage.setVisibility(View.VISIBLE);
                    deleteImage.setImageDrawable(ResUtils.getDrawable(mAct,
                            "wallet_base_delete"));
                }
            }
        });
        

        phoneEdit.setViewType(13);
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field switches the icon back to the contacts picker and marks the
                // phone invalid.
                if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
                    if (phoneFromContacts) {
                        phoneFromContacts = false;
                        deleteImage.setImageDrawable(ResUtils.getDrawable(mAct,
                                "wallet_base_contacts_icon"));
                    }
                    phoneValid = false;
                } else {
                    phoneValid = true;
                    // Text typed while focused turns the icon into a delete button; text set while
                    // unfocused, such as the prefill below, hides the icon.
                    if (!phoneFromContacts && phoneEdit.isFocused()) {
                        phoneFromContacts = true;
                        deleteImage.setImageDrawable(ResUtils.getDrawable(mAct,
                                "wallet_base_delete"));
                    } else if (!phoneEdit.isFocused()) {
                        deleteImage.setVisibility(View.GONE);
                    }
                }
                nextButton.setEnabled(amountValid & phoneValid);

            }
        });

        // 查询如果返回手机号，则自动填充
        if (StringUtils.isPhoneNumber(transferRequest.mAccount)) {
            // Prefills the phone from the account. This runs before the field has focus, so the
            // watcher hides deleteImage.
            phoneEdit.setText(transferRequest.mAccount);
            phoneEdit.setSelection(phoneEdit.getText().toString().length());
            // When payee_recv_type is "3" the prefilled number cannot be edited.
            if (configResponse.payee_info != null && "3".equals(configResponse.payee_info.payee_recv_type)){ 
                phoneEdit.setEnabled(false);
            }
        } else {
            // Without a prefilled phone the contacts icon stays visible so a number can be picked.
            deleteImage.setVisibility(View.VISIBLE);
        }

        // 获取对应的限额
        if (configResponse.user_quota != null) {
            // The config values are divided by 100 with integer division, which drops any
            // remainder. For example, single_limit "150000" gives 1500 and quota "300000" gives
            // 3000.
            singleLimit = StringUtils.parseLong(configResponse.user_quota.single_limit) / 100;
            dayLimit = StringUtils.parseLong(configResponse.user_quota.quota) / 100;
        }
        // The hint shows the smaller of the two limits; with the defaults, min(1500, 3000) = 1500.
        amountEdit.setHint(String.format(
                ResUtils.getString(mAct, "wallet_transfer_account_hint"),
                (singleLimit < dayLimit ? singleLimit : dayLimit)));
        
        // Announcement type "3" opens prompt dialog 61166, whose only button closes this screen.
        // Types "1" and "2" with a notice show the banner instead.
        if(configResponse.announce != null && "3".equals(configResponse.announce.type)) {
            GlobalUtils.safeShowDialog(mAct, 61166, "");
        }         
        else if (configResponse.announce != null && 
                (!TextUtils.isEmpty(configResponse.announce.notice) && 
                        ("1".equals(configResponse.announce.type) 
                                || "2".equals(configResponse.announce.type)))){
            showAnnouncement(configResponse.announce.notice);
        }
        
    }
    // 显示公告内容
    private void showAnnouncement(String msg ){
        // Shows the notice in the banner; the banner gets a click handler only when the
        // announcement has a URL.
        bannerLayout.setVisibility(View.VISIBLE);
        bannerText.setText(msg);
        if (!TextUtils.isEmpty(configResponse.announce.url)) {//webview
            bannerLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The URL is passed in the "jump_url" extra to WebViewActivity.
                    Intent intent = new Intent(mAct, WebViewActivity.class);
                    intent.putExtra("jump_url", configResponse.announce.url);
                    startActivity(intent);
                }
            });
        }
    }
    

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog 100 is the quota explanation opened from infoImage, and 17 is the number picker
        // for contacts with several numbers. Other ids, including the prompt ids, are left to the
        // superclass.
        if (id == 100) {
            return new TransferAuthDialog(mAct);
        } else if (id == 17) {
            return new SelectNumberDialog(mAct);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        if (id == 100) {
            // onPrepareDialog runs on every show, so each opening reloads the quota data and the
            // contact list.
            setupAuthDialog((TransferAuthDialog) dialog);
        } else if (id == 17) {
            SelectNumberDialog numberDialog = (SelectNumberDialog) dialog;
            numberDialog.setData(contactNumbers);
            numberDialog.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int which, long rowId) {
                    // Accepts only positions 1 to size−1, matching the auto-fill in
                    // onActivityResult, which also starts at index 1.
                    if (which > 0 && which < contactNumbers.size()) {
                        String number = (String) contactNumbers.get(which);
                        // Spaces are removed before the mobile check, so a number stored with
                        // spaces is accepted.
                        number = number.replace(" ", "");
                        if (CheckUtils.isMobileAvailable(number)) {
                            phoneEdit.setText(number);
                            Selection.setSelection(phoneEdit.getEditableText(), number.length() + 2);
                        } else {
                            GlobalUtils.toast(mAct, ResUtils.getString(mAct,
                                    "wallet_select_correct_phonenumber"));
                        }
                    }
                }
            });
        } else if (id == 61166) {
            // Configures the blocking announcement: a single "know" button that dismisses the
            // dialog and closes the screen.
            PromptDialog promptDialog = (PromptDialog) dialog;
            if(configResponse != null && configResponse.announce != null 
                    && !TextUtils.isEmpty(configResponse.announce.tip)) {
                promptDialog.setMessage(configResponse.announce.tip);
                promptDialog.hideNegativeButton();                
                promptDialog.setPositiveBtn(ResUtils.getString(mAct, "ebpay_know"), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, 61166);
                        finishWithoutAnim();
                    }
                });
            }
        } else if (id == 61152) {
            // Prompt shown by submitTransfer for announcement type "2". Its only button goes on to
            // the confirmation screen, so the transfer continues after the tip is read.
            PromptDialog promptDialog = (PromptDialog) dialog;
            if (configResponse!=null && configResponse.announce!=null) {
                promptDialog.setMessage(configResponse.announce.tip);
                promptDialog.hideNegativeButton();
                promptDialog.setPositiveBtn(ResUtils.getString(mAct, "ebpay_know"),
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                GlobalUtils.safeDismissDialog(mAct, 61152);
                                openTransferConfirm();
                            }
                        });

            }
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Returns true when the amount must be rejected, after showing a toast. Zero, which includes
     * unparsable input, is checked first, then singleLimit, then dayLimit. With the defaults, 1600
     * fails the single limit, and 2000 passes both because 2000 is not above 1500.
     */
    private boolean checkAmount(float amount) {
        boolean needDialog = false;
        if (amount == 0) {
            needDialog = true;
            GlobalUtils.toast(mAct,
                    ResUtils.getString(mAct, "wallet_transfer_illega_account"));
        } else {
            if (amount > singleLimit) {
                needDialog = true;
                GlobalUtils.toast(mAct, ResUtils.getString(mAct,
                        "wallet_transfer_above_oncequota_tips"));
            } else if (amount > dayLimit) {
                needDialog = true;
                GlobalUtils.toast(mAct, ResUtils.getString(mAct,
                        "wallet_transfer_above_dayquota_tips"));
            }
        }
        return needDialog;
    }

    private void setupAuthDialog(TransferAuthDialog authDialog) {
        if (authDialog == null) {
            return;
        }
        // If config, quota_info or user_quota is missing, the dialog gets two fixed entries for
        // real-name and ordinary users, and the user quota is null.
        if (configResponse == null || configResponse.quota_info == null || configResponse.user_quota == null) {
            // 默认的限额信息
            QuotaInfo notRealNamed = new QuotaInfo();
            notRealNamed.user_desc = "普通个人用户";
            notRealNamed.single_limit = "50000";
            notRealNamed.quota = "100000";
            
            QuotaInfo realNamed = new QuotaInfo();
            realNamed.user_desc = "实名个人用户";
            realNamed.single_limit = "150000";
            realNamed.quota = "300000";

            QuotaInfo[] infoArray = { realNamed, notRealNamed };
            authDialog.setQuotaInfoMessage(null,infoArray);
        } else {
            authDialog.setQuotaInfoMessage(configResponse.user_quota,configResponse.quota_info );
        }
    }

    // 校验金额和手机号后进入转账确认页
    private void submitTransfer() {
        float amount = 0;
        // A parse failure leaves amount at 0, which checkAmount rejects with a toast.
        try {
            amount = Float.parseFloat(amountEdit.getText().toString());
        } catch (Exception e) {
        }
        if (checkAmount(amount)) {
            return;
        }

        // All whitespace is removed before validation, and again when the number is stored in the
        // request.
        String phone = phoneEdit.getText().toString();
        phone = StringUtils.trimAll(phone);
        if (!StringUtils.isPhoneNumber(phone)) {
            GlobalUtils.toast(mAct,
                    ResUtils.getString(mAct, "wallet_transfer_error_phonenumber"));
            return;
        }
        
        // The amount goes through its float string form; for input "12.5" String.valueOf gives
        // "12.5" before formatting.
        transferRequest.mPayAmount = StringUtils.formatMoneyAmount(String.valueOf(amount));
        transferRequest.mPayeeMobile = StringUtils.trimAll(phoneEdit.getText()
                .toString());
        // The name comes from the text view, which holds the config's true name when one was set
        // in initViews.
        transferRequest.mPayeeName = trueNameText.getText().toString();
        // For announcement type "2" with a tip, confirmation is deferred until the prompt's button
        // is pressed.
        if (configResponse != null && configResponse.announce != null 
                && "2".equals(configResponse.announce.type)
                && !TextUtils.isEmpty(configResponse.announce.tip)) {
            GlobalUtils.safeShowDialog(mAct, 61152, "");
            return;
        }
        openTransferConfirm();    
    }
    
    private void openTransferConfirm() {
        Intent intent = new Intent();
        intent.setClass(mAct, TransferAccountConfirmActivity.class);
        // The plugin load flag is 0 when BeanConstants.isTransferPlugin is set, otherwise 2.
        intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
                (BeanConstants.isTransferPlugin ? 0
                        : 2));
        startActivityForResult(intent, REQUEST_FOR_TRANSFER_CONFIRM);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful confirmation passes RESULT_OK to this screen's caller and closes it with no
        // transition animation.
        if (requestCode == REQUEST_FOR_TRANSFER_CONFIRM
                && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finishWithoutAnim();
            mAct.overridePendingTransition(0, 0);
        } 
        else if (resultCode == RESULT_OK
                && 103 == requestCode && data != null && data.getData() != null) {
        
            // A contact must yield more than one entry to be usable. With exactly two, entry 1 is
            // filled in directly; with more, dialog 17 lets the user choose.
            contactNumbers = PhoneUtils.getPhoneContacts(data.getData(), mAct);

            if (contactNumbers != null && contactNumbers.size() > 1) {
                if (contactNumbers.size() == 2) {
                    String autoSelect = (String) contactNumbers.get(1);
                    autoSelect = autoSelect.replace(" ", "");
                    if (CheckUtils.isMobileAvailable(autoSelect)) {
                        phoneEdit.setText(autoSelect);
                        Selection.setSelection(phoneEdit.getEditableText(), autoSelect
                                .length() + 2);
                    } else {
                        GlobalUtils.toast(mAct, ResUtils.getString(mAct,
                                "wallet_select_correct_phonenumber"));
                    }
                } else {
                    GlobalUtils.safeShowDialog(mAct,
                            17, "");
                }
            } else {
                GlobalUtils.toast(mAct,
                        ResUtils.getString(mAct, "wallet_select_correct_phonenumber"));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistration matches the register call in onCreate.
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void handleResponse(int methodType, Object response, String statistics) {


    }

    @Override
    public void onClick(View v) {
        // View ids are resolved at run time through ResUtils, so they are compared with
        // if-statements instead of a switch.
        if (v.getId() == ResUtils.id(mAct, "bd_wallet_transfer_info_img")) {
            GlobalUtils.safeShowDialog(mAct, 100, "");
            return;
        }

        if (v.getId() == ResUtils.id(mAct, "bd_wallet_transfer_account_nextbtn")) {
            submitTransfer();
            return;
        }
    }
}
