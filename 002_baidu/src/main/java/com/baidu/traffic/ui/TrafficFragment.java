/*
 * Drives a mobile data top-up screen: the user types or picks a phone number, the screen asks the
 * traffic service for the data packages ("faces") sold for that number, shows them in a grid, and
 * submits a charge for the one chosen. onCreateView wires the views and listeners and first
 * requests default face info, whose response supplies the bound mobile; after that, edits in the
 * phone field trigger a face request once the input reaches 13 characters. Service callbacks
 * arrive in onSuccess and onFail, which hop to the UI thread and then branch by request id in
 * handleSuccess and handleFail. The fields phoneBuffer, queriedMobile, faceList, selectedFace and
 * faceResponse link the input, the grid and submitCharge. The contacts manager feeds name tips,
 * correction lists and the contact list used for suggestions through its listener callbacks.
 */
package com.baidu.traffic.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.paysdk.ui.WebViewActivity;
import com.baidu.traffic.TrafficChargeActivity;
import com.baidu.traffic.beans.TrafficBeanFactory;
import com.baidu.traffic.beans.TrafficFaceBean;
import com.baidu.traffic.beans.sdk.BaiduTraffic;
import com.baidu.traffic.datamodel.GetTrafficFaceResponse;
import com.baidu.traffic.datamodel.GetTrafficOrderResponse;
import com.baidu.traffic.datamodel.TrafficFaceModel;
import com.baidu.traffic.history.TrafficHistory;
import com.baidu.traffic.widgets.InnerListView;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.base.widget.BdActionBar;
import com.baidu.wallet.base.widget.CustomAutoTextView;
import com.baidu.wallet.base.widget.DialogFragment;
import com.baidu.wallet.base.widget.FlowLayout;
import com.baidu.wallet.base.widget.LoadingDialog;
import com.baidu.wallet.base.widget.NetImageView;
import com.baidu.wallet.base.widget.SelectNumberDialog;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.DisplayUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.PhoneUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;
import com.baidu.wallet.core.utils.contacts.ContractInfo;
import com.baidu.wallet.core.utils.contacts.PhoneContactsMananger;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流量充值model（View层）
 */
public class TrafficFragment extends DialogFragment implements View.OnClickListener,
        TrafficChargeActivity.ChargeCallback, BaiduTraffic.TrafficCallback,
        PhoneContactsMananger.LoadAddressInfoListener {

    private static final String NO_VALUE = null;
    /**
     * Also serves as the owner key passed to the bean factory, so onDestroy can remove every bean
     * this screen created in one call.
     */
    private static final String TAG = TrafficFragment.class.getSimpleName();

    /**
     * Its top margin is changed by showPromotion, and the margin depends on which promotion
     * variant is shown.
     */
    private RelativeLayout promotionLayout;

    private BdActionBar actionBar;

    private CustomAutoTextView phoneInput;

    private Button chargeButton;

    private TextView operatorView, hostView;

    private ImageView contactsButton;

    /**
     * Grid of face tiles; child index equals the tag set on each tile and the index used by
     * selectedFace.
     */
    private FlowLayout faceLayout;

    /**
     * Numbers charged before, newest first: loaded from TrafficHistory, prepended in submitCharge,
     * and replaced by an empty list when the user clears history.
     */
    private ArrayList<String> historyPhones;

    /**
     * Backs the phone field's drop-down; its rows come from the contact filter, not from
     * historyPhones.
     */
    private HistoryAdapter historyAdapter;

    private RelativeLayout displayLayout;

    /**
     * While true, contactsButton shows the delete image and onContactsClick clears the input
     * instead of opening the contact picker.
     */
    private boolean hasDeleteIcon = false; // 是否含有删除按钮

    /**
     * Written to and read from the saved-state bundle under the key "hasCreate".
     */
    private boolean hasCreated = false;

    /**
     * Faces currently in the grid; null means the disabled placeholders are shown. selectedFace
     * indexes this list, with -1 for no selection.
     */
    private ArrayList<TrafficFaceModel> faceList;
    private int selectedFace = -1;

    /**
     * Correction/history list below the input; its visibility and the label of fixPhoneSelectView
     * are set together by setListViewState.
     */
    private InnerListView fixPhoneList;
    private LinearLayout fixPhoneLayout;
    private FixPhoneAdapter fixPhoneAdapter;
    private TextView fixPhoneSelectView;
    private TextView fixPhoneMsgView;
    /**
     * Numbers read from a picked contact in onActivityResult; index 0 is never used as a number,
     * neither there nor in the selection dialog.
     */
    private ArrayList<String> selectedNumbers;

    /**
     * Copy of the input text as of the last change that was handled, spaces included;
     * afterTextChanged compares against it to skip changes that alter nothing, and submitCharge
     * sends it with spaces removed.
     */
    private StringBuilder phoneBuffer;

    /**
     * Filled asynchronously by onLoadContractsComplited; the drop-down filter scans it for prefix
     * matches.
     */
    private ArrayList<ContractInfo> contractList;

    private View promotionView;
    private ImageView noImageView;
    private TextView noMsgView;

    /**
     * Last successful face response; saved across recreation, and submitCharge does nothing while
     * it is null.
     */
    private GetTrafficFaceResponse faceResponse;

    /**
     * Labels for the placeholder tiles that showDefaultFaces draws disabled and without prices
     * until real faces arrive.
     */
    private String[] faceValues = new String[]{"10M", "30M", "100M", "500M", "1G"};

    /**
     * Set by resetPhoneState and cleared by showPhoneError or a successful face query, so the
     * reset runs once per stretch of incomplete input rather than on each keystroke.
     */
    private boolean isPhoneInvalid = false;

    /**
     * Created lazily by the first face request, reused by later ones, and removed in
     * cancleRequest.
     */
    private TrafficFaceBean trafficBean;

    private ScrollView scrollView;

    private String currentMobile = ""; // 当前登录用户绑定的手机号
    /**
     * Kept in formatted form so it can be compared directly with the spaced input text; any other
     * text clears it in afterTextChanged.
     */
    private String queriedMobile = ""; // 上一次通过请求获得话费面值的手机号码

    /**
     * Parallel lists for the drop-down: the same index holds a number and its contact name. Both
     * are rebuilt in the filter's publishResults.
     */
    private ArrayList<String> historyDisplayList;
    private ArrayList<String> historyNameList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, registers callbacks, sets up the input and the grid, then either
        // replays a saved face response or starts the default face request.
        LogUtil.d(TAG, "onCreateView. bundle = " + savedInstanceState);
        super.onCreateView(inflater, container, savedInstanceState);
        // 初始化BaiduTraffic中的context变量
        BaiduTraffic.getInstance().setContext(mAct.getApplicationContext());
        RelativeLayout layout = (RelativeLayout) inflater.inflate(ResUtils.layout(mAct, "wallet_traffic_charge"), container, false);
        // Registers this fragment for charge callbacks; onDestroyView clears the registration
        // again.
        TrafficChargeActivity.setCurrentActivityCallback(this);
        // This listener receives onLoadFastPayPhoneInfo, onFixPhoneList and
        // onLoadContractsComplited; onDestroy removes it.
        PhoneContactsMananger.getInstance(mAct.getApplicationContext()).setLoadAddressInfoListener(this);
        initActionBar(layout, "wallet_base_traffic");
        actionBar = (BdActionBar) layout.findViewById(ResUtils.id(mAct, "bdactionbar"));
        // 右侧文字按钮
        actionBar.setRightImgZone2NotifyVisibility(View.VISIBLE);
        actionBar.setRightImgZone2NotifyText(ResUtils.getString(mAct, "wallet_traffic_msg_intro"));
        actionBar.setRightImgZone2NotifyTextViewPadding(DisplayUtils.dip2px(mAct, 10), 0,
                DisplayUtils.dip2px(mAct, 15), 0);
        // The right-hand text button in the action bar opens a help page in WebViewActivity, and
        // does nothing once the host is gone.
        actionBar.setRightImgZone2NotifyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAct == null) {
                    return;
                }
                Intent webIntent = new Intent(mAct, WebViewActivity.class);
                webIntent.putExtra("jump_url", "https://help.example/content/payhelp/life-flow/");
                mAct.startActivity(webIntent);
            }
        });
        // Stored history may be absent; an empty list lets later code call contains, isEmpty and
        // get without null checks.
        historyPhones = TrafficHistory.getHistory(mAct);
        if (historyPhones == null) {
            historyPhones = new ArrayList<String>();
        }
        scrollView = (ScrollView) layout.findViewById(ResUtils.id(mAct, "wallet_scrollview"));
        promotionView = layout.findViewById(ResUtils.id(mAct, "wallet_promotion"));
        promotionLayout = (RelativeLayout) layout.findViewById(ResUtils.id(mAct, "wallet_mobile_layout"));
        phoneInput = (CustomAutoTextView) layout.findViewById(ResUtils.id(mAct, "wallet_phone"));
        showHint(ResUtils.getString(mAct, "wallet_traffic_mobile_hint"));
        // The keyboard shows a Done action, as the field takes a single value.
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phoneInput.setDropDownBackgroundResource(ResUtils.drawable(mAct, "wallet_base_bg_input_normal"));
        historyAdapter = new HistoryAdapter();
        phoneInput.setAdapter(historyAdapter);
        displayLayout = (RelativeLayout) layout.findViewById(ResUtils.id(mAct, "wallet_display_layout"));
        noMsgView = (TextView) layout.findViewById(ResUtils.id(mAct, "wallet_face_no_msg"));
        noImageView = (ImageView) layout.findViewById(ResUtils.id(mAct, "wallet_face_no_image"));
        faceLayout = (FlowLayout) layout.findViewById(ResUtils.id(mAct, "wallet_face_layout"));
        // Grid geometry: three tiles per row, 15dp horizontal and 10dp vertical gaps, and each
        // tile 65dp high.
        faceLayout.setHorizontalSpacing(DisplayUtils.dip2px(mAct, (float) 15));
        faceLayout.setVerticalSpacing(DisplayUtils.dip2px(mAct, (float) 10));
        faceLayout.setChildViewHeight(DisplayUtils.dip2px(mAct, 65));
        faceLayout.setHorizontalChildNum(3);

        contactsButton = (ImageView) layout.findViewById(ResUtils.id(mAct, "wallet_contacts"));
        contactsButton.setOnClickListener(this);
        chargeButton = (Button) layout.findViewById(ResUtils.id(mAct, "wallet_to_charge"));
        chargeButton.setOnClickListener(this);

        operatorView = (TextView) layout.findViewById(ResUtils.id(mAct, "wallet_operator"));
        hostView = (TextView) layout.findViewById(ResUtils.id(mAct, "wallet_host"));

        fixPhoneLayout = (LinearLayout) layout.findViewById(ResUtils.id(mAct, "wallet_mobile_fix_layout"));
        fixPhoneSelectView = (TextView) layout.findViewById(ResUtils.id(mAct, "wallet_mobile_fix_select"));
        fixPhoneSelectView.setOnClickListener(this);
        fixPhoneMsgView = (TextView) layout.findViewById(ResUtils.id(mAct, "wallet_mobile_fix_msg"));
        fixPhoneList = (InnerListView) layout.findViewById(ResUtils.id(mAct, "wallet_mobile_fix_list"));
        fixPhoneList.setScrollView(scrollView);
        fixPhoneAdapter = new FixPhoneAdapter();
        fixPhoneList.setAdapter(fixPhoneAdapter);

        // Starts empty, so the first real edit never matches it and is always processed.
        phoneBuffer = new StringBuilder();

        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtil.d(TAG, "onTextChanged. s = " + s.toString());
                if (mAct == null) {
                    return;
                }
                // Refreshes the drop-down after each change so it redraws against the latest
                // filtered lists.
                historyAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mAct == null) {
                    return;
                }
                LogUtil.d(TAG, "beforeTextChanged. s = " + s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mAct == null) {
                    return;
                }
                LogUtil.d(TAG, "afterTextChanged. s = " + s.toString());
                // The comparison strips spaces on both sides, so a buffer of "138 0013 8000" and
                // text "13800138000" count as the same and end the handler here.
                if (phoneBuffer.toString().replace(" ", "").equals(s.toString().replace(" ", ""))) {
                    // 前后的字符串相等 使用过滤时TextChangeListener()被调用 内容并没有随输入变化 不作处理
                    return;
                }

                // This branch repeats the normal path below but leaves out requestFaceList.
                // handleSuccess sets queriedMobile to the bound number just before putting that
                // number into the field, so filling the field does not trigger a second request.
                if (s.toString().equals(queriedMobile)) { // 与上次成功请求面值的手机号码相同，无须再请求
                    phoneBuffer.delete(0, phoneBuffer.length());
                    phoneBuffer.append(phoneInput.getText().toString());
                    if (phoneBuffer.length() > 0) {
                        if (!hasDeleteIcon) {
                            hasDeleteIcon = true;
                            contactsButton.setImageResource(ResUtils.drawable(mAct, "wallet_base_delete"));
                        }
                        displayHistoryList(false);
                    } else {
                        if (hasDeleteIcon) {
                            hasDeleteIcon = false;
                            contactsButton.setImageResource(ResUtils.drawable(mAct, "wallet_base_contacts_icon_pressed"));
                        }
                        displayHistoryList(true);
                    }
                    // Validation happens only at exactly 13 characters, spaces included;
                    // isValidPhone gets the digits with spaces removed.
                    if (phoneBuffer.length() == 13) {
                        LogUtil.d(TAG, "afterTextChanged. mobile = " + phoneBuffer);
                        String p = phoneInput.getText().toString().replace(" ", "");
                        if (!BaiduTraffic.getInstance().isValidPhone(p)) {
                            showPhoneError(false);
                            showFaceList(null, "");
                            chargeButton.setEnabled(false);
                        } else {
                            mDialogMsg = "";
                            if (hasDeleteIcon) {
                                hasDeleteIcon = false;
                                contactsButton.setImageResource(ResUtils.drawable(mAct, "wallet_base_contacts_icon_pressed"));
                            }
                            // A valid number hides the cursor and keyboard, because the user's
                            // next step is picking a face.
                            phoneInput.setCursorVisible(false);
                            GlobalUtils.hideKeyboard(mAct.getActivity());
                        }
                        // A correction lookup runs only for numbers that are neither in history
                        // nor the bound number; the answer comes back through onFixPhoneList,
                        // tagged with the number it was asked for.
                        if (!historyPhones.contains(phoneBuffer.toString()) && !phoneBuffer.toString().equals(currentMobile)) {
                            PhoneContactsMananger.getInstance(mAct.getApplicationContext()).loadFixPhoneList(phoneBuffer.toString(), 1);
                        }
                    } else {
                        // Any length other than 13 resets the tips once and keeps charging
                        // disabled until a full number is entered.
                        if (!isPhoneInvalid) {
                            resetPhoneState();
                        }
                        if (chargeButton.isEnabled()) {
                            chargeButton.setEnabled(false);
                        }
                    }
                    return;
                } else {
                    // Text differing from the last queried number invalidates that cache, so the
                    // next complete number starts a fresh request.
                    queriedMobile = "";
                }

                // Shrinking from a full 13-character number clears both tips and puts the grid
                // back to placeholders, so faces for the old number are not left on screen.
                if (phoneBuffer.length() == 13 && s.length() < 13) {
                    operatorView.setText("");
                    hostView.setText("");
                    showFaceList(null, "");
                }
                // The buffer is updated before the length checks, which read it rather than the
                // Editable.
                phoneBuffer.delete(0, phoneBuffer.length());
                phoneBuffer.append(phoneInput.getText().toString());
                if (phoneBuffer.length() > 0) {
                    if (!hasDeleteIcon) {
                        hasDeleteIcon = true;
                        contactsButton.setImageResource(ResUtils.drawable(mAct, "wallet_base_delete"));
                    }
                    displayHistoryList(false);
                } else {
                    if (hasDeleteIcon) {
                        hasDeleteIcon = false;
                        contactsButton.setImageResource(ResUtils.drawable(mAct, "wallet_base_contacts_icon_pressed"));
                    }
                    displayHistoryList(true);
                }
                if (mAct == null) {
                    return;
                }
                if (phoneBuffer.length() == 13) {
                    LogUtil.d(TAG, "afterTextChanged. mobile = " + phoneBuffer);
                    String p = phoneInput.getText().toString().replace(" ", "");
                    if (!BaiduTraffic.getInstance().isValidPhone(p)) {
                        showPhoneError(false);
                        showFaceList(null, "");
                        chargeButton.setEnabled(false);
                    } else {
                        mDialogMsg = "";
                        if (hasDeleteIcon) {
                            hasDeleteIcon = false;
                            contactsButton.setImageResource(ResUtils.drawable(mAct, "wallet_base_contacts_icon_pressed"));
                        }
                        // requestFaceList records queriedMobile before sending; the result arrives
                        // in handleSuccess under BEAN_ID_MOBILE_TRAFFIC_FACE.
                        requestFaceList(p);
                        phoneInput.setCursorVisible(false);
                        GlobalUtils.hideKeyboard(mAct.getActivity());
                    }
                    // Same correction lookup as in the cached branch above, tied to the current
                    // buffer content.
                    if (!historyPhones.contains(phoneBuffer.toString()) && !phoneBuffer.toString().equals(currentMobile)) {
                        PhoneContactsMananger.getInstance(mAct.getApplicationContext()).loadFixPhoneList(phoneBuffer.toString(), 1);
                    }
                } else {
                    if (!isPhoneInvalid) {
                        resetPhoneState();
                    }
                    if (chargeButton.isEnabled()) {
                        chargeButton.setEnabled(false);
                    }
                }
            }
        });
        // Choosing a drop-down row copies that row's number into the field, which runs
        // afterTextChanged and can start a face request.
        phoneInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.d("onItemClick. position = " + position);
                if (view.getTag() instanceof ViewHolder) {
                    String num = ((ViewHolder) view.getTag()).phoneView.getText().toString();
                    if (!TextUtils.isEmpty(num)) {
                        phoneInput.setText(num);
                    }
                }
            }

        });
        // Focus shows or hides the cursor. TextUtils.isDigitsOnly("") is true, so an empty field
        // keeps the contacts icon, while a spaced number such as "138 0013 8000" switches it to
        // delete.
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                phoneInput.setCursorVisible(hasFocus);
                if (hasFocus && !hasDeleteIcon
                        && !TextUtils.isDigitsOnly(phoneInput.getText().toString())) {
                    if (mAct == null) {
                        return;
                    }
                    hasDeleteIcon = true;
                    contactsButton.setImageResource(ResUtils.drawable(mAct, "wallet_base_delete"));
                }
            }
        });
        // Placeholders are drawn at once; the contact load is asynchronous and feeds contractList
        // for the filter.
        showDefaultFaces();
        loadContacts();
        phoneInput.setOnClickListener(this);
        // Tapping a correction or history row hides the list and keeps the message view as it is.
        // It then writes the number into the field and moves the cursor to the end.
        fixPhoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                if (view != null) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (holder != null) {
                        // The second argument is true only when the message view is hidden, and
                        // setListViewState then keeps it hidden; when the view is visible it stays
                        // visible.
                        setListViewState(false, fixPhoneMsgView.getVisibility() != View.VISIBLE);
                        phoneInput.setText(holder.phoneView.getText().toString());
                        // Any exception from setSelection is swallowed, so the chosen text stays
                        // in place.
                        try{
                            phoneInput.setSelection(phoneInput.length());
                        }catch (Exception e){

                        }
                    }
                }
            }
        });
        // Pan mode moves the window instead of resizing it when the keyboard opens.
        mAct.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // On recreation, a saved face response is replayed through handleSuccess as if it came
        // from the default request, which avoids a network round trip; otherwise the request is
        // sent again.
        if (savedInstanceState != null) {
            hasCreated = savedInstanceState.getBoolean("hasCreate");
            faceResponse = (GetTrafficFaceResponse) savedInstanceState.getSerializable("trafficFaceResponse");
            if (faceResponse != null) {
                handleSuccess(TrafficBeanFactory.BEAN_ID_MOBILE_DEFAULT_TRAFFIC_FACE, 1, faceResponse);
            } else {
                requestFaceInfo();
            }
        } else {
            requestFaceInfo();
        }
        // The same layout is returned either way; hasCreated only records that creation happened,
        // for onSaveInstanceState.
        if (hasCreated) {
            return layout;
        }
        hasCreated = true;
        return layout;
    }

    /**
     * Sends the default face query with an empty phone number; the response carries the bound
     * mobile through getMobile and is handled under BEAN_ID_MOBILE_DEFAULT_TRAFFIC_FACE.
     */
    private void requestFaceInfo() {
        if (mAct == null) {
            return;
        }
        // The wait dialog S1 opened here is dismissed at the start of both the success and the
        // failure handler for either face request.
        GlobalUtils.safeShowDialog(mAct, BaseActivity.DIALOG_WAIT_S1, "");
        if (trafficBean == null) {
            trafficBean = (TrafficFaceBean) TrafficBeanFactory.getInstance().getBean(
                    mAct, TrafficBeanFactory.BEAN_ID_MOBILE_TRAFFIC_FACE, TAG);
        }
        BaiduTraffic.getInstance().queryFace(trafficBean, TrafficBeanFactory.BEAN_ID_MOBILE_DEFAULT_TRAFFIC_FACE, "", this);
    }

    /**
     * Sends a face query for the digit string p. queriedMobile is stored formatted, and null is
     * mapped to "", because afterTextChanged compares it with the raw, spaced input text.
     */
    private void requestFaceList(String p) {
        if (mAct == null) {
            return;
        }
        queriedMobile = StringUtils.formatPhoneNumber(p);
        if (queriedMobile == null) {
            queriedMobile = "";
        }
        GlobalUtils.safeShowDialog(mAct, BaseActivity.DIALOG_WAIT_S1, "");
        if (trafficBean == null) {
            trafficBean = (TrafficFaceBean) TrafficBeanFactory.getInstance().getBean(
                    mAct, TrafficBeanFactory.BEAN_ID_MOBILE_TRAFFIC_FACE, TAG);
        }
        BaiduTraffic.getInstance().queryFace(trafficBean, TrafficBeanFactory.BEAN_ID_MOBILE_TRAFFIC_FACE, p, this);
    }

    /**
     * 加载联系人
     */
    private void loadContacts() {
        // Contacts are loaded in the background; the list comes back through
        // onLoadContractsComplited.
        if (mAct != null) {
            PhoneContactsMananger.getInstance(mAct.getApplication()).loadPhoneContacts();
        }
    }

    /**
     * Picks one of four promotion layouts: default text when no content object is given, a large
     * clickable image when imgUrl is set, a small image and/or red text when smallImgUrl or
     * content is set, and the default text otherwise.
     */
    private void showPromotion(final GetTrafficFaceResponse.ContentDto contentDto) {
        if (mAct == null) {
            return;
        }
        if (null == contentDto || promotionView == null) {
            TextView promotionView = (TextView) this.promotionView
                    .findViewById(ResUtils.id(mAct, "wallet_promotion_txt"));
            // Default text with 15dp top and left margins; the same layout is used in the final
            // else branch.
            promotionView.setText(ResUtils.getString(mAct, "wallet_traffic_promotion"));
            promotionView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams promotionTxtParams = (RelativeLayout.LayoutParams) promotionView
                    .getLayoutParams();
            promotionTxtParams.setMargins(DisplayUtils.dip2px(mAct, 15), DisplayUtils.dip2px(
                    mAct, 15), 0, 0);
        } else if (!TextUtils.isEmpty(contentDto.imgUrl)) {
            // Large image variant: a tap opens contentDto.url in WebViewActivity only when the url
            // is non-null.
            final NetImageView promotionBigImageView = (NetImageView) this.promotionView
                    .findViewById(ResUtils.id(mAct, "wallet_charge_promotion_big_image"));
            promotionBigImageView.setImageUrl(contentDto.imgUrl);
            promotionBigImageView.setVisibility(View.VISIBLE);
            if (null != contentDto.url) {
                promotionBigImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAct != null) {
                            Intent intent = new Intent(mAct, WebViewActivity.class);
                            intent.putExtra("jump_url", contentDto.url);
                            mAct.startActivity(intent);
                        }
                    }
                });
            }
            // The close icon hides both the image and itself; the 20dp margin set below stays in
            // place.
            final ImageView promotionDelImageView = (ImageView) this.promotionView
                    .findViewById(ResUtils.id(mAct, "wallet_charge_promotion_image_del"));
            promotionDelImageView.setVisibility(View.VISIBLE);
            promotionDelImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promotionDelImageView.setVisibility(View.GONE);
                    promotionBigImageView.setVisibility(View.GONE);
                }
            });
            // With the large image shown, the mobile input block gets a 20dp top margin.
            RelativeLayout.LayoutParams promotionLayoutParams = (RelativeLayout.LayoutParams) promotionLayout
                    .getLayoutParams();
            if (mAct != null) {
                promotionLayoutParams.setMargins(0, DisplayUtils.dip2px(mAct, 20), 0, 0);
            }
            promotionLayout.setLayoutParams(promotionLayoutParams);
        } else if (!TextUtils.isEmpty(contentDto.smallImgUrl) || !TextUtils.isEmpty(contentDto.content)) {
            // A small image and text can appear together or alone; each is shown only when its own
            // field is non-empty.
            if (!TextUtils.isEmpty(contentDto.smallImgUrl)) {
                NetImageView promotionImageView = (NetImageView) promotionView
                        .findViewById(ResUtils.id(mAct, "wallet_charge_promotion_img"));
                promotionImageView.setImageUrl(contentDto.smallImgUrl);
                promotionImageView.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(contentDto.content)) {
                TextView promotionView = (TextView) this.promotionView
                        .findViewById(ResUtils.id(mAct, "wallet_promotion_txt"));
                // Inside this block content is non-empty, so both conditionals here pick the
                // content text and the red color.
                promotionView.setText(!TextUtils.isEmpty(contentDto.content) ? contentDto.content
                        : ResUtils.getString(mAct, "wallet_promotion_desc"));
                promotionView.setVisibility(View.VISIBLE);
                promotionView
                        .setTextColor(!TextUtils.isEmpty(contentDto.content) ? ResUtils.getColor(
                                mAct, "ebpay_red") : ResUtils.getColor(mAct,
                                "ebpay_text_normal"));
                RelativeLayout.LayoutParams promotionTxtParams = (RelativeLayout.LayoutParams) promotionView
                        .getLayoutParams();
                // Left margin is 15dp without a small image and 5dp when the image sits beside the
                // text; the top margin is 15dp in both cases.
                promotionTxtParams.setMargins((TextUtils.isEmpty(contentDto.smallImgUrl))
                        ? DisplayUtils.dip2px(mAct, 15) : DisplayUtils.dip2px(mAct, 5), DisplayUtils
                        .dip2px(mAct, 15), 0, 0);
                if (null != contentDto.url) {
                    promotionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mAct != null) {
                                Intent intent = new Intent(mAct, WebViewActivity.class);
                                intent.putExtra("jump_url", contentDto.url);
                                mAct.startActivity(intent);
                            }
                        }
                    });
                }
            }
            // This variant pushes the input block down by 15dp rather than the 20dp used for the
            // large image.
            RelativeLayout.LayoutParams promotionLayoutParams = (RelativeLayout.LayoutParams) promotionLayout
                    .getLayoutParams();
            promotionLayoutParams.setMargins(0, DisplayUtils.dip2px(mAct, 15), 0, 0);
            promotionLayout.setLayoutParams(promotionLayoutParams);
        } else {
            TextView promotionView = (TextView) this.promotionView
                    .findViewById(ResUtils.id(mAct, "wallet_promotion_txt"));
            promotionView.setText(ResUtils.getString(mAct, "wallet_traffic_promotion"));
            promotionView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams promotionTxtParams = (RelativeLayout.LayoutParams) promotionView
                    .getLayoutParams();
            promotionTxtParams.setMargins(DisplayUtils.dip2px(mAct, 15), DisplayUtils.dip2px(
                    mAct, 15), 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // All clicks are ignored once the host is gone; each registered view is then matched by
        // identity.
        if (mAct == null) {
            return;
        }
        if (v == chargeButton) {
            submitCharge(v);
        } else if (v == contactsButton) {
            onContactsClick(v);
        } else if (v == phoneInput) {
            phoneInput.setCursorVisible(true);
            // Tapping the field brings back the delete icon for non-digit text, using the same
            // rule as the focus listener.
            if (!TextUtils.isDigitsOnly(phoneInput.getText().toString()) && hasDeleteIcon == false) {
                hasDeleteIcon = true;
                contactsButton.setImageResource(ResUtils.drawable(mAct, "wallet_base_delete"));
            }
            if (phoneInput.isFocused()) { // 有焦点才响应
                phoneInput.showDropDown(); // 显示下拉列表
            }
        } else if (v == fixPhoneSelectView) {
            // This view has two roles set by setListViewState: with the message visible it
            // confirms a correction and just hides the list; otherwise it clears stored and
            // in-memory history and hides the list.
            if (fixPhoneMsgView.getVisibility() == View.VISIBLE) {
                setListViewState(false, false);
            } else {
                historyPhones = new ArrayList<String>();
                TrafficHistory.clearHistory(mAct);
                setListViewState(false, true);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (mAct == null) {
            return;
        }
        // Restores the state written by onSaveInstanceState: selection index, face response,
        // buffer text and the face list.
        selectedFace = savedInstanceState.getInt("mCurrSelected");
        faceResponse = (GetTrafficFaceResponse) savedInstanceState.getSerializable("trafficFaceResponse");
        String mobile = savedInstanceState.getString("mobile");
        if (!TextUtils.isEmpty(mobile)) {
            // An empty or missing saved mobile gives an empty buffer, so the next edit is
            // processed as new input.
            phoneBuffer = new StringBuilder(mobile);
        } else {
            phoneBuffer = new StringBuilder();
        }
        Serializable serializable = savedInstanceState.getSerializable("mTrafficList");
        if (serializable != null) {
            faceList = (ArrayList<TrafficFaceModel>) serializable;
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mAct == null) {
            return;
        }
        // The keys written here must match the ones read in onRestoreInstanceState and
        // onCreateView ("hasCreate", "trafficFaceResponse").
        outState.putInt("mCurrSelected", selectedFace);
        outState.putBoolean("hasCreate", hasCreated);
        outState.putSerializable("mTrafficList", faceList);
        outState.putString("mobile", phoneBuffer.toString());
        outState.putSerializable("trafficFaceResponse", faceResponse);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mAct == null) {
            return;
        }
        // Request code 240 is the contact pick that onContactsClick starts; a result without a
        // data Uri falls through to the other branches.
        if (resultCode == Activity.RESULT_OK && requestCode == 240
                && data.getData() != null) {
            LogUtil.d("####. data = " + data.getData());
            selectedNumbers = PhoneUtils.getPhoneContacts(data.getData(), mAct);
            // Outcomes by list size: null or 0 shows a no-number toast, 1 shows a wrong-number
            // toast, 2 fills the field with index 1, and 3 or more opens dialog 16 to choose one.
            if (selectedNumbers == null || selectedNumbers.size() == 0) {
                GlobalUtils.toast(mAct, ResUtils.getString(getActivity(), "wallet_traffic_select_null_number"));
                return;
            } else if (selectedNumbers.size() > 1) {
                if (selectedNumbers.size() == 2) {
                    phoneInput.setText(selectedNumbers.get(1));
                    try{
                        // Moves the cursor to the end of the inserted number; a failure here is
                        // ignored.
                        phoneInput.setSelection(selectedNumbers.get(1).length());
                    }catch (Exception e){

                    }
                } else {
                    // Dialog 16 is built in onCreateDialog and filled with selectedNumbers in
                    // onPrepareDialog.
                    GlobalUtils.safeShowDialog(mAct, 16, "");
                }
                phoneInput.requestFocus();
            } else {
                GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_traffic_select_wrong_number"));
            }
        } else if (requestCode == 40968) {
            // Result code 40968 only dismisses the S0 wait dialog.
            GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S0);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        LogUtil.d(TAG, "onCreateDalog. id = " + id);
        // Id 16 yields the number picker; every other id goes to the parent class.
        switch (id) {
            case 16:
                return new SelectNumberDialog(mAct);
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        if (mAct == null) {
            return;
        }
        LogUtil.d(TAG, "onPrepareDialog. id = " + id);
        // S0 takes its text from mDialogMsg, which submitCharge sets and the input handlers clear
        // to an empty string.
        if (id == BaseActivity.DIALOG_WAIT_S0) {
            ((LoadingDialog) dialog).setMessage(mDialogMsg);
        } else if (id == 16) {
            SelectNumberDialog dlg = (SelectNumberDialog) dialog;
            dlg.setData(selectedNumbers);
            dlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2,
                                        long arg3) {
                    // Rows at index 0 and out-of-range rows are ignored, matching
                    // onActivityResult, which also never uses index 0 as a number.
                    if (arg2 > 0 && arg2 < selectedNumbers.size()) {
                        phoneInput.setText(selectedNumbers.get(arg2));
                        try{
                            phoneInput.setSelection(selectedNumbers.get(arg2).length());
                        }catch (Exception e){

                        }
                    }
                }
            });
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void onSuccess(final int requestId, final int subId, final Object response) {
        if (mAct == null) {
            return;
        }
        // Service callbacks are posted to the UI thread because handleSuccess updates views; the
        // posted work re-checks the host before touching them.
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleSuccess(requestId, subId, response);
            }
        });
    }

    @Override
    public void onFail(final int requestId, final int subId, final BaiduTraffic.PayError rspError) {
        if (mAct == null) {
            return;
        }
        // Failures follow the same route to the UI thread, reaching handleFail.
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleFail(requestId, subId, rspError);
            }
        });
    }

    private void handleSuccess(int requestId, int subId, Object response) {
        if (mAct == null) {
            return;
        }
        LogUtil.d(TAG, "handleSuccess. request id = " + requestId + ", sub id = " + subId
                + ", response = " + response);

        // Default face response: records the bound mobile, shows the promotion, hint, tips and
        // faces, then fills the input with the bound number or, if there is none, with the latest
        // history number.
        if (requestId == TrafficBeanFactory.BEAN_ID_MOBILE_DEFAULT_TRAFFIC_FACE) {
            GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S1);
            if (response == null || !(response instanceof GetTrafficFaceResponse)) {
                return;
            }
            this.faceResponse = (GetTrafficFaceResponse) response;
            currentMobile = faceResponse.getMobile();
            // Setting queriedMobile to the bound number before setText below makes
            // afterTextChanged take its cached branch, so no second face request goes out.
            queriedMobile = TextUtils.isEmpty(currentMobile) ? "" : currentMobile;
            showPromotion(faceResponse.contentDto);

            showHint(TextUtils.isEmpty(faceResponse.showMsg) ? ResUtils.getString(mAct, "wallet_traffic_mobile_hint")
                    : faceResponse.showMsg);
            if (!TextUtils.isEmpty(currentMobile)) {
                // The operator tip is province and provider in parentheses; for province "A" and
                // provider "B" it becomes "(AB)".
                String operator = buildTipMsg("(", faceResponse.getProvince() + faceResponse.getProvider(), ")");
                updateTipText(2, ResUtils.getColor(mAct, "bd_wallet_text_gray"), operator);
                updateTipText(1, ResUtils.getColor(mAct, "bd_wallet_text_gray"), "");
                // Asks for the payer's name; the answer comes back in onLoadFastPayPhoneInfo.
                String phone = StringUtils.formatPhoneNumber(currentMobile);
                if (!TextUtils.isEmpty(phone)) {
                    PhoneContactsMananger.getInstance(mAct.getApplicationContext()).loadPayphoneInfo(phone);
                }
                showFaceList(faceResponse.getTrafficFaceList(), faceResponse.defaultDmt);
            }
            if (!TextUtils.isEmpty(currentMobile)) {
                // Numbers longer than 13 characters are cut to 13, the length the input handler
                // validates.
                if (currentMobile.length() > 13) {
                    phoneInput.setText(currentMobile.substring(0, 13));
                } else {
                    phoneInput.setText(currentMobile);
                }
            } else {
                // With no bound mobile, the most recent history number is filled in; without one,
                // the field gets left padding and the keyboard is opened.
                if (!historyPhones.isEmpty()) {
                    String history = historyPhones.get(0);
                    if (history != null) {
                        if (history.length() > 13) {
                            phoneInput.setText(history.substring(0, 13));
                        } else {
                            phoneInput.setText(history);
                        }
                    } else {
                        phoneInput.setPadding(DisplayUtils.dip2px(mAct, 15), 0, 0, 0);
                        GlobalUtils.showInputMethod(mAct, phoneInput);
                    }
                } else {
                    phoneInput.setPadding(DisplayUtils.dip2px(mAct, 15), 0, 0, 0);
                    GlobalUtils.showInputMethod(mAct, phoneInput);
                }
            }
        } else if (requestId == TrafficBeanFactory.BEAN_ID_MOBILE_TRAFFIC_FACE) {
            GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S1);
            if (response == null || !(response instanceof GetTrafficFaceResponse)) {
                return;
            }
            // Response for a typed number: updates the tips, asks for the number's contact name,
            // and rebuilds the grid.
            this.faceResponse = (GetTrafficFaceResponse) response;
            // When both province and provider are empty the tip is blank rather than "()".
            String operator = (TextUtils.isEmpty(faceResponse.getProvider()) && TextUtils.isEmpty(faceResponse.getProvince())) ? ""
                    : buildTipMsg("(", faceResponse.getProvince() + faceResponse.getProvider(), ")");
            updateTipText(2, ResUtils.getColor(mAct, "bd_wallet_text_gray"), operator);
            updateTipText(1, ResUtils.getColor(mAct, "bd_wallet_text_gray"), "");
            PhoneContactsMananger.getInstance(mAct.getApplicationContext()).loadPayphoneInfo(phoneBuffer.toString());
            showFaceList(faceResponse.getTrafficFaceList(), faceResponse.defaultDmt);
            // Clears the flag so the next incomplete input triggers resetPhoneState again.
            isPhoneInvalid = false;
        } else if (requestId == 2) {
            // Request id 2 belongs to the charge started in submitCharge; subId 0 carries the
            // order and subId 1 the payment state.
            GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S0);
            if (subId == 0 && response != null && response instanceof GetTrafficOrderResponse) { // 成功
                LogUtil.d(TAG, "获取订单成功");
            } else if (subId == 1 && response != null && response instanceof BaiduTraffic.PayStateModle) {
                if (((BaiduTraffic.PayStateModle) response).statecode == BaiduTraffic.PayStateModle.PAY_STATUS_PAYING) {
                    GlobalUtils.toast(mAct, ResUtils.getString(mAct, "ebpay_paying_2"));
                }
                // The screen closes after any payment-state result, with an extra toast only when
                // the state is PAY_STATUS_PAYING.
                super.finish();
            }
        }
    }

    private void handleFail(int requestId, int subId, BaiduTraffic.PayError rspError) {
        if (mAct == null) {
            return;
        }
        // On default-request failure the input falls back to the latest history number or an
        // empty, padded field with the keyboard up, and the default hint and promotion are shown.
        if (requestId == TrafficBeanFactory.BEAN_ID_MOBILE_DEFAULT_TRAFFIC_FACE) {
            GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S1);
            if (!historyPhones.isEmpty()) {
                String history = historyPhones.get(0);
                if (history.length() > 13) {
                    phoneInput.setText(history.substring(0, 13));
                } else {
                    phoneInput.setText(history);
                }
            } else {
                phoneInput.setPadding(DisplayUtils.dip2px(mAct, 15), 0, 0, 0);
                GlobalUtils.showInputMethod(mAct, phoneInput);
            }
            showHint(ResUtils.getString(mAct, "wallet_traffic_mobile_hint"));
            showPromotion(null);
        } else if (requestId == TrafficBeanFactory.BEAN_ID_MOBILE_TRAFFIC_FACE) {
            GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S1);
            // Each failure code shows the service message as an error tip, clears the host tip and
            // resets the grid; code 19030 additionally calls showPhoneError(true), which only
            // resets padding and the flag.
            if (rspError.code == -4) {
                String str = buildTipMsg(rspError.message);
                updateTipText(1,
                        ResUtils.getColor(mAct, "bd_wallet_fp_text_error"), str);
                updateTipText(2,
                        ResUtils.getColor(mAct, "bd_wallet_text_gray"), "");
                showFaceList(null, "");
            } else if (19030 == rspError.code) {
                showPhoneError(true);
                String str = buildTipMsg(rspError.message);
                updateTipText(1,
                        ResUtils.getColor(mAct, "bd_wallet_fp_text_error"), str);
                updateTipText(2,
                        ResUtils.getColor(mAct, "bd_wallet_text_gray"), "");
                showFaceList(null, "");
            } else {
                String str = buildTipMsg(rspError.message);
                updateTipText(1,
                        ResUtils.getColor(mAct, "bd_wallet_fp_text_error"), str);
                updateTipText(2,
                        ResUtils.getColor(mAct, "bd_wallet_text_gray"), "");
                showFaceList(null, "");
            }
        } else if (requestId == 2) {
            // Charge failures only close the S0 wait dialog and show the service message as a
            // toast.
            GlobalUtils.safeDismissDialog(mAct, BaseActivity.DIALOG_WAIT_S0);
            GlobalUtils.toast(mAct, rspError.message);
        }
    }

    private void showHint(String hint) {
        if (mAct == null) {
            return;
        }
        // The hint text is set to 18sp with a span, so its size stays fixed whatever text size the
        // field uses.
        final SpannableString ss = new SpannableString(hint);
        DisplayMetrics metrics = mAct.getResources().getDisplayMetrics();
        int size = DisplayUtils.sp2px(18, metrics.scaledDensity);
        ss.setSpan(new AbsoluteSizeSpan(size), 0, ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 输入提示文字大小
        phoneInput.setHint(ss);
    }

    /**
     * Id 1 writes operatorView, id 2 writes hostView, and any other id falls back to operatorView.
     */
    public void updateTipText(final int messageId, int color, String message) {
        if (mAct == null) {
            return;
        }
        switch (messageId) {
            case 1:
                operatorView.setTextColor(color);
                operatorView.setText(message);
                break;
            case 2:
                hostView.setTextColor(color);
                hostView.setText(message);
                break;
            default:
                operatorView.setTextColor(color);
                operatorView.setText(message);
                break;
        }
    }

    /**
     * Joins the parts in order with no separator; a null array gives "", while a null element is
     * appended as the text "null" by StringBuilder.
     */
    public String buildTipMsg(String... values) {
        StringBuilder sb = new StringBuilder();
        if (values == null) {
            return "";
        }
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Left empty; results of this screen arrive through onSuccess and onFail instead.
     */
    @Override
    public void handleFailure(int requestId, int subId, String errMsg) {
    }

    @Override
    public void handleResponse(int requestId, Object response, String jsonStr) {
    }

    /**
     * Rebuilds the grid from face: null restores disabled placeholders, an empty list shows the
     * no-data image and text, and any other list draws one selectable tile per face with the first
     * denomination equal to desc preselected.
     */
    private void showFaceList(final ArrayList<TrafficFaceModel> face, String desc) {
        if (mAct == null) {
            return;
        }
        // With nothing shown and nothing new, the grid is left untouched.
        if (faceList == null && face == null) {
            return;
        }
        faceList = face;
        // Any earlier selection is dropped, since the indices refer to the old list.
        selectedFace = -1;
        LayoutInflater inflater = LayoutInflater.from(mAct);
        if (this.faceList == null) {
            noMsgView.setVisibility(View.GONE);
            noImageView.setVisibility(View.GONE);
            faceLayout.setVisibility(View.VISIBLE);
            this.chargeButton.setText(ResUtils.getString(mAct, "wallet_traffic_charge_now"));
            this.chargeButton.setEnabled(false);
            selectedFace = -1;
            faceLayout.setVisibility(View.VISIBLE);
            showDefaultFaces();
        } else {
            phoneInput.setCursorVisible(false);
            // An empty list disables charging, changes the button label and fixes the display area
            // at 215dp.
            if (faceList.size() <= 0) {
                noMsgView.setVisibility(View.VISIBLE);
                noImageView.setVisibility(View.VISIBLE);
                faceLayout.setVisibility(View.GONE);
                this.chargeButton.setText(ResUtils.getString(mAct, "wallet_traffic_button_disable"));
                this.chargeButton.setEnabled(false);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) displayLayout
                        .getLayoutParams();
                layoutParams.height = DisplayUtils.dip2px(mAct, 215);
                displayLayout.setLayoutParams(layoutParams);
            } else {
                noMsgView.setVisibility(View.GONE);
                noImageView.setVisibility(View.GONE);
                faceLayout.setVisibility(View.VISIBLE);
                this.chargeButton.setText(ResUtils.getString(mAct, "wallet_traffic_charge_now"));
                faceLayout.removeAllViews();
                this.chargeButton.setEnabled(false);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) displayLayout
                        .getLayoutParams();
                // More than nine faces make the area wrap its content; with three tiles per row,
                // up to nine faces fill at most three rows within the fixed 215dp.
                layoutParams.height = face.size() > 9 ? ViewGroup.LayoutParams.WRAP_CONTENT: DisplayUtils.dip2px(mAct, 215);
                displayLayout.setLayoutParams(layoutParams);
                int t = 0;
                for (int i = 0; i < face.size(); i++) {
                    View totalView = inflater.inflate(
                            ResUtils.layout(mAct, "wallet_traffic_face_item"), null);
                    totalView.setEnabled(true);
                    totalView.setBackgroundResource(ResUtils.drawable(mAct, "wallet_traffic_bg_face"));
                    TextView faceText = (TextView) totalView.findViewById(ResUtils.id(mAct, "wallet_face"));
                    TextView priceText = (TextView) totalView.findViewById(ResUtils.id(mAct, "wallet_price"));
                    priceText.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString(
                            face.get(i).denomination);
                    int length = ss.length();
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int fize20 = DisplayUtils.sp2px(20, metrics.scaledDensity);
                    int size15 = DisplayUtils.sp2px(15, metrics.scaledDensity);
                    ss.setSpan(new AbsoluteSizeSpan(fize20), 0, length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    faceText.setText(ss);
                    // 价格以分为单位，显示时换算成元
                    SpannableString ss1 = new SpannableString(String.format(
                            ResUtils.getString(mAct, "wallet_traffic_price"),
                            (new BigDecimal(face.get(i).getactualPrice()))
                                    .multiply(BigDecimal
                                            .valueOf(0.01))));
                    // The price span is 15sp. An actualPrice of 1500 is multiplied by 0.01 to give
                    // 15.00 before it goes into the price format string.
                    ss1.setSpan(new AbsoluteSizeSpan(size15), 0, ss1.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    priceText.setText(ss1);
                    priceText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_traffic_txt_default"));
                    faceText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_fp_txt_default"));
                    // Only the first face whose trimmed denomination equals the trimmed desc is
                    // preselected; an empty desc selects nothing.
                    if (!TextUtils.isEmpty(desc) && face.get(i).denomination.trim().equals(desc.trim())&&selectedFace==-1) {
                        selectedFace = i;
                        priceText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_fp_txt_select"));
                        faceText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_fp_txt_select"));
                    }
                    else{
                        priceText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_traffic_txt_default"));
                        faceText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_fp_txt_default"));
                    }
                    totalView.setSelected(false);
                    // The tag is the tile's index in face and in faceLayout, which the click
                    // handler reads back as its position.
                    totalView.setTag(t++);
                    totalView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View newView) {
                            if (mAct == null) {
                                return;
                            }
                            // Tapping a tile hides the keyboard and shows the contacts icon before
                            // any selection change.
                            int position = (Integer) newView.getTag();
                            phoneInput.setCursorVisible(false);
                            GlobalUtils.hideKeyboard(mAct.getActivity());
                            if (hasDeleteIcon) {
                                hasDeleteIcon = false;
                                contactsButton.setImageResource(ResUtils.drawable(mAct, "wallet_base_contacts_icon_pressed"));
                            }
                            // Tapping the selected tile again changes nothing.
                            if (position == selectedFace) {
                                return;
                            }
                            // The previous tile is found by index and its colors are reset before
                            // the new tile is highlighted.
                            if (selectedFace != -1) {
                                faceLayout.getChildAt(selectedFace).setSelected(false);
                                TextView oldFaceText = (TextView) faceLayout.getChildAt(selectedFace).findViewById(ResUtils.id(mAct, "wallet_face"));
                                oldFaceText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_fp_txt_default"));
                                TextView oldPriceText = (TextView) faceLayout.getChildAt(selectedFace).findViewById(ResUtils.id(mAct, "wallet_price"));
                                oldPriceText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_traffic_txt_default"));
                            }
                            TextView newFaceText = (TextView) newView.findViewById(ResUtils.id(mAct,"wallet_face"));
                            newFaceText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_fp_txt_select"));
                            TextView newPriceText = (TextView) newView.findViewById(ResUtils.id(mAct, "wallet_price"));
                            newPriceText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_fp_txt_select"));
                            newView.setSelected(true);
                            selectedFace = position;
                            // The host tip joins province and provider with the face's usage
                            // period and usage province, in parentheses.
                            if (faceResponse != null) {
                                if (face.size() > selectedFace) {
                                    String operator = buildTipMsg("(",
                                            faceResponse.getProvince()
                                                    + faceResponse.getProvider(),
                                            " ",
                                            face.get(selectedFace)
                                                    .getUsePeriod(), " ",
                                            face.get(selectedFace)
                                                    .getUseProvince(), ")");
                                    updateTipText(
                                            2,
                                            ResUtils.getColor(mAct,
                                                    "bd_wallet_text_gray"),
                                            operator);

                                }
                            }
                            // Charging is enabled only after a tile is selected.
                            chargeButton.setEnabled(true);
                        }
                    });

                    faceLayout.addView(totalView);
                    // Once a preselected tile exists, this block marks it selected, enables
                    // charging and writes the host tip; it runs again on each later iteration with
                    // the same result.
                    if (selectedFace != -1) {
                        faceLayout.getChildAt(selectedFace).setSelected(true);
                        this.chargeButton.setEnabled(true);
                        if (faceResponse != null) {
                            if (face.size() > selectedFace) {
                                String operator = buildTipMsg(
                                        "(",
                                        faceResponse.getProvince()
                                                + faceResponse.getProvider(),
                                        " ",
                                        face.get(selectedFace).getUsePeriod(),
                                        " ",
                                        face.get(selectedFace).getUseProvince(),
                                        ")");
                                updateTipText(
                                        2,
                                        ResUtils.getColor(mAct,
                                                "bd_wallet_text_gray"), operator);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one disabled, price-less tile per entry in faceValues, fixes the area at 215dp and
     * disables charging, so nothing can be bought before real faces load.
     */
    private void showDefaultFaces() {
        if (mAct == null) {
            return;
        }
        this.chargeButton.setEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(mAct);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) displayLayout
                .getLayoutParams();
        layoutParams.height = DisplayUtils.dip2px(mAct, 215);
        displayLayout.setLayoutParams(layoutParams);
        faceLayout.removeAllViews();
        int t = 0;
        for (int i = 0; i < faceValues.length; i++) {
            View totalView = inflater.inflate(
                    ResUtils.layout(mAct, "wallet_traffic_face_item"), null);
            totalView.setBackgroundResource(ResUtils.drawable(mAct,
                    "wallet_fp_rect_disable"));
            totalView.setEnabled(false);
            TextView priceText = (TextView) totalView
                    .findViewById(ResUtils.id(mAct, "wallet_price"));
            priceText.setVisibility(View.GONE);
            TextView faceText = (TextView) totalView
                    .findViewById(ResUtils.id(mAct, "wallet_face"));
            SpannableString ss = new SpannableString(faceValues[i]);
            int length = ss.length();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int size = DisplayUtils.sp2px(20, metrics.scaledDensity);
            ss.setSpan(new AbsoluteSizeSpan(size), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
                    length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            faceText.setText(ss);
            priceText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_traffic_txt_default"));
            faceText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_fp_txt_default"));
            totalView.setSelected(false);
            totalView.setTag(t++);
            faceLayout.addView(totalView);
        }
        faceLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets padding and clears isPhoneInvalid. With skipTip false it also shows the wrong-number
     * error in the operator tip and blanks the host tip.
     */
    private void showPhoneError(boolean skipTip) {
        isPhoneInvalid = false;
        if (mAct != null) {
            phoneInput.setPadding(DisplayUtils.dip2px(mAct, 15), 0, 0, 0);
            if (skipTip) {
                return;
            }
            String tip = buildTipMsg(ResUtils.getString(mAct, "wallet_base_wrong_number"));
            updateTipText(1, ResUtils.getColor(mAct, "bd_wallet_fp_text_error"), tip);
            updateTipText(2, ResUtils.getColor(mAct, "bd_wallet_text_gray"), "");
        }
    }

    /**
     * Clears the operator tip and sets isPhoneInvalid, which stops afterTextChanged from calling
     * this again until the flag is cleared.
     */
    private void resetPhoneState() {
        if (mAct != null)
            phoneInput.setPadding(DisplayUtils.dip2px(mAct, 15), 0, 0, 0);
        operatorView.setText("");
        isPhoneInvalid = true;
    }

    private void onContactsClick(View view) {
        if (mAct != null) {
            // In delete mode the button empties the field and operator tip and reopens the
            // keyboard; otherwise it opens the contact picker, whose result returns with code 240.
            if (hasDeleteIcon) {
                phoneInput.setText("");
                operatorView.setText("");
                GlobalUtils.showInputMethod(mAct, phoneInput);
            } else {
                Intent phoneContractsIntent = new Intent();
                phoneContractsIntent.setAction(Intent.ACTION_PICK);
                phoneContractsIntent.setData(ContactsContract.Contacts.CONTENT_URI);
                mAct.startActivityForResult(phoneContractsIntent, 240);
            }
        }
    }

    /**
     * Sends the charge for the selected face. Without a login it starts login and retries itself
     * on success; after the request goes out, the number is also saved to history.
     */
    private void submitCharge(View view) {
        // A fast double click is dropped, so a single charge request goes out per tap.
        if (CheckUtils.isFastDoubleClick()) {
            return;
        }
        if (faceResponse == null) {
            return;
        }
        if (mAct == null) {
            return;
        }
        if (!BaiduWallet.getInstance().isLogin()) {
            // A successful login calls this method again with a null view, which is fine because
            // the view argument is not read.
            BaiduWallet.getInstance().login(new ILoginBackListener() {
                public void onSuccess(int resultCode, String displayMessage) {
                    submitCharge(null);
                }

                public void onFail(int resultCode, final String displayMessage) {
                    GlobalUtils.toast(mAct, ResUtils.getString(mAct,
                            "wallet_base_login_fail"));
                }
            });
            return;
        }
        // The wait dialog reads mDialogMsg in onPrepareDialog, so the message is set before the
        // dialog is shown.
        mDialogMsg = ResUtils.getString(mAct, "ebpay_safe_handle");
        GlobalUtils.safeShowDialog(mAct, BaseActivity.DIALOG_WAIT_S0, "");
        Map<String, String> param = new HashMap<String, String>();
        // A charge needs a non-empty buffer and a selectedFace that is a valid index into
        // faceList.
        if (phoneBuffer == null || TextUtils.isEmpty(phoneBuffer.toString())
                || faceList == null || selectedFace == -1 || faceList.size() <= selectedFace) {
            LogUtil.d(TAG, "页面的手机号码为空");
            return;
        }
        // Spaces are removed, so "138 0013 8000" is sent as "13800138000".
        param.put("accountNo", phoneBuffer.toString().replace(" ", ""));
        param.put("denominationId", faceList.get(selectedFace).id + "");
        param.put("modelId", faceList.get(selectedFace).modelId);
        param.put("province", faceResponse.getProvince());
        param.put("provider", faceResponse.getProvider());

        param.put("userType", String.valueOf(BaiduWallet.getInstance().getLoginType()));
        param.put("tokenValue", BaiduWallet.getInstance().getLoginToken());
        // Stores the current login type and token with the account manager before the request is
        // sent.
        AccountManager.getInstance(getActivity().getApplicationContext()).saveBdussOrToken(
                BaiduWallet.getInstance().getLoginType(), BaiduWallet.getInstance().getLoginToken());
        // Request id 2 routes the outcome to the requestId == 2 branches of handleSuccess and
        // handleFail.
        BaiduTraffic.getInstance().startCharge(2, param, this);
        if (historyPhones == null) {
            historyPhones = new ArrayList<String>();
        }
        // History is checked against the exact field text, spaces included, and the new number
        // goes to the front before it is saved.
        if (!historyPhones.contains(phoneInput.getText().toString())) {
            historyPhones.add(0, phoneInput.getText().toString());
        }
        if (mAct != null) {
            TrafficHistory.saveRecord(mAct, phoneInput.getText().toString());
        }
    }

    /**
     * Shared by both adapters; the row click listeners read phoneView from the tag to get the
     * number.
     */
    private class ViewHolder {
        private TextView phoneView;
        private TextView nameView;
    }

    /**
     * Drop-down adapter whose rows come from the contact filter; items are numbers, with names
     * shown beside them.
     */
    private class HistoryAdapter extends BaseAdapter implements Filterable {

        private final LayoutInflater inflater;

        private Filter phoneFilter;

        /**
         * Creates the outer fragment's display and name lists that the filter later fills.
         */
        public HistoryAdapter() {
            inflater = LayoutInflater.from(mAct);
            historyDisplayList = new ArrayList<String>();
            historyNameList = new ArrayList<String>();
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Positions past the end give null instead of throwing.
         */
        public String getHistoryAt(int position) {
            if (position < historyDisplayList.size()) {
                return historyDisplayList.get(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            if (mAct == null) {
                return 0;
            }
            return historyDisplayList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(ResUtils.layout(mAct, "wallet_base_history_item"),
                        null);
                holder.phoneView = (TextView) convertView
                        .findViewById(ResUtils.id(mAct, "wallet_phone"));
                holder.nameView = (TextView) convertView.findViewById(ResUtils.id(mAct,
                        "wallet_name"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String phone = getHistoryAt(position);
            holder.phoneView.setText(phone);
            // The name is set only when the name list reaches this position, which keeps the two
            // lists aligned by index.
            if (position < historyNameList.size()) {
                holder.nameView.setText(historyNameList.get(position));
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            if (phoneFilter == null) {
                phoneFilter = new Filter() {

                    @Override
                    protected FilterResults performFiltering(CharSequence inputName) {
                        final ArrayList<String> mobiles = new ArrayList<String>();
                        final ArrayList<String> names = new ArrayList<String>();
                        final Map<String, ArrayList<String>> resultMap = new HashMap<String, ArrayList<String>>();
                        FilterResults results = new FilterResults();
                        // performFiltering runs on the filter's worker thread, and publishResults
                        // runs on the UI thread. Each pass builds its own lists and hands them over
                        // through FilterResults.values.
                        if (inputName.length() <= 4) { // 大于4才过滤
                            // Inputs of four characters or fewer return count 0, so publishResults
                            // empties the drop-down.
                            return results;
                        }
                        // Scans every contact for a mobile that starts with the input text as
                        // typed, spaces included.
                        if (!contractList.isEmpty() && !TextUtils.isEmpty(inputName)) {
                            for (ContractInfo contract : contractList) {
                                // Only inputs shorter than 13 characters match; a contact mobile
                                // longer than 13 is cut to 13, so "138 0013 8000 1" is listed as
                                // "138 0013 8000".
                                if (inputName.length() < 13 && contract.getMobile().startsWith(inputName.toString())) {
                                    if (contract.getMobile().length() > 13) {
                                        mobiles.add(contract.getMobile().substring(0, 13));
                                        names.add(contract.getName());
                                    } else {
                                        mobiles.add(contract.getMobile());
                                        names.add(contract.getName());
                                    }
                                }
                            }
                        }
                        // Lists are sent only when something matched; with count 0, values stays
                        // null.
                        results.count = mobiles.size();
                        if (results.count > 0) {
                            resultMap.put("mD1", mobiles);
                            resultMap.put("mD2", names);
                            results.values = resultMap;
                        }
                        return results;
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected void publishResults(CharSequence constraint,
                                                  FilterResults results) {
                        // Runs on the UI thread, so the shared lists are replaced here rather than
                        // in performFiltering.
                        Map<String, ArrayList<String>> resultMap = (Map<String, ArrayList<String>>) results.values;
                        historyDisplayList.clear();
                        historyNameList.clear();
                        if (results.count > 0 && resultMap != null && resultMap.get("mD1") != null && resultMap.get("mD2") != null) {
                            historyDisplayList.addAll(resultMap.get("mD1"));
                            historyNameList.addAll(resultMap.get("mD2"));
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                };

            }

            return phoneFilter;
        }

        @Override
        public Object getItem(int position) {
            return getHistoryAt(position);
        }

    }

    @Override
    public void onDestroyView() {
        // Unregisters the charge callback so the activity does not call into a destroyed view.
        TrafficChargeActivity.setCurrentActivityCallback(null);
        super.onDestroyView();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void cancleRequest() {
        // Drops the face request bean, if one was created, from the bean manager.
        if (trafficBean != null) {
            BeanManager.getInstance().removeBean(trafficBean);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Removes every bean created under TAG, then detaches and resets the contacts manager that
        // onCreateView registered with.
        BeanManager.getInstance().removeAllBeans(TAG);
        PhoneContactsMananger.getInstance(mAct.getApplicationContext()).removeListener();
        PhoneContactsMananger.getInstance(mAct.getApplicationContext()).reset();
        super.onDestroy();
    }

    /**
     * Writes the operator tip as a prefix followed by the current operator text; the prefix is a
     * bound-number label, the contact's name, or a not-in-contacts label.
     */
    @Override
    public void onLoadFastPayPhoneInfo(final String mobile, ContractInfo contract) {
        if (mAct == null) {
            return;
        }
        if (TextUtils.isEmpty(mobile)) return;
        // The bound number is matched after trimming and shows the bound label even if it is also
        // a contact.
        if (mobile.trim().equals(currentMobile)) {
            String tip = buildTipMsg(ResUtils.getString(mAct, "wallet_traffic_mobile_bind"),
                    " ", operatorView.getText().toString());
            updateTipText(1, ResUtils.getColor(mAct, "bd_wallet_text_gray"), tip);
            return;
        }
        if (contract != null) {
            String tip = buildTipMsg(contract.getName(), " ", operatorView.getText().toString());
            updateTipText(1, ResUtils.getColor(mAct, "bd_wallet_text_gray"), tip);
        } else {
            String tip = buildTipMsg(
                    ResUtils.getString(mAct, "wallet_traffic_mobile_not_in_contacts"),
                    " ", operatorView.getText().toString());
            updateTipText(1, ResUtils.getColor(mAct, "bd_wallet_text_gray"), tip);
        }
    }

    @Override
    public void onFixPhoneList(String mobile, List<ContractInfo> fixList) {
        if (mAct == null) {
            return;
        }
        // Lookups for any number other than the current buffer are ignored, so late answers for
        // earlier input do not replace the list.
        if (mobile.equals(phoneBuffer.toString())) {
            if (fixList != null && fixList.size() > 0) {
                setListViewState(true, false);
                // List height: one row is 55dp, two rows 55 * 2 + 1 = 111dp, and more than two
                // rows are fixed at 137.5dp and scroll.
                ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        fixList.size() > 2 ? DisplayUtils.dip2px(mAct, 137.5f) : DisplayUtils.dip2px(mAct, fixList.size() * 55 + fixList.size() - 1));
                fixPhoneList.setLayoutParams(layoutParams);
                fixPhoneAdapter.setFixPhones(fixList);
                fixPhoneAdapter.notifyDataSetChanged();
                fixPhoneList.setSelection(0);
            } else {
                setListViewState(false, false);
            }
        }
    }

    @Override
    public void onLoadContractsComplited(ArrayList<ContractInfo> contractList) {
        // Kept as the list the drop-down filter scans; it is replaced on each load.
        this.contractList = contractList;
    }

    /**
     * Sets the list's visibility and the message view's visibility; note that showMsg true hides
     * the message view. When the list is shown, the button reads "clear history" with showMsg true
     * and "confirm" with it false.
     */
    public void setListViewState(boolean showList, boolean showMsg) {
        if (mAct == null) {
            return;
        }
        fixPhoneLayout.setVisibility(showList ? View.VISIBLE : View.GONE);
        fixPhoneMsgView.setVisibility(showMsg ? View.GONE : View.VISIBLE);
        if (showList) {
            fixPhoneSelectView.setText(showMsg ? ResUtils.getString(mAct, "wallet_traffic_history_clear")
                    : ResUtils.getString(mAct, "wallet_traffic_fix_sure"));
        }
    }

    /**
     * With history present, clear true (an empty field) shows up to five history entries; clear
     * false hides the list. Without history the list is hidden.
     */
    public void displayHistoryList(boolean clear) {
        if (mAct == null) {
            return;
        }
        if (historyPhones != null && historyPhones.size() > 0) {
            setListViewState(clear, true);
            if (clear) {
                // Same height rule as onFixPhoneList: 55dp per entry plus 1dp between rows, capped
                // at 137.5dp for more than two.
                ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        historyPhones.size() > 2 ? DisplayUtils.dip2px(mAct, 137.5f)
                                : DisplayUtils.dip2px(mAct, historyPhones.size() * 55 + historyPhones.size() - 1));
                fixPhoneList.setLayoutParams(layoutParams);
                fixPhoneAdapter.setFixPhones(buildContractList(historyPhones));
                fixPhoneAdapter.notifyDataSetChanged();
                fixPhoneList.setSelection(0);
            }
        } else {
            setListViewState(false, true);
        }
    }

    /**
     * Wraps history numbers in ContractInfo with the name from the contacts manager, cutting each
     * number to 13 characters.
     */
    private List<ContractInfo> buildContractList(ArrayList<String> phoneList) {
        List<ContractInfo> contractList = new ArrayList<ContractInfo>();
        // The loop stops after five entries once history holds more than five; otherwise it takes
        // the whole list.
        for (int i = 0; i < (historyPhones.size() > 5 ? 5 : phoneList.size()); i++) {
            String phone = historyPhones.get(i);
            if (phone.length() > 13) {
                phone = phone.substring(0, 13);
            }
            contractList.add(new ContractInfo(phone,
                    PhoneContactsMananger.getInstance(mAct.getApplicationContext())
                            .getPayphoneInfo(phone)));
        }
        return contractList;
    }

    /**
     * Adapter for the correction/history list; the list data is replaced through setFixPhones.
     */
    private class FixPhoneAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private List<ContractInfo> fixPhones = new ArrayList<ContractInfo>();

        public FixPhoneAdapter() {
            inflater = LayoutInflater.from(mAct);
        }

        public void setFixPhones(List<ContractInfo> fixPhones) {
            // A null list becomes empty, so getCount and getView need no null checks.
            this.fixPhones = fixPhones != null ? fixPhones : new ArrayList<ContractInfo>();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getFixPhoneAt(position);
        }

        /**
         * Returns null, so getItem gives null; the click handler reads the number from the row's
         * ViewHolder instead.
         */
        public String getFixPhoneAt(int position) {
            return null;
        }

        @Override
        public int getCount() {
            if (mAct == null) {
                return 0;
            }
            return fixPhones.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(ResUtils.layout(mAct, "wallet_base_fix_item"), null);
                holder.phoneView = (TextView) convertView.findViewById(ResUtils.id(mAct, "wallet_phone_fix"));
                holder.nameView = (TextView) convertView.findViewById(ResUtils.id(mAct, "wallet_name_fix"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows beyond the list keep whatever text the recycled view last held.
            if (position < fixPhones.size()) {
                SpannableString ss = new SpannableString(fixPhones.get(position).getMobile());
                // An error digit of -1 means nothing to mark; any other value colors that single
                // character, so digit 3 colors the character at index 3.
                if (fixPhones.get(position).getErrordigit() != -1) {
                    ss.setSpan(new ForegroundColorSpan(ResUtils.getColor(mAct, "bd_wallet_fp_fix_character")), fixPhones.get(position).getErrordigit(), fixPhones.get(position).getErrordigit() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                holder.phoneView.setText(ss);
                holder.nameView.setText(fixPhones.get(position).getName());
            }
            return convertView;
        }
    }
}
