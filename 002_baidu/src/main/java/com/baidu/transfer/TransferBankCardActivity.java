/*
 * Collects the payee name, amount and bank for a transfer to a bank card number, then hands the
 * filled request on to TransferConfirmActivity. onCreate takes the TransferRequest from the bean
 * request cache or from saved state. It then loads the transfer configuration, and it identifies
 * the bank from the card number when the request lacks one; both network replies come back through
 * handleResponse or handleFailure. The configuration supplies limits, fee, arrival time and an
 * announcement, which drive the amount hint, amount checks and prompt dialogs. The next button is
 * enabled only while pendingFieldCount is zero, and every input change updates that counter
 * through updateNextButton.
 */
package com.baidu.transfer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.paysdk.ui.WebViewActivity;
import com.baidu.transfer.beans.IdentifyBankBean;
import com.baidu.transfer.beans.TransferBeanFactory;
import com.baidu.transfer.beans.TransferConfigBean;
import com.baidu.transfer.datamodel.IdentifyBankResponse;
import com.baidu.transfer.datamodel.QuickFee;
import com.baidu.transfer.datamodel.QuotaInfo;
import com.baidu.transfer.datamodel.TransferBankCardConfigResponse;
import com.baidu.transfer.manager.TransferDataManager;
import com.baidu.transfer.ui.widget.TransferAuthDialog;
import com.baidu.wallet.base.datamodel.TransferRequest;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.PluginEditText;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.eventbus.EventBus;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Screen for entering transfer details. It is the response callback for both beans it runs, and it
 * closes itself when a confirm result comes back OK or when the transfer-finished event is posted.
 */
public class TransferBankCardActivity extends PluginBeanActivity implements OnClickListener {
    private static final String TAG = "TransferBankCardActivity";

    private ImageView infoImage;
    private Button nextButton;
    private PluginEditText payeeNameInput, amountInput;// 收款人姓名，转账金额

    private RelativeLayout bankLayout;// 收款银行，点击进入银行选择页面

    private TextView bankNameText, costTimeText;
    private String lastPayeeName = "";
    private String lastAmount = "";
    private String lastBankName = "";
    private ImageView clearNameImage, clockImage;
    private TextView bannerText;
    private View bannerLayout;
    /**
     * Counts the required inputs still empty: payee name, amount and bank. It is decremented in
     * onCreate when the request already carries a bank name and code, and changed afterwards only
     * by updateNextButton.
     */
    private int pendingFieldCount = 3;// 等待填写的文本框数量，0表示填写结束
    private boolean ignoreTextChange = false;// 是否忽略文本改变事件
    private String bankCode;
    /**
     * Filled from the payee array of the config response whenever that array is non-empty.
     */
    private final ArrayList payeeList = new ArrayList();
    private TransferBankCardConfigResponse configResponse;// 转账配置响应，包括了各种配置和公告。

    /**
     * Defaults used by checkAmount until applyConfigResponse replaces them with the configured
     * values.
     */
    private long singleLimit = 1500, dayQuota = 3000;// 单笔额度，日限额
    /**
     * feeText is the first quick fee entry from the config; costTimeDesc is the quick arrival
     * description, copied into the request on submit.
     */
    private String feeText, costTimeDesc;
    private TransferConfigBean configBean;
    private IdentifyBankBean bankIdentifyBean;
    /**
     * Saved in onSaveInstanceState so a recreated screen can reuse the cached config instead of
     * requesting it again.
     */
    private boolean configRequested = false;

    private TransferRequest request;// 转账请求对象

    private String initialBankName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records a statistics event for every entry into this page, including recreation after a
        // state restore.
        PayStatisticsUtil.onEvent(mAct.getActivity(), "enterTransferBankCardPage");
        // 从缓存或保存的状态中取出转账请求.
        if (savedInstanceState == null) {
            // A first launch reads the request from the shared cache; a recreated activity uses
            // the copy written by onSaveInstanceState.
            request = (TransferRequest) BeanRequestCache.getInstance().getBeanRequestFromCache(
                "request_id_transfer");
        } else {
            request = (TransferRequest) savedInstanceState.getSerializable("mRequest");
        }

        // A request that already names its bank counts the bank field as filled. For example, the
        // counter goes from 3 to 2, so only name and amount remain.
        if (request != null && request.mPayeeBankName != null && request.mPayeeBankCode != null) {
            initialBankName = request.mPayeeBankName;
            pendingFieldCount--;
        }

        // initViews finishes the activity when there is no request or no account number, but
        // onCreate still goes on to the config and identify steps below.
        initViews();
        if (savedInstanceState != null) {
            configRequested = savedInstanceState.getBoolean("hasRequestedConfig");
        }

        TransferBankCardConfigResponse cachedResponse = TransferDataManager.getInstance().getBankCardConfig();
        // The cached config is reused only after a config reply was received before this
        // recreation and the cached response passes its own validity check. Otherwise a fresh
        // request is made.
        if (configRequested && cachedResponse != null && cachedResponse.checkResponseValidity()) {
            configResponse = cachedResponse;
            applyConfigResponse();
            if (request != null && (request.mPayeeBankName == null || request.mPayeeBankCode == null)) {
                identifyBank();
            }
        } else {
            // The wait dialog stays up until handleResponse or handleFailure for the config bean
            // dismisses it.
            GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S1, "");
            if (request != null) {
                // Marks the request with transfer type 1 before the config is requested. This
                // happens only on this path, not when a cached config is reused.
                request.mTransferType = 1;
            }
            // request config
            if (configBean == null) {
                configBean = (TransferConfigBean) TransferBeanFactory.getInstance().getBean(mAct,
                    TransferBeanFactory.BEAN_ID_TRANSFER_CONFIG, TAG);
            }
            configBean.setResponseCallback(this);
            configBean.execBean();

            // If the request didn't contain bank code/name, identify the bank
            // by account no.
            if (request != null) {
                // Runs in parallel with the config request; the two replies may arrive in either
                // order.
                if (request.mPayeeBankName == null || request.mPayeeBankCode == null) {
                    identifyBank();
                }
            }

        }
        // Lets another page close this one through the event bus once the transfer finishes;
        // onDestroy unregisters it.
        EventBus.getInstance().register(this, "event_key_transfer_finished",
            0, EventBus.ThreadMode.MainThread);
    }

    /**
     * Event bus callback on the main thread; keys other than the transfer-finished key are
     * ignored.
     */
    public void onModuleEvent(EventBus.Event event) {
        if ("event_key_transfer_finished".equals(event.mEventKey)) {
            finishWithoutAnim();
        }
    }

    /**
     * Binds the layout, formats the account number and installs listeners on the name and amount
     * inputs. Listeners go on before the initial name is set so that the prefilled name also
     * updates the counter.
     */
    private void initViews() {
        // 信息有效才会显示页面.
        if (request == null || (request != null && request.mAccount == null)) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(ResUtils.layout(mAct, "wallet_transfer_bankcard"));

        // 收款卡号，每4位一组显示.
        TextView accTxt = (TextView) findViewById(ResUtils.id(mAct,
            "bd_wallet_transfer_bankcard_number"));
        // Splits the account into groups of four separated by spaces. For example, "6222021234567"
        // (13 chars) gives "6222 ", "0212 ", "3456 " and then "7", shown as "6222 0212 3456 7".
        if (!TextUtils.isEmpty(request.mAccount)) {
            StringBuilder sb = new StringBuilder();
            int len = request.mAccount.length();
            for (int i = 0; i < len; i += 4) {
                if (i + 4 < len) {
                    sb.append(request.mAccount.substring(i, i + 4) + " ");
                } else {
                    sb.append(request.mAccount.substring(i));
                }
            }
            accTxt.setText(sb.toString().trim());
        }

        // 公告栏,显示公告内容,有链接时点击跳转
        bannerLayout = findViewById(ResUtils.id(mAct, "bd_wallet_banner_layout"));
        bannerText = (TextView) findViewById(ResUtils.id(mAct, "top_txt_banner"));

        // 银行
        bankLayout = (RelativeLayout) findViewById(ResUtils.id(mAct, "wallet_transfer_bank_layout"));
        bankLayout.setOnClickListener(this);

        // 到账时间
        costTimeText = (TextView) findViewById(ResUtils.id(mAct, "wallet_transfer_costtime"));
        clockImage = (ImageView) findViewById(ResUtils.id(mAct, "bd_wallet_clock_img"));

        // 清除按钮
        clearNameImage = (ImageView) findViewById(ResUtils.id(mAct, "name_del"));
        clearNameImage.setOnClickListener(this);

        // 说明信息
        infoImage = (ImageView) findViewById(ResUtils.id(mAct, "transfer_info_img"));
        infoImage.setOnClickListener(this);

        // 下一步
        nextButton = (Button) findViewById(ResUtils.id(mAct, "wallet_transfer_nextbtn"));
        nextButton.setOnClickListener(this);

        bankNameText = (TextView) findViewById(ResUtils.id(mAct, "wallet_bankcard"));
        // If the request object already has bank name/code, we can display the
        // bank name now.
        if (initialBankName != null) {
            bankNameText.setText(initialBankName);

            if (pendingFieldCount == 0) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }
        // The label is set again straight from the request, so it shows the request's bank name
        // whether or not one was known.
        bankNameText.setText(request.mPayeeBankName);

        // 收款人姓名
        payeeNameInput = (PluginEditText) findViewById(ResUtils.id(mAct, "wallet_username"));
        // The clear icon is shown only while the name field has focus and holds text.
        payeeNameInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (TextUtils.isEmpty(payeeNameInput.getText().toString())) {
                        clearNameImage.setVisibility(View.GONE);
                    } else {
                        clearNameImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    clearNameImage.setVisibility(View.GONE);
                }
            }
        });
        payeeNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Repeats the focus rule on each edit, so the icon appears as the first character
                // is typed and hides when the field is emptied.
                if (payeeNameInput.isFocused()) {
                    if (TextUtils.isEmpty(payeeNameInput.getText().toString())) {
                        clearNameImage.setVisibility(View.GONE);
                    } else {
                        clearNameImage.setVisibility(View.VISIBLE);
                    }
                }

                if (!ignoreTextChange) {
                    // Passes the previous and new text so that only empty/non-empty transitions
                    // change the counter; edits within a non-empty name do nothing.
                    updateNextButton(lastPayeeName, s.toString());
                }
                lastPayeeName = s.toString();
            }
        });

        if (request != null && request.mPayeeName != null) {
            // Prefilling the name runs afterTextChanged, which takes the name field off the
            // counter.
            payeeNameInput.setText(request.mPayeeName);
        }

        // 金额输入
        amountInput = (PluginEditText) findViewById(ResUtils.id(mAct, "wallet_transfer_amount"));
        amountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 过滤数字小数点后的位数
                String digitStr = null;
                // Keeps at most two digits after the decimal point. For example, "12.345" has pos
                // 2 and digitStr "345", so the text becomes substring(0, 5), "12.34".
                int pos = s.toString().indexOf(".");
                if (pos != -1) {
                    digitStr = s.toString().substring(pos + 1);
                } else {
                    digitStr = "";
                }
                if (digitStr.length() > 2) {
                    // setText runs this watcher again with the shortened text, which then passes
                    // the length check.
                    amountInput.setText(s.toString().substring(0, pos + 3));
                    // 将光标移到新的字符串末尾
                    amountInput.setSelection(amountInput.getText().toString().length());
                }
                if (!ignoreTextChange) {
                    updateNextButton(lastAmount, s.toString());
                }
                lastAmount = s.toString();
            }

        });

        this.initActionBar("wallet_transfer_transfer_bankcard_title");
    }

    /**
     * Shows the announcement banner; it becomes clickable only when the config gives a URL, which
     * opens in WebViewActivity.
     */
    private void showAnnounce(String ann) {
        bannerLayout.setVisibility(View.VISIBLE);
        bannerText.setText(ann);

        if (!TextUtils.isEmpty(configResponse.announce.url)) {
            // 文本有效点击跳转
            bannerLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转行为
                    Intent i = new Intent(mAct, WebViewActivity.class);
                    i.putExtra("jump_url", configResponse.announce.url);
                    startActivity(i);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bank picker reports its choice through TransferDataManager rather than result data.
        // The flag is cleared after use so a later resume does not apply the same choice again.
        if (TransferDataManager.getInstance().isBankSelected()) {
            onBankSelected();
            TransferDataManager.getInstance().clearBankSelected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Single click handler for the info icon, clear icon, bank row and next button, matched by
        // view identity.
        if (v == infoImage) {
            // Dialog id 3853 is built in onCreateDialog as a TransferAuthDialog and filled in
            // onPrepareDialog with quota details.
            GlobalUtils.safeShowDialog(mAct, 3853, "");
        } else if (v == clearNameImage) {// 清除姓名
            // Emptying the field runs the name watcher, which puts the name back on the counter.
            payeeNameInput.setText("");
            v.setVisibility(View.GONE);
        } else if (v == bankLayout) {// 进入到选择银行卡选择页面
            Intent i = new Intent(mAct, BankSearchActivity.class);
            i.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
                BeanConstants.isTransferPlugin ? 0 : 2);
            // The bank search and the confirm page are both started with request code 15, so
            // onActivityResult closes this page on an OK result from either.
            startActivityForResult(i, 15);
        } else if (v == nextButton) {// 下一步.
            submitTransfer(v);
        }
    }

    /**
     * Validate current user input and go to the confirm page.
     *
     * @param v
     */
    private void submitTransfer(final View v) {
        // Blocks repeat taps for 200 ms so a double tap cannot start the confirm page twice.
        v.setClickable(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
            }
        }, 200);

        String payeeName = StringUtils.trimAll(payeeNameInput.getText().toString());
        float amount;

        try {
            // Text that is not a number, including an empty field, becomes 0 and is rejected by
            // checkAmount.
            amount = Float.parseFloat(amountInput.getText().toString());
        } catch (Exception e) {
            amount = 0;
        }

        // checkAmount returns true on failure and has already shown the toast.
        if (checkAmount(amount)) {
            return;
        }
        if (!CheckUtils.isUserNameAvailable(payeeName)) {
            GlobalUtils.toast(mAct,
                ResUtils.getString(mAct, "wallet_transfer_name_invalid"));
            return;
        }

        request.mPayeeName = payeeName;
        request.mPayAmount = StringUtils.formatMoneyAmount(String.valueOf(amount));
        // bankCode is set only by bank identification or the picker. If neither gave one, the
        // request keeps the bank it arrived with.
        if (bankCode != null) {
            request.mPayeeBankCode = bankCode;
            request.mPayeeBankName = lastBankName;
        }
        request.mCosttimeDesp = TextUtils.isEmpty(costTimeDesc) ? "" : costTimeDesc;

        // The updated request is cached before the announcement check, so both the direct path and
        // the path through dialog 61152 leave with the same data.
        BeanRequestCache.getInstance().addBeanRequestToCache(request.getRequestId(),
            request);

        if (configResponse != null && configResponse.announce != null) {
            // Type "2" with a tip shows dialog 61152 first; its button calls startConfirmActivity,
            // so the tip delays the transfer but does not stop it.
            if ("2".equals(configResponse.announce.type)
                && !TextUtils.isEmpty(configResponse.announce.tip)) {
                GlobalUtils.safeShowDialog(mAct, 61152, "");
                return;
            }
        }

        startConfirmActivity();
    }

    /**
     * Starts the confirm page with the same plugin load flag rule as the bank search, under
     * request code 15.
     */
    private void startConfirmActivity() {
        Intent i = new Intent(mAct, TransferConfirmActivity.class);
        i.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
            BeanConstants.isTransferPlugin ? 0 : 2);
        startActivityForResult(i, 15);
    }

    /**
     * Returns true when the amount is not allowed, checking in order: zero, above singleLimit,
     * above dayQuota. For example, with singleLimit 1500 and dayQuota 3000, 2000 fails the single
     * limit and 1200 passes.
     */
    private boolean checkAmount(float amount) {
        boolean fail = false;

        if (amount == 0) {
            fail = true;
            GlobalUtils.toast(mAct,
                ResUtils.getString(mAct, "wallet_transfer_illega_account"));
        } else if (amount > singleLimit) {
            fail = true;
            GlobalUtils.toast(mAct,
                ResUtils.getString(mAct, "wallet_transfer_above_oncequota_tips"));
        } else if (amount > dayQuota) {
            fail = true;
            GlobalUtils.toast(mAct,
                ResUtils.getString(mAct, "wallet_transfer_above_dayquota_tips"));
        }

        return fail;
    }

    private void identifyBank() {
        // Created once; later calls reuse the bean with the current account number.
        if (bankIdentifyBean == null) {
            bankIdentifyBean = (IdentifyBankBean) TransferBeanFactory.getInstance().getBean(
                mAct, TransferBeanFactory.BEAN_ID_IDENTIFY_BANK, TAG);
        }
        bankIdentifyBean.setResponseCallback(this);
        bankIdentifyBean.cardNo = request.mAccount;
        bankIdentifyBean.execBean();
    }

    /**
     * Changes pendingFieldCount only when a field turns from empty to filled (minus one) or from
     * filled to empty (plus one). For example, with 3 pending, typing a name gives 2, an amount 1,
     * and a bank 0, which enables the button.
     */
    private void updateNextButton(String oldVal, String s) {
        if (TextUtils.isEmpty(oldVal) && !TextUtils.isEmpty(s)) {
            pendingFieldCount--;
        } else if (!TextUtils.isEmpty(oldVal) && TextUtils.isEmpty(s)) {
            pendingFieldCount++;
        } else {
            // Edits that keep a field non-empty, or keep it empty, leave the counter and the
            // button as they are.
            return;
        }
        if (pendingFieldCount > 0) {
            nextButton.setEnabled(false);
        } else if (pendingFieldCount == 0) {
            nextButton.setEnabled(true);
        }
        ignoreTextChange = false;
    }

    @Override
    public void handleResponse(int tag, Object response, String message) {
        // Both beans report here, told apart by their bean id tag.
        if (tag == TransferBeanFactory.BEAN_ID_TRANSFER_CONFIG) {
            configRequested = true;
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S1);
            // Stored before applyConfigResponse, which reads the field; a null response leaves the
            // defaults and hides the arrival time row.
            configResponse = (TransferBankCardConfigResponse) response;
            applyConfigResponse();
            // 响应公告
            if (configResponse != null && configResponse.announce != null) {
                // Type "3" with a tip shows dialog 61166, whose button closes the page. The return
                // skips the banner.
                if ("3".equals(configResponse.announce.type)
                    && !TextUtils.isEmpty(configResponse.announce.tip)) {
                    GlobalUtils.safeShowDialog(mAct, 61166, "");
                    return;
                } else if (("1".equals(configResponse.announce.type)
                    || "2".equals(configResponse.announce.type))
                    && !TextUtils.isEmpty(configResponse.announce.notice)) {
                    showAnnounce(configResponse.announce.notice);
                }
            }
        } else if (tag == TransferBeanFactory.BEAN_ID_IDENTIFY_BANK) {
            // A missing response or card info gives an empty bank name, which takes the bank back
            // onto the counter if one had been shown.
            IdentifyBankResponse identifyResp = (IdentifyBankResponse) response;
            String bankName = "";
            if (identifyResp != null && identifyResp.card_info != null) {
                bankName = identifyResp.card_info.bank_name;
                bankCode = identifyResp.card_info.bank_code;
            }
            // Compared against the last identified name, so a first success decrements the counter
            // from its starting value.
            updateNextButton(lastBankName, bankName);
            lastBankName = bankName;

            bankNameText.setText(bankName);
        }
    }

    @Override
    public void handleFailure(int tag, int errorNo, String message) {
        // A failed config request only dismisses the wait dialog and shows the message; limits and
        // hint keep their defaults.
        if (tag == TransferBeanFactory.BEAN_ID_TRANSFER_CONFIG) {
            GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S1);
            GlobalUtils.toast(mAct, message);
        } else if (tag == TransferBeanFactory.BEAN_ID_IDENTIFY_BANK) {
            // Clear the bank name display
            String bankName = "";
            // A failed identification clears the bank label and counts the bank as unfilled again
            // when a name had been shown.
            updateNextButton(lastBankName, bankName);
            lastBankName = bankName;
            bankNameText.setText(bankName);
        } else {
            super.handleFailure(tag, errorNo, message);
        }
    }

    /**
     * Copies payees, fee, limits and arrival time from configResponse into fields and views. It is
     * called after a fresh reply and when a cached config is reused.
     */
    private void applyConfigResponse() {
        // Used to store the single limit and the daily quota.
        long amount1, amount2;

        // Populate the account list.
        if (configResponse != null && configResponse.payee != null && configResponse.payee.length > 0) {
            payeeList.clear();
            payeeList.addAll(Arrays.asList(configResponse.payee));
        }

        // Check fee format
        if (configResponse != null
            && configResponse.fee != null
            && configResponse.fee.quick != null
            && configResponse.fee.quick.fee_detail != null
            && configResponse.fee.quick.fee_detail.length > 0) {
            feeText = configResponse.fee.quick.fee_detail[0].fee;
        }

        // If we know the fee and the quota, update the hint of the amount
        // input.
        if (configResponse != null && configResponse.user_quota != null && feeText != null) {
            // The configured values are divided by 100 with integer division. For example,
            // single_limit "500000" and quota "2000000" give 5000 and 20000.
            amount1 = StringUtils.parseLong(configResponse.user_quota.single_limit) / 100;
            amount2 = StringUtils.parseLong(configResponse.user_quota.quota) / 100;

            singleLimit = amount1;
            dayQuota = amount2;
            // The hint shows the smaller of the two limits, in the example above 5000, with the
            // fee text.
            amount1 = amount1 < amount2 ? amount1 : amount2;
            amountInput.setHint(String.format(
                ResUtils.getString(mAct, "wallet_transfer_bankcard_hint"), amount1, feeText));
        }

        showQuickFee(configResponse != null && configResponse.fee != null
            ? configResponse.fee.quick : null);
    }

    /**
     * Shows the arrival time row only for the "quick" key (any case) with a non-empty description.
     * The description is stored for the request even when the row stays hidden.
     */
    private void showQuickFee(QuickFee quick) {
        if (quick != null) {
            if ("quick".equalsIgnoreCase(quick.key)
                && !TextUtils.isEmpty(quick.desc)) {
                costTimeText.setVisibility(View.VISIBLE);
                clockImage.setVisibility(View.VISIBLE);
                costTimeText.setText(quick.desc);
            } else {
                costTimeText.setVisibility(View.GONE);
                clockImage.setVisibility(View.GONE);
            }

            costTimeDesc = quick.desc;
        } else {
            costTimeText.setVisibility(View.GONE);
            clockImage.setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        LogUtil.d(TAG, "onCreateDialog. id = " + id);
        // Only dialog 3853 is built here; other ids, such as the two prompt dialogs, come from the
        // superclass.
        if (id == 3853) {
            return new TransferAuthDialog(mAct);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        LogUtil.d(TAG, "onPrepareDialog. id = " + id);
        // Quota details are refilled on each show, so a config that arrives later replaces the
        // defaults.
        if (id == 3853) {
            setupAuthDialog((TransferAuthDialog) dialog);
        } else if (id == 61166) {
            PromptDialog promptDialog = (PromptDialog) dialog;
            // The blocking prompt is configured only when a tip exists; its one button closes this
            // page.
            if (configResponse != null && configResponse.announce != null
                && !TextUtils.isEmpty(configResponse.announce.tip)) {
                promptDialog.setMessage(configResponse.announce.tip);
                promptDialog.hideNegativeButton();
                promptDialog.setPositiveBtn(ResUtils.getString(mAct,
                    "ebpay_know"), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, 61166);
                        finishWithoutAnim();
                    }
                });
            }
        } else if (id == 61152) {
            PromptDialog promptDialog = (PromptDialog) dialog;
            // The tip prompt shown on submit; its one button moves on to the confirm page.
            if (configResponse != null && configResponse.announce != null) {
                promptDialog.setMessage(configResponse.announce.tip);
                promptDialog.hideNegativeButton();
                promptDialog.setPositiveBtn(ResUtils.getString(mAct,
                    "ebpay_know"), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, 61152);
                        startConfirmActivity();
                    }
                });
            }
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Fills the auth dialog with the configured user quota and quota info. If either is missing,
     * it uses built-in fallback values with no user quota.
     */
    private void setupAuthDialog(TransferAuthDialog dialog) {
        if (dialog == null) {
            return;
        }

        if (configResponse != null
            && configResponse.quota_info != null
            && configResponse.user_quota != null) {
            dialog.setQuotaInfoMessage(configResponse.user_quota,
                configResponse.quota_info);
        } else {
            // 没有配置时使用默认额度说明
            QuotaInfo q1 = new QuotaInfo();
            q1.user_desc = "普通个人用户";
            q1.single_limit = "50000";
            q1.quota = "100000";
            QuotaInfo q2 = new QuotaInfo();
            q2.user_desc = "实名个人用户";
            q2.single_limit = "150000";
            q2.quota = "300000";

            // The fallback list puts the "实名个人用户" entry before the "普通个人用户" entry.
            dialog.setQuotaInfoMessage(null, new QuotaInfo[] { q2, q1 });
        }
    }

    /**
     * Applies the bank chosen in the picker. The counter compares the label as currently shown
     * with the new name, so replacing one bank with another leaves the counter unchanged.
     */
    private void onBankSelected() {
        String bankName = TransferDataManager.getInstance().getSelectedBankName();
        bankCode = TransferDataManager.getInstance().getSelectedBankCode();
        lastBankName = bankNameText.getText().toString();
        updateNextButton(lastBankName, bankName);
        LogUtil.d(TAG, "selectBankSuccess. bank name = " + bankName + ", bank code = "
                       + bankCode);
        bankNameText.setText(bankName);
        lastBankName = bankName;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate to skip a repeat config request and to restore the
        // request.
        outState.putBoolean("hasRequestedConfig", configRequested);
        outState.putSerializable("mRequest", request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("onActivityResult. request code = " + requestCode + ", resule code = "
                  + resultCode);
        // An OK under code 15 means the started page finished its work, so this page passes
        // RESULT_OK back to its own caller and closes.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            LogUtil.d("转账成功");
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels or removes all beans tagged with TAG and stops event delivery before the
        // activity goes away.
        BeanManager.getInstance().removeAllBeans(TAG);
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

}
