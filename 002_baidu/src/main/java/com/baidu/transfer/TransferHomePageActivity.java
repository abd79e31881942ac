/*
 * Runs the screen where the user enters who to pay: a phone number, email or bank card, typed in,
 * picked from contacts, or chosen from a dropdown of past payees. Creation starts a
 * transfer-history request, and its response fills the dropdown. A bank card goes straight to
 * TransferBankCardActivity through a TransferRequest kept in BeanRequestCache. A phone or email
 * first runs an account-config query, and its response either opens TransferAccountActivity or
 * shows prompt 201, 202 or 203. Both network results come back to handleResponse or handleFailure,
 * keyed by bean id, and each closes the wait dialog its request opened. A child screen returning
 * RESULT_OK for request code 241, or the transfer-finished event, closes this screen.
 */
package com.baidu.transfer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.paysdk.api.BaiduPay;
import com.baidu.transfer.beans.TransferAccountConfigBean;
import com.baidu.transfer.beans.TransferBeanFactory;
import com.baidu.transfer.beans.TransferHistoryBean;
import com.baidu.transfer.datamodel.Payee;
import com.baidu.transfer.datamodel.PayeeListAdapter;
import com.baidu.transfer.datamodel.TransferAccountConfigResponse;
import com.baidu.transfer.datamodel.TransferHistoryResponse;
import com.baidu.wallet.base.datamodel.TransferRequest;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.BdActionBar;
import com.baidu.wallet.base.widget.PluginEditText;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.base.widget.SelectNumberDialog;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.eventbus.EventBus;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.DisplayUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.PhoneUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Also takes bind-card callbacks; both callback methods here have empty bodies.
 */
public class TransferHomePageActivity extends PluginBeanActivity implements View.OnClickListener,
        BaiduPay.IBindCardCallback {

    PluginEditText accountEditText;
    ListView historyListView;
    ImageView triggerImage;

    /**
     * Created on the first account query and reused by later ones, which overwrite its account;
     * cancleRequest removes it from BeanManager.
     */
    private TransferAccountConfigBean accountConfigBean;
    /**
     * Replaced on every submit, history pick or account query. handleResponse writes mPayee_type
     * into the instance that startAccountQuery created, so the config response is applied to the
     * latest query's request.
     */
    TransferRequest transferRequest;
    /**
     * Phone entries from the picked contact; index 0 is a title row, so real numbers start at
     * index 1.
     */
    private ArrayList phoneNumbers;
    private TransferHistoryResponse historyResponse;
    private TransferAccountConfigResponse accountConfigResponse;
    /**
     * Payee last chosen from the history list. submitTransfer reuses its bank details only while
     * the field text still equals its card number.
     */
    Payee payee;

    private Button nextButton;
    private ImageView deleteImage;
    /**
     * Marks an account query started from a history entry, so the config response opens the
     * account screen without checking payee_info. It is cleared on that response or on failure.
     */
    boolean accountHistoryClicked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag and payee under the same keys that onSaveInstanceState writes, so a
        // recreated screen keeps the history choice.
        if (savedInstanceState != null) {
            accountHistoryClicked = (Boolean) savedInstanceState
                    .getSerializable("clickAccountHistoryItem");
            payee = (Payee) savedInstanceState.getSerializable("mPayee");
        }
        PayStatisticsUtil.onEvent(mAct.getActivity(), "enterTransferHomePage");
        setContentView(ResUtils.layout(mAct, "wallet_transfer_main"));
        // Requests that the soft keyboard be shown as soon as the screen opens, since the account
        // field is the main input.
        mAct.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        initActionBar("wallet_transfer_homepage_title");
        initViews();

        // Matches the key tested in onModuleEvent; onDestroy unregisters this subscription.
        EventBus.getInstance().register(this, "event_key_transfer_finished", 0,
                EventBus.ThreadMode.MainThread);

        // History loads on every creation, including recreation; the list appears only once
        // handleResponse gets a non-empty payee array.
        loadTransferHistory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("clickAccountHistoryItem", accountHistoryClicked);
        outState.putSerializable("mPayee", payee);
    }

    private void initViews() {
        nextButton = (Button) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_main_next_btn"));
        nextButton.setOnClickListener(this);
        deleteImage = (ImageView) findViewById(ResUtils.id(mAct, "bd_wallet_transfer_account_del"));
        deleteImage.setOnClickListener(this);
        triggerImage = (ImageView) findViewById(ResUtils.id(mAct, "bd_wallet_payee_account_triggle"));
        historyListView = (ListView) findViewById(ResUtils
                .id(mAct, "bd_wallet_payee_history_listview"));
        accountEditText = (PluginEditText) findViewById(ResUtils.id(mAct, "bd_wallet_payee_account"));
        accountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Next is enabled for any non-empty text, including only spaces; submitTransfer
                // trims before it classifies the text.
                if (!TextUtils.isEmpty(s.toString())) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
                // Any edit, including setText from a history or contact pick, collapses the
                // dropdown and resets the arrow to its down state.
                if (historyListView != null && historyListView.getVisibility() == View.VISIBLE) {
                    historyListView.setVisibility(View.GONE);
                    triggerImage.setImageResource(ResUtils.drawable(mAct, "wallet_base_arrow"));
                }
                // Shows the clear icon only while the field has text, so clearing via that icon
                // also hides it again.
                if (!TextUtils.isEmpty(accountEditText.getText().toString())) {
                    deleteImage.setVisibility(View.VISIBLE);
                } else {
                    deleteImage.setVisibility(View.GONE);
                }
            }
        });
    }

    private void loadTransferHistory() {
        // Wait dialog DIALOG_WAIT_S1 is dismissed in handleResponse or handleFailure under
        // BEAN_ID_TRANSFER_HISTORY.
        GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S1, "");
        // The tag "TransferHomePageActivity" lets onDestroy drop this bean through removeAllBeans.
        TransferHistoryBean historyBean = (TransferHistoryBean) TransferBeanFactory.getInstance()
                .getBean(mAct, TransferBeanFactory.BEAN_ID_TRANSFER_HISTORY,
                        "TransferHomePageActivity");
        historyBean.setResponseCallback(this);
        historyBean.execBean();
    }

    /**
     * Shows wait dialog DIALOG_WAIT_S2, builds a fresh TransferRequest with transfer type 2, and
     * sends the account-config query whose answer arrives in handleResponse under
     * BEAN_ID_ACCOUNT_CONFIG.
     */
    final void startAccountQuery(String account) {
        // 账户查询
        GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S2, "");
        transferRequest = new TransferRequest();
        // Cached under the request's own id; the typed-card and matched-history-card paths in
        // submitTransfer cache under the fixed key "request_id_transfer" instead.
        BeanRequestCache.getInstance().addBeanRequestToCache(transferRequest.getRequestId(),
                transferRequest);
        transferRequest.mAccount = account;
        if (accountConfigBean == null) {
            accountConfigBean = (TransferAccountConfigBean) TransferBeanFactory.getInstance()
                    .getBean(mAct, TransferBeanFactory.BEAN_ID_ACCOUNT_CONFIG,
                            "TransferHomePageActivity");
        }
        accountConfigBean.account = account;
        transferRequest.mTransferType = 2;
        accountConfigBean.setResponseCallback(this);
        accountConfigBean.execBean();
    }

    /**
     * Reads the trimmed field text and picks a route: reuse the chosen history payee, run an
     * account query, open the bank-card screen, or show an error toast.
     */
    private void submitTransfer() {
        String account = accountEditText.getText().toString().trim();
        // Reuse needs an exact match with the payee's card number. For example, picking a history
        // card and then editing one digit makes this false, and the text is then classified afresh
        // below.
        if (payee != null && account.equals(payee.recv_card_num)) {
            if ("1".equals(payee.recv_type)) {// 银行卡
                transferRequest = new TransferRequest();
                transferRequest.mAccount = payee.recv_card_num;
                transferRequest.mPayeeBankCode = payee.recv_bank_code;
                transferRequest.mPayeeBankName = payee.recv_bank_name;
                transferRequest.mPayeeName = payee.recv_name;
                transferRequest.mIdTpl = payee.id_tpl;
                BeanRequestCache.getInstance().addBeanRequestToCache("request_id_transfer",
                        transferRequest);
                Intent intent = new Intent(mAct, TransferBankCardActivity.class);
                intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
                        BeanConstants.isTransferPlugin ? 0
                                : 2);
                startActivityForResult(intent, 241);
            } else if ("10".equals(payee.recv_type)) {// 账户
                accountHistoryClicked = true;
                startAccountQuery(account);
            }
            // Returning here means a matching payee whose recv_type is neither "1" nor "10" does
            // nothing at all.
            return;
        }
        // Email and phone are tested before bank card, so text that passes either test never
        // reaches the card check.
        if (StringUtils.isEmail(account) || StringUtils.isPhoneNumber(account)) {// 账户
            startAccountQuery(account);
        } else if (StringUtils.isBankCardNumber(account)) {// 银行卡
            // A typed card carries only the account number; the bank code, bank name and payee
            // name stay unset, unlike the history path.
            transferRequest = new TransferRequest();
            transferRequest.mAccount = account;
            BeanRequestCache.getInstance().addBeanRequestToCache("request_id_transfer",
                    transferRequest);
            Intent intent = new Intent(mAct, TransferBankCardActivity.class);
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
                    BeanConstants.isTransferPlugin ? 0
                            : 2);
            startActivityForResult(intent, 241);
        } else {
            GlobalUtils.toast(mAct,
                    ResUtils.getString(mAct, "wallet_transfer_error_account"));
        }
    }

    @Override
    public void onChangeSucceed() {
    }

    @Override
    public void onChangeFailed(String msg) {
    }

    /**
     * Dialog id 17 is the contact-number chooser, and ids 201 to 203 are one-button prompts; any
     * other id is left to the superclass.
     */
    @Override
    public Dialog onCreateDialog(int what) {
        if (what == 17) {
            return new SelectNumberDialog(mAct);
        } else if (what == 201
                || what == 202
                || what == 203) {
            return new PromptDialog(mAct);
        } else {
            return super.onCreateDialog(what);
        }
    }

    /**
     * Runs each time a dialog is shown, so dialog 17 always lists the current phoneNumbers from
     * the latest contact pick.
     */
    @Override
    public void onPrepareDialog(int what, Dialog dialog) {
        if (what == 17) {
            SelectNumberDialog d = (SelectNumberDialog) dialog;
            d.setData(phoneNumbers);
            d.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 第一记录是标题
                    if (position > 0 && position < phoneNumbers.size()) {
                        String s = (String) phoneNumbers.get(position);
                        // Strips spaces from the chosen number before validation, e.g. "139 1234
                        // 5678" becomes "13912345678".
                        s = s.replace(" ", "");
                        // A valid mobile fills the field, puts the cursor at its end and starts
                        // the account query at once, without pressing Next.
                        if (CheckUtils.isMobileAvailable(s)) {
                            accountEditText.setText(s);
                            Selection.setSelection(accountEditText.getEditableText(), s.length());
                            startAccountQuery(s);
                        } else {
                            GlobalUtils.toast(mAct,
                                    ResUtils.getString(mAct, "wallet_select_correct_phonenumber"));
                        }

                    }
                }
            });
        } else if (what == 201) {
            // Prompt 201 has only an acknowledge button, and pressing it continues to the
            // account-transfer screen.
            mDialogMsg = ResUtils.getString(mAct, "wallet_transfer_unrealname_has_passid");
            PromptDialog d = (PromptDialog) dialog;
            d.setMessage(mDialogMsg);
            // Touching outside does not close it, so the positive button is the only way forward.
            d.setCanceledOnTouchOutside(false);
            d.hideNegativeButton();
            d.setPositiveBtn(ResUtils.getString(mAct, "ebpay_know"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalUtils.safeDismissDialog(mAct,
                            201);
                    openTransferAccount();
                }
            });
        } else if (what == 202) {
            // Prompt 202 is shown for payee type "3" when the username has no "@". Acknowledging
            // it also opens the account-transfer screen.
            mDialogMsg = ResUtils.getString(mAct, "wallet_transfer_no_passid_is_phone");
            PromptDialog d = (PromptDialog) dialog;
            d.setMessage(mDialogMsg);
            d.setCanceledOnTouchOutside(false);
            d.hideNegativeButton();
            d.setPositiveBtn(ResUtils.getString(mAct, "ebpay_know"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalUtils
                            .safeDismissDialog(mAct, 202);
                    openTransferAccount();
                }
            });
        } else if (what == 203) {
            // Prompt 203 is shown for payee type "3" when the username contains "@"; its button
            // only dismisses, and no transfer screen opens.
            mDialogMsg = ResUtils.getString(mAct, "wallet_transfer_no_passid_is_email");
            PromptDialog d = (PromptDialog) dialog;
            d.setMessage(mDialogMsg);
            d.setCanceledOnTouchOutside(false);
            d.hideNegativeButton();
            d.setPositiveBtn(ResUtils.getString(mAct, "ebpay_know"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalUtils
                            .safeDismissDialog(mAct, 203);
                }
            });
        } else {
            super.onPrepareDialog(what, dialog);
        }
    }

    /**
     * Launches the account-transfer screen under request code 241. The plugin load flag is 0 when
     * BeanConstants.isTransferPlugin is set and 2 otherwise, the same values used for the
     * bank-card screen.
     */
    private void openTransferAccount() {
        Intent intent = new Intent();
        intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
                BeanConstants.isTransferPlugin ? 0
                        : 2);
        intent.setClass(mAct, TransferAccountActivity.class);
        startActivityForResult(intent, 241);
    }

    /**
     * Handles three request codes: 100 from the contact picker, 40968 which only dismisses
     * DIALOG_WAIT_S0, and 241 from either transfer screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 100
                && data != null && data.getData() != null) {
            Uri uri = data.getData();
            phoneNumbers = PhoneUtils.getPhoneContacts(uri, mAct);
            // A size above 1 is needed because index 0 is a title. Size 2 means exactly one
            // number, used directly; three or more open dialog 17 so the user can choose.
            if (phoneNumbers != null && phoneNumbers.size() > 1) {
                if (phoneNumbers.size() == 2) {
                    // 第一条是标题，其余才是真正的手机号
                    String s = (String) phoneNumbers.get(1);
                    s = s.replace(" ", "");
                    if (CheckUtils.isMobileAvailable(s)) {
                        accountEditText.setText(s);
                        Selection.setSelection(accountEditText.getEditableText(), s.length());
                        startAccountQuery(s);
                    } else {
                        GlobalUtils.toast(mAct,
                                ResUtils.getString(mAct, "wallet_select_correct_phonenumber"));
                    }
                } else {
                    GlobalUtils.safeShowDialog(mAct, 17, "");
                }

            } else {
                GlobalUtils.toast(mAct,
                        ResUtils.getString(mAct, "wallet_select_correct_phonenumber"));
            }

        } else if (requestCode == 40968) {
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        } else if (resultCode == Activity.RESULT_OK
                && requestCode == 241) {
            // A RESULT_OK from either transfer screen under request code 241 closes this entry
            // screen.
            finish();
        }

    }

    /**
     * Opens the system contact picker under request code 100, whose result onActivityResult turns
     * into phone numbers.
     */
    private void pickContact() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(ContactsContract.Contacts.CONTENT_URI);
        mAct.startActivityForResult(intent, 100);
    }

    @Override
    public void handleResponse(int action, Object responseObj, String errorMsg) {
        // Results are told apart by bean id. The history branch fills the dropdown, and the config
        // branch decides how to continue with the queried account.
        if (action == TransferBeanFactory.BEAN_ID_TRANSFER_HISTORY) {
            GlobalUtils
                    .safeDismissDialog(getActivity(), DIALOG_WAIT_S1);
            // A response of another type leaves historyResponse unchanged, which is null until the
            // first good response.
            if (responseObj instanceof TransferHistoryResponse) {
                historyResponse = (TransferHistoryResponse) responseObj;
            }
            // With no past payees, the trigger arrow stays hidden and the list is never filled.
            // With some, the field gets 15 dp left and 75 dp right padding first.
            if (historyResponse != null && historyResponse.payee != null
                    && historyResponse.payee.length > 0) {
                accountEditText.setPadding(DisplayUtils.dip2px(mAct, 15.0F), 0,
                        DisplayUtils.dip2px(mAct, 75.0F), 0);
                triggerImage.setVisibility(View.VISIBLE);
                triggerImage.setOnClickListener(this);
                PayeeListAdapter pAdapter = new PayeeListAdapter(mAct);
                // The array is copied into one list shared by the adapter and the click listener,
                // so a click position indexes the rows as the adapter shows them.
                final List<Payee> payees = new ArrayList<Payee>();
                payees.addAll(Arrays.asList(historyResponse.payee));
                pAdapter.setData(payees);
                historyListView.setAdapter(pAdapter);
                historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // setText fires the TextWatcher, which hides the list before payee is
                        // assigned. The payee is stored so a later Next press can reuse it.
                        Payee payee = payees.get(position);
                        accountEditText.setText(payee.recv_card_num);
                        Selection.setSelection(accountEditText.getEditableText(),
                                payee.recv_card_num.length());
                        TransferHomePageActivity.this.payee = payee;
                        // Here any recv_type other than "1" counts as an account, while
                        // submitTransfer acts only on "10".
                        if ("1".equals(payee.recv_type)) {// 银行卡
                            transferRequest = new TransferRequest();
                            transferRequest.mAccount = payee.recv_card_num;
                            transferRequest.mPayeeBankCode = payee.recv_bank_code;
                            transferRequest.mPayeeBankName = payee.recv_bank_name;
                            transferRequest.mPayeeName = payee.recv_name;
                            transferRequest.mIdTpl = payee.id_tpl;
                            // This path caches under the request's generated id, while
                            // submitTransfer's reuse of the same payee caches under
                            // "request_id_transfer".
                            BeanRequestCache.getInstance().addBeanRequestToCache(
                                    transferRequest.getRequestId(),
                                    transferRequest);
                            Intent intent = new Intent(mAct, TransferBankCardActivity.class);
                            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
                                    BeanConstants.isTransferPlugin ? 0
                                            : 2);
                            startActivityForResult(intent, 241);
                        } else {// 账户
                            accountHistoryClicked = true;
                            startAccountQuery(payee.recv_card_num);
                        }

                        // Hides the list and resets the arrow again after 200 ms, on a new Handler
                        // created on the thread running this click.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                triggerImage.setImageResource(ResUtils.drawable(mAct,
                                        "wallet_base_arrow"));
                                historyListView.setVisibility(View.GONE);
                            }
                        }, 200L);

                    }
                });
            }
        } else if (action == TransferBeanFactory.BEAN_ID_ACCOUNT_CONFIG) {
            // Closes the DIALOG_WAIT_S2 that startAccountQuery opened, whatever the response
            // holds.
            GlobalUtils.safeDismissDialog(getActivity(), DIALOG_WAIT_S2);
            if (responseObj instanceof TransferAccountConfigResponse) {
                accountConfigResponse = (TransferAccountConfigResponse) responseObj;
                // A query started from a history account skips all payee checks, goes straight to
                // the account screen, and clears the flag for the next query.
                if (accountHistoryClicked) {
                    accountHistoryClicked = false;
                    openTransferAccount();
                } else {
                    if (accountConfigResponse != null
                            && accountConfigResponse.payee_info != null) {
                        // 解密
                        accountConfigResponse.payee_info.decrypt();
                        // Payee type "1" opens the account screen after 200 ms when a real name is
                        // present, and shows prompt 201 otherwise. Type "2" always shows 201. Type
                        // "3" shows 203 or 202 depending on "@" in the username. Any other type
                        // shows nothing.
                        if ("1".equals(
                                accountConfigResponse.payee_info.payee_recv_type)) {
                            transferRequest.mPayee_type = "1";
                            // 是否认证
                            if (accountConfigResponse.payee_info.payee_true_name != null) {
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        openTransferAccount();
                                    }
                                }, 200L);

                            } else {
                                GlobalUtils.safeShowDialog(mAct,
                                        201,
                                        "");
                            }
                        } else if ("2"
                                .equals(accountConfigResponse.payee_info.payee_recv_type)) {
                            transferRequest.mPayee_type = "2";
                            GlobalUtils
                                    .safeShowDialog(mAct,
                                            201,
                                            "");
                        } else if ("3"
                                .equals(accountConfigResponse.payee_info.payee_recv_type)) {
                            transferRequest.mPayee_type = "3";
                            if (accountConfigResponse.payee_info.payee_username.contains("@")) {
                                GlobalUtils.safeShowDialog(mAct,
                                        203, "");
                            } else {
                                GlobalUtils.safeShowDialog(mAct,
                                        202, "");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each failure closes the matching wait dialog and shows a toast. Because the two tests are
     * separate, a history failure also reaches super.handleFailure through the else branch.
     */
    @Override
    public void handleFailure(int action, int errorCode, String errorMsg) {
        if (action == TransferBeanFactory.BEAN_ID_TRANSFER_HISTORY) {
            GlobalUtils
                    .safeDismissDialog(mAct, DIALOG_WAIT_S1);
            GlobalUtils.toast(mAct, "获取转账历史记录失败!");
        }

        if (action == TransferBeanFactory.BEAN_ID_ACCOUNT_CONFIG) {
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S2);
            // Clearing the flag keeps a failed history-account query from making the next typed
            // account skip the payee checks.
            accountHistoryClicked = false;
            GlobalUtils.toast(mAct, "获取信息失败!");
        } else {
            super.handleFailure(action, errorCode, errorMsg);
        }
    }

    /**
     * Drops only the account-config bean; the history bean is cleared by tag in onDestroy.
     */
    @Override
    protected void cancleRequest() {
        if (accountConfigBean != null) {
            BeanManager.getInstance().removeBean(accountConfigBean);
        }
    }

    /**
     * Adds a contacts button in the action bar's second right zone, which collapses the dropdown,
     * resets the arrow and opens the contact picker.
     */
    @Override
    public void initActionBar(String titleTextId) {
        super.initActionBar(titleTextId);
        BdActionBar mActionBar = (BdActionBar) mAct
                .findViewById(ResUtils.id(mAct, "bdactionbar"));
        mActionBar.setRightImgZone2NotifyText(ResUtils.getString(mAct, "wallet_transfer_to_contact"));
        mActionBar.setRightImgZone2OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (historyListView != null) {
                    historyListView.setVisibility(View.GONE);
                    triggerImage.setImageResource(ResUtils.drawable(mAct,
                            "wallet_base_arrow"));
                }
                pickContact();
            }
        });

    }

    /**
     * Closes this screen without animation when another part of the flow posts the
     * transfer-finished event registered in onCreate.
     */
    public void onModuleEvent(EventBus.Event event) {
        if ("event_key_transfer_finished".equals(event.mEventKey)) {
            finishWithoutAnim();
        }
    }

    /**
     * Dispatches by resource id. The trigger toggles the list and then picks the arrow from the
     * new visibility: up when shown, down when hidden.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ResUtils.id(mAct, "bd_wallet_payee_account_triggle")) {
            if (historyListView != null) {
                historyListView.setVisibility(
                        historyListView.getVisibility() == View.VISIBLE ? View.GONE
                                : View.VISIBLE);
                int imageRes =
                        historyListView.getVisibility() == View.VISIBLE ? ResUtils.drawable(mAct,
                                "wallet_base_uparrow") : ResUtils
                                .drawable(mAct, "wallet_base_arrow");
                triggerImage.setImageResource(imageRes);
            }
        } else if (v.getId() == ResUtils.id(mAct, "bd_wallet_transfer_main_next_btn")) {
            submitTransfer();
        } else if (v.getId() == ResUtils.id(mAct, "bd_wallet_transfer_account_del")) {
            // Clearing the text runs the TextWatcher, which disables Next and hides the clear
            // icon.
            accountEditText.setText("");
        }

    }

    @Override
    public void onDestroy() {
        // Removes every bean tagged with this class name, including the history bean, and stops
        // event delivery before the superclass tears down.
        BeanManager.getInstance().removeAllBeans("TransferHomePageActivity");
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

}
