/*
 * Shows the user's bound bank cards and lets them bind a new card, open a card's detail screen,
 * log in, or set a payment password. The view restores any saved response from the bundle.
 * onActivityCreated then renders that response, queries user info when logged in, or else shows a
 * login button. Queries go through a reused user-info bean whose result reaches handleResponse or
 * handleFailure, and a successful result is decrypted, stored and drawn by refreshCardList.
 * Binding, password-setting and module events all end by querying again, and the fragment
 * registers itself with WalletPlugin and EventBus and clears both in onDestroy.
 */
package com.baidu.personal.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.beans.PayBeanFactory;
import com.baidu.paysdk.beans.UserInfoBean;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.personal.WalletPlugin;
import com.baidu.personal.manager.BankCardManager;
import com.baidu.personal.ui.widget.MyBankCardLayout;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.DialogFragment;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.eventbus.EventBus;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.PassUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MyBankCardFragment extends DialogFragment
        implements View.OnClickListener, BaiduPay.IBindCardCallback, WalletPlugin.ActivityCallback {
    /**
     * Raw list last passed to the card layout; cardClickListener indexes into it by the tapped
     * view's tag, so it must match what the layout was given.
     */
    private List bindCards;
    private View contentLayout;
    /**
     * Set once a response has been drawn and saved into the instance-state bundle, so a recreated
     * fragment can draw without a network query.
     */
    private boolean hasInitData = false;
    private MyBankCardLayout bankCardLayout;
    private TextView addCardButton, pwdSetButton;
    private Button loginButton;
    /**
     * Latest user-info response; onSaveInstanceState stores it under "UserInfoResponse" for
     * restoring.
     */
    private DirectPayContentResponse response;
    /**
     * Created on the first query and reused by later ones; onDestroy removes it from BeanManager.
     */
    private UserInfoBean userInfoBean;
    private RelativeLayout pwdSetLayout = null;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(layoutInflater, container, bundle);
        // Makes this fragment the plugin's activity callback; onDestroyView and onDestroy reset it
        // to null.
        WalletPlugin.setCurrentActivityCallback(this);
        if (bundle != null) {
            this.hasInitData = bundle.getBoolean("hasInitData");
            // The saved flag counts only if the serialized response came back with the right type;
            // otherwise hasInitData reverts to false so onActivityCreated queries again.
            if (this.hasInitData) {
                Serializable responseSerializable = bundle.getSerializable("UserInfoResponse");
                if (responseSerializable != null && (responseSerializable instanceof DirectPayContentResponse)) {
                    this.response = (DirectPayContentResponse) responseSerializable;
                    // Re-stores the restored response so the shared caches match what is about to
                    // be drawn.
                    this.response.storeResponse(this.mAct);
                } else {
                    this.hasInitData = false;
                }
            }
        }
        View root = layoutInflater
                .inflate(ResUtils.layout(this.mAct, "wallet_personal_bank_cards"), container, false);
        this.contentLayout = root.findViewById(ResUtils.id(this.mAct, "wallet_my_bank_content_layout"));
        this.bankCardLayout = (MyBankCardLayout)
                root.findViewById(ResUtils.id(this.mAct, "wallet_my_bank_layout"));
        this.addCardButton = (TextView)
                root.findViewById(ResUtils.id(this.mAct, "wallet_my_bank_card_btn"));
        this.loginButton = (Button) root.findViewById(ResUtils.id(this.mAct, "wallet_login"));
        this.addCardButton.setOnClickListener(this);
        initActionBar(root, "wallet_personal_my_bank_card");
        pwdSetLayout = (RelativeLayout)root.findViewById(ResUtils.id(mAct, "bd_wallet_pwd_set_layout"));
        pwdSetButton = (TextView)root.findViewById(ResUtils.id(mAct, "bd_wallet_setpwd_img"));
        pwdSetButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        PassUtil.onCreate();
        // Valid restored data is drawn with no request; a logged-in user without usable data
        // triggers a query; otherwise an empty list and the login button appear, and the button's
        // listener is attached only on this path.
        if (this.hasInitData && this.response != null && this.response.checkResponseValidity()) {
            refreshCardList();
        } else if (BaiduWallet.getInstance().isLogin()) {
            queryUserInfo();
        } else {
            this.contentLayout.setVisibility(View.VISIBLE);
            this.bankCardLayout.setData(false, null, null);
            this.loginButton.setVisibility(View.VISIBLE);
            this.loginButton.setOnClickListener(this);
        }
    }

    /**
     * Only a successful password check goes on to binding; onFail does nothing.
     */
    private void checkPwdThenBind() {
        PasswordController.getPassWordInstance().checkPwd(mAct, new PasswordController.IPwdListener() {
            @Override
            public void onSucceed(String pwd) {
                MyBankCardFragment.this.bindCard();
            }

            @Override
            public void onFail(int code, String msg) {
            }
        });
    }

    private void bindCard() {
        // A successful bind shows a toast and queries again so the new card shows up; a failed
        // bind is ignored.
        BaiduPay.getInstance().doBindCard(this.mAct, new BaiduPay.IBindCardCallback() {
            @Override
            public void onChangeSucceed() {
                GlobalUtils.toast(MyBankCardFragment.this.mAct,
                        ResUtils.getString(MyBankCardFragment.this.mAct, "wallet_base_bind_success"));
                MyBankCardFragment.this.queryUserInfo();
            }

            @Override
            public void onChangeFailed(String errInfo) {
            }
        });
    }

    private void queryUserInfo() {
        // The wait dialog opened here is dismissed in handleResponse or handleFailure.
        GlobalUtils.safeShowDialog(this.mAct, BaseActivity.DIALOG_WAIT_S1, "");
        if (this.userInfoBean == null) {
            this.userInfoBean = (UserInfoBean) PayBeanFactory.getInstance().getBean(this.mAct, PayBeanFactory.BEAN_ID_USER_INFO,
                    "MyBankCardFragment");
        }
        // The callback is set on every call because the bean instance is reused.
        this.userInfoBean.setResponseCallback(this);
        this.userInfoBean.execBean();
    }

    public void onClick(View v) {
        if (v == this.loginButton) {
            // On success the button is hidden and the returned credential is saved through
            // AccountManager before querying, so the query runs with the new login.
            BaiduWallet.getInstance().login(new ILoginBackListener() {
                @Override
                public void onSuccess(int type, String value) {
                    MyBankCardFragment.this.loginButton.setVisibility(View.GONE);
                    MyBankCardFragment.this.saveLoginInfo(MyBankCardFragment.this.mAct, type, value);
                    MyBankCardFragment.this.queryUserInfo();
                }

                @Override
                public void onFail(int errType, String errMsg) {
                    GlobalUtils.toast(MyBankCardFragment.this.mAct,
                            ResUtils.getString(MyBankCardFragment.this.mAct, "wallet_base_login_fail"));
                }
            });
        } else if (v == this.addCardButton) {
            // A cached mobile password means the user must verify it before binding; the
            // statistics event below is recorded on both paths.
            if (PayDataCache.getInstance().hasMobilePwd()) {
                checkPwdThenBind();
            } else {
                bindCard();
            }
            PayStatisticsUtil.onEvent(this.mAct, "addNewBankCard", "addBankCard");
        } else if (v == this.pwdSetButton) {
            // This fragment is passed as the IBindCardCallback, so a successful password setup
            // ends in onChangeSucceed and a fresh query.
            PasswordController.getPassWordInstance().setPasswdByUser(mAct, this);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        LogUtil.d("MyBankCardFragment", "onCreateDialog. id = " + id);
        return super.onCreateDialog(id);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        LogUtil.d("MyBankCardFragment", "onPrepareDialog. id = " + id);
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void handleResponse(int taskId, Object resultObj, String extraInfo) {
        // Responses for other task ids are ignored and leave the wait dialog alone.
        if (PayBeanFactory.BEAN_ID_USER_INFO == taskId) {
            GlobalUtils.safeDismissDialog(this.mAct, BaseActivity.DIALOG_WAIT_S1);
            this.response = (DirectPayContentResponse) resultObj;
            // The user and easypay sections are decrypted in place before the response is cached
            // and drawn, so both must be non-null here.
            this.response.user.decrypt();
            this.response.pay.easypay.decrypt();
            this.response.storeResponse(this.mAct);
            refreshCardList();
        }
    }

    @Override
    public void handleFailure(int taskId, int errType, String errMsg) {
        GlobalUtils.safeDismissDialog(this.mAct, BaseActivity.DIALOG_WAIT_S1);
        super.handleFailure(taskId, errType, errMsg);
        if (taskId == PayBeanFactory.BEAN_ID_USER_INFO) {
            // Error type 5003 goes to the wallet's error handler and logs the account out, then
            // falls through to the toast below.
            if (errType == 5003) {
                BaiduWallet.getInstance().handlerWalletError(5003);
                AccountManager.getInstance(this.mAct.getApplicationContext()).logout();
            } else if (100035 == errType || 100036 == errType) {
                PassUtil.passNormalized(getActivity(), errMsg,
                        100036 == errType ? 2 : 1, new PassUtil.PassNormalize() {
                            @Override
                            public boolean onNormalize(Context context, int status, Map params) {
                                if (super.onNormalize(context, status, params)) {
                                    MyBankCardFragment.this.queryUserInfo();
                                } else {
                                    MyBankCardFragment.this.finish();
                                }
                                return false;
                            }
                        });
                return;
            }
        }
        GlobalUtils.toast(this.mAct, errMsg);
    }

    private void refreshCardList() {
        if (null != this.response) {
            this.response.storeResponse(this.mAct);
            // Wraps the response's card array as a fixed-size list backed by that array.
            this.bindCards = Arrays.asList(this.response.pay.easypay.bind_card_arr);
            if (null != this.bindCards && this.bindCards.size() >= 0) {
                this.contentLayout.setVisibility(View.VISIBLE);
                this.bankCardLayout.setData(true, this.bindCards, this.cardClickListener);
                boolean isAddEnable = "1".equals(response.add_bank_card_enabled);
                // The add button shows only with fewer than five cards and the flag equal to "1".
                // For example, 4 cards with "1" shows it, while 5 cards, or any other flag value,
                // hides it.
                if (this.bindCards.size() < 5 && isAddEnable) {
                    this.addCardButton.setVisibility(View.VISIBLE);
                } else {
                    this.addCardButton.setVisibility(View.GONE);
                }
                this.hasInitData = true;
            }
            // The password-setting entry shows only when a user is present, has no mobile password
            // and has at least one bound card; every other case hides it.
            if(response != null && response.user != null && !response.user.hasMobilePwd()) {
                // 给未设置支付场景中去设置的二级入口
                if(bindCards != null && bindCards.size() > 0) {
                    if(pwdSetLayout != null) {
                        pwdSetLayout.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(pwdSetLayout != null) {
                        pwdSetLayout.setVisibility(View.GONE);
                    }
                }
            }
            else {
                if(pwdSetLayout != null) {
                    pwdSetLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Any event with a non-null payload triggers a fresh query; the payload itself is not read.
     */
    public void onModuleEvent(EventBus.Event event) {
        if (null != event && null != event.mEventObj) {
            queryUserInfo();
        }
    }

    private final View.OnClickListener cardClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag must be an Integer position set by the card layout; positions outside the
            // current list are ignored.
            int position = ((Integer) v.getTag()).intValue();
            if (position >= 0 && position < MyBankCardFragment.this.bindCards.size()) {
                // The chosen card is handed to the BankCardManager singleton for the detail screen
                // rather than passed as an argument.
                BankCardManager.getInstance().setBondCard(
                        (CardData.BondCard) MyBankCardFragment.this.bindCards.get(position));
                BankCardDetailFragment fragment = new BankCardDetailFragment();
                fragment.setActivity(MyBankCardFragment.this.mAct);
                MyBankCardFragment.this.startFragmentForResult(
                        fragment, "fragment_tag_card_detail", 1, null);
                // Unregistering first keeps repeated taps from stacking subscriptions; the
                // registration uses the result event key with main-thread delivery.
                EventBus.getInstance().unregister(MyBankCardFragment.this);
                EventBus.getInstance().register(MyBankCardFragment.this, "ev_personal_bankcardfragment_for_result",
                        0, EventBus.ThreadMode.MainThread);
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        // Back always closes this fragment and reports the press as consumed.
        finish();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle arg0) {
        super.onSaveInstanceState(arg0);
        arg0.putBoolean("hasInitData", this.hasInitData);
        // A null response is saved as null, which makes the restore step reset hasInitData to
        // false.
        arg0.putSerializable("UserInfoResponse", response);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared here as well as in onDestroy so the plugin never holds a callback whose views
        // are gone.
        WalletPlugin.setCurrentActivityCallback(null);
    }

    private void saveLoginInfo(Context con, int type, String value) {
        AccountManager.getInstance(con).saveBdussOrToken(type, value);
    }

    @Override
    public void onChangeSucceed() {
        queryUserInfo();
    }

    @Override
    public void onChangeFailed(String errInfo) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WalletPlugin.setCurrentActivityCallback(null);
        // Drops the event subscription and the user-info bean, and evicts the cached request
        // stored under "key_bind_card_request".
        EventBus.getInstance().unregister(this);
        if (userInfoBean != null) {
            BeanManager.getInstance().removeBean(userInfoBean);
        }
        BeanRequestCache.getInstance().removeBeanRequestFromCache("key_bind_card_request");
    }
}
