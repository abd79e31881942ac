/*
 * Opens wallet screens and runs account queries for outside callers through one shared instance.
 * Most openers build an Intent for WalletPluginActivity that names a plugin package and component
 * in extras, and add a load-flag extra when the matching BeanConstants switch says the module is
 * not a plugin. They then either start the Intent directly or pass it through launchAfterLogin,
 * which prompts for login first. Query methods run a bean request and report to a listener or
 * callback, using -1 or null as the failure value. openByFlag maps service ids onto these openers.
 */
package com.baidu.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.android.pay.CheckNewListener;
import com.baidu.android.pay.SafePay;
import com.baidu.android.pay.UserInfoQueryListener;
import com.baidu.balance.state.WalletBannerCache;
import com.baidu.home.beans.CheckNewBean;
import com.baidu.nfc.BusCardWelcomeActivity;
import com.baidu.paysdk.PayUtils;
import com.baidu.paysdk.PrivacyProtectionCheck;
import com.baidu.paysdk.beans.UserInfoBean;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.ui.SecurityCenterActivity;
import com.baidu.paysdk.ui.WebViewActivity;
import com.baidu.personal.beans.PersonalBeanFactory;
import com.baidu.personal.beans.WaitingRecvCountBean;
import com.baidu.personal.datamodel.WaitingRecvCountResponse;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginActivity;
import com.baidu.wallet.core.utils.BaiduWalletUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.NetworkUtils;
import com.baidu.wallet.core.utils.ResUtils;

import java.util.HashMap;
import java.util.Map;

public class WalletLauncher {

    private static WalletLauncher instance = null;
    /**
     * Monitor for the lazy creation of the shared instance, so concurrent first calls still create
     * only one launcher.
     */
    private static Object lock = new Object();

    /**
     * Creates the launcher on the first call under the lock; every later call returns that same
     * object.
     */
    public static WalletLauncher getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new WalletLauncher();
            }
        }
        return instance;
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK itself, so callers that omit it still get the flag. When the
     * user is logged out, it saves the credential returned by login through AccountManager and
     * then starts the Intent with the transition animation.
     */
    private void launchAfterLogin(final Context context, final Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!BaiduWallet.getInstance().isLogin()) {
            BaiduWallet.getInstance().login(new ILoginBackListener() {

                @Override
                public void onSuccess(final int resultCode, final String bduss) {
                    AccountManager.getInstance(context).saveBdussOrToken(resultCode, bduss);
                    context.startActivity(intent);
                    BaiduWalletUtils.startActivityAnim(context);
                }

                // On login failure the Intent is dropped with no toast, unlike the coupon, score
                // and cashback paths, which show one.
                @Override
                public void onFail(final int resultCode, final String msg) {
                    // 登录失败时此处不作任何处理
                }
            });
        } else {
            context.startActivity(intent);
            BaiduWalletUtils.startActivityAnim(context);
        }
    }

    /**
     * function: 打开home页
     * 
     * @param context
     *            调用方的Context
     */
    public void openHome(final Context context) {

        Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.home");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "WalletHomeActivityVip");
        // The load-flag extra is added only when the home module is not flagged as a plugin.
        // Otherwise the plugin activity receives no flag extra at all.
        if (!BeanConstants.isWalletHomePlugin) {
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 2);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        BaiduWalletUtils.startActivityAnim(context);
    }

    /**
     * function:打开转账首页面
     * 
     * @param context
     */
    public void openTransfer(final Context context) {
        // Offline calls stop here with a toast and never reach the login prompt.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.transfer");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "TransferHomePageActivity");
        // This branch runs only when isTransferPlugin is false, so the value stored for the load
        // flag is 2.
        if (!BeanConstants.isTransferPlugin) {
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
                    BeanConstants.isTransferPlugin ? 0 : 2);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchAfterLogin(context, intent);
    }

    /**
     * function: 打开扫码页面
     * 
     * @param context
     */
    public void openScanCode(final Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.scancode");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "WalletPlugin");
        // Of these openers, only scan code passes a component theme extra, fixed at 1.
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_THEME", 1);
        if (!BeanConstants.isScanCodePlugin) {
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
                    BeanConstants.isScanCodePlugin ? 0 : 2);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        launchAfterLogin(context, intent);
    }

    /**
     * function: 打开快速支付页面
     * 
     * @param context
     */
    public void openFastPay(final Context context) {
        // Starts at once with no network or login check, unlike the transfer and scan-code
        // openers.
        Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.fastpay");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "WalletPlugin");
        if (!BeanConstants.isFastPayPlugin) {
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 2);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        BaiduWalletUtils.startActivityAnim(context);
    }

    /**
     * Checks the network but not login, and starts the balance screen directly rather than through
     * launchAfterLogin.
     */
    public void openBalance(final Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.balance");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "WalletBalanceActivity");
        if (!BeanConstants.isBalancePlugin) {
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
                    BeanConstants.isBalancePlugin ? 0 : 2);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        BaiduWalletUtils.startActivityAnim(context);
    }

    /**
     * function: 打开我的银行卡页面
     * 
     * @param context
     */
    public void openMyBankInfo(final Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.personal");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "WalletPlugin");
        if (!BeanConstants.isPersonalPlugin) {
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 2);
        }
        // The function extra selects which entry of the personal plugin runs. openTransRecords
        // uses the same package and component with a different function value. No NEW_TASK flag is
        // added here because launchAfterLogin adds it.
        intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_FUNCTION", "accessMyBankInfo");
        launchAfterLogin(context, intent);
    }

    /**
     * function:打开安全中心页面
     * 
     * @param context
     */
    public void openSecurityCenter(final Context context) {
        // Opens the screen directly, with no network or login check.
        context.startActivity(new Intent(context, SecurityCenterActivity.class));
        BaiduWalletUtils.startActivityAnim(context);
    }

    /**
     * function: 打开交易记录页面
     * 
     * @param context
     */
    public void openTransRecords(final Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.personal");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "WalletPlugin");
        if (!BeanConstants.isPersonalPlugin) {
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 2);
        }
        intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_FUNCTION", "accessTransRecords");
        launchAfterLogin(context, intent);
    }

    /**
     * 
     * @function:查询待收款信息
     * @param context
     * @param listener
     */
    public void queryWaitingRecvCount(final Context context, final UserInfoQueryListener listener) {
        // With a null listener the method does nothing, since there is nowhere to send a result.
        if (null != listener) {
            // -1 is the failure value. A null context, no network or a logged-out user each report
            // -1 synchronously, before any request is made.
            if (null == context || !NetworkUtils.isNetworkAvailable(context) || !BaiduWallet.getInstance().isLogin()) {
                listener.onQueryComplete(-1);
                return;
            }
            // The bean comes from PersonalBeanFactory under the waiting-count id and the given tag
            // string, and its result arrives in the callback set below.
            WaitingRecvCountBean bean = (WaitingRecvCountBean) PersonalBeanFactory
                    .getInstance().getBean(context, PersonalBeanFactory.BEAN_ID_WAITING_RECV_COUNT,
                            "BaiduWalletServiceController");
            bean.setResponseCallback(new IBeanResponseCallback() {

                @Override
                public void onBeanExecSuccess(final int taskId, final Object realData, final String rawData) {
                    WaitingRecvCountResponse response = null;
                    // If realData is not a WaitingRecvCountResponse, response stays null and the
                    // listener gets no call on this path.
                    if (realData instanceof WaitingRecvCountResponse) {
                        response = (WaitingRecvCountResponse) realData;
                    }
                    if (response != null) {
                        int balance = -1;
                        try {
                            // A count that does not parse, such as "" or "3a", falls back to -1,
                            // while "7" reports 7.
                            balance = Integer.parseInt(response.count);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }

                        listener.onQueryComplete(balance);
                    }
                }

                @Override
                public void onBeanExecFailure(final int taskId, final int errCode, final String errorMsg) {
                    listener.onQueryComplete(-1);
                }
            });

            bean.execBean();
        }
    }

    /**
     * 获取银行卡个数
     * 
     * @param context
     * @param listener
     */
    public void queryCardCount(final Context context, final UserInfoQueryListener listener) {
        // Delegates entirely to fetchBindCardCount, so the guard and the -1 failure value are the
        // same.
        fetchBindCardCount(context, listener);
    }

    /**
     * 获取余额情况
     * 
     * @param context
     * @param callback
     */
    public void queryBalance(final Context context, final BaiduWallet.IHasBalanceCallback callback) {
        // A null context, logged-out user or no network gets onResult(null) at once, without a
        // request.
        if (context == null || !BaiduWallet.getInstance().isLogin() || !NetworkUtils.isNetworkAvailable(context)) {
            callback.onResult(null);
            return;
        }
        fetchBalanceInfo(context, callback);
    }

    public void openCouponManager(final Context context, final String couponId) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
            return;
        }
        // A logged-in user goes straight to the coupon page. Otherwise the page opens only after
        // login succeeds, and the returned credential is saved first.
        if (BaiduWallet.getInstance().isLogin()) {
            openCouponWebView(context, couponId);
        } else {
            BaiduWallet.getInstance().login(new ILoginBackListener() {

                @Override
                public void onSuccess(final int resultCode, final String bduss) {
                    AccountManager.getInstance(context).saveBdussOrToken(resultCode, bduss);
                    openCouponWebView(context, couponId);
                }

                @Override
                public void onFail(final int resultCode, final String msg) {
                    GlobalUtils.toast(context, ResUtils.getString(context, "wallet_base_login_fail"));
                }
            });
        }
    }

    /**
     * function: 打开银行检测插件页面
     * 
     * @param context
     */
    public void openBankDetection(final Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.bankdetection");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "WalletPlugin");
        if (!BeanConstants.isBankDetectionPlugin) {
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 2);
        }
        context.startActivity(intent);
        BaiduWalletUtils.startActivityAnim(context);
    }

    /**
     * function: 打开公交卡
     * 
     * @param context
     */
    public void openBusCard(final Context context) {
        context.startActivity(new Intent(context, BusCardWelcomeActivity.class));
        BaiduWalletUtils.startActivityAnim(context);
    }

    /**
     * Reports the number of bound cards from the user-info response, using the same guard and -1
     * failure value as queryWaitingRecvCount.
     */
    private void fetchBindCardCount(final Context context, final UserInfoQueryListener listener) {
        if (null != listener) {
            if (null == context || !NetworkUtils.isNetworkAvailable(context) || !BaiduWallet.getInstance().isLogin()) {
                listener.onQueryComplete(-1);
                return;
            }

            UserInfoBean bean = new UserInfoBean(context);
            bean.setResponseCallback(new IBeanResponseCallback() {

                @Override
                public void onBeanExecSuccess(final int taskId, final Object realData, final String rawData) {
                    DirectPayContentResponse response = (DirectPayContentResponse) realData;
                    // A present but empty card array reports 0, while a missing array reports -1,
                    // so callers can tell "no cards" apart from "unknown".
                    if (response.pay.easypay.bind_card_arr != null) {
                        int count = response.pay.easypay.bind_card_arr.length;
                        listener.onQueryComplete(count);
                    } else {
                        listener.onQueryComplete(-1);
                    }
                }

                @Override
                public void onBeanExecFailure(final int taskId, final int errCode, final String errorMsg) {
                    listener.onQueryComplete(-1);
                }
            });

            bean.execBean();
        }
    }

    /**
     * Compares the account's recv_create_time with the value cached by WalletBannerCache. It hands
     * back a map on success, and null when any part of the path is missing, the time is empty, or
     * the request fails.
     */
    private void fetchBalanceInfo(final Context context, final BaiduWallet.IHasBalanceCallback callback) {
        if (callback == null) {
            return;
        }
        // The map is created before the request and filled only inside the success callback.
        final Map<String, Object> map = new HashMap<String, Object>();
        UserInfoBean bean = new UserInfoBean(context);
        bean.setResponseCallback(new IBeanResponseCallback() {

            @Override
            public void onBeanExecSuccess(final int taskId, final Object realData, final String rawData) {
                DirectPayContentResponse response = (DirectPayContentResponse) realData;
                if (null != response && null != response.user && null != response.user.account
                        && !TextUtils.isEmpty(response.user.account.recv_create_time)) {
                    String cache = WalletBannerCache.getRecvCreateTime(context);
                    // hasNewBalance is true when the cached time differs from the server's: a
                    // cached "A" and server "B" give true, and equal values give false. The cache
                    // is only read here, never written.
                    map.put("hasNewBalance", !cache.equals(response.user.account.recv_create_time));
                    // createTime returns the server's value alongside the flag.
                    map.put("createTime", response.user.account.recv_create_time);
                    callback.onResult(map);
                } else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onBeanExecFailure(final int taskId, final int errCode, final String errorMsg) {
                callback.onResult(null);
            }
        });

        bean.execBean();
    }

    /**
     * Returns without opening anything when SafePay's encryptProxy of the cookie yields null.
     */
    private void openCouponWebView(final Context context, final String urlAction) {
        if (SafePay.getInstance().encryptProxy(PayUtils.getCookie(context)) == null) {
            return;
        }
        // The URL is the coupon host plus the fixed page path ending in "?". A non-empty urlAction
        // such as "id=5" is appended as-is after "&", giving "...sdk_quan_manager.html?&id=5".
        String urlString = DebugConfig.getInstance(context).getCouponHost()
                + "/content/mywallet/h5/sdk_page/sdk_quan_manager.html?";
        if (!TextUtils.isEmpty(urlAction)) {
            urlString = urlString + "&" + urlAction;
        }
        final Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle();
        // WebViewActivity receives the address under the "jump_url" key of the extras bundle.
        bundle.putString("jump_url", urlString);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        BaiduWalletUtils.startActivityAnim(context);

    }

    /**
     * Same gate as openCouponManager: a network check, then the launch at once when logged in, or
     * a login prompt first with a toast if login fails.
     */
    public void openBaizhuanfen(final Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
            return;
        }
        if (BaiduWallet.getInstance().isLogin()) {
            launchBaizhuanfen(context);
        } else {
            BaiduWallet.getInstance().login(new ILoginBackListener() {
                @Override
                public void onSuccess(int resultCode, String bduss) {
                    AccountManager.getInstance(context).saveBdussOrToken(resultCode, bduss);
                    launchBaizhuanfen(context);
                }

                @Override
                public void onFail(int resultCode, String msg) {
                    GlobalUtils.toast(context, ResUtils.getString(context, "wallet_base_login_fail"));
                }
            });
        }
    }
    
    /**
     * Always sets the load flag, to 0 when balance is a plugin and 2 otherwise. Unlike most
     * openers, it starts without the transition animation.
     */
    private void launchBaizhuanfen(Context context){
        Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.balance");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "BaizhuanfenActivityNew");
        intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
                BeanConstants.isBalancePlugin ? 0 : 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Same network and login gate as openBaizhuanfen, leading to launchCashBackAccumulate.
     */
    public void openCashBackAccumulate(final Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
            return;
        }
        if (BaiduWallet.getInstance().isLogin()) {
            launchCashBackAccumulate(context);
        } else {
            BaiduWallet.getInstance().login(new ILoginBackListener() {

                @Override
                public void onSuccess(final int resultCode, final String bduss) {
                    AccountManager.getInstance(context).saveBdussOrToken(resultCode, bduss);
                    launchCashBackAccumulate(context);
                }

                @Override
                public void onFail(final int resultCode, final String msg) {
                    GlobalUtils.toast(context, ResUtils.getString(context, "wallet_base_login_fail"));
                }
            });
        }
    }

    /**
     * Opens a different component of the balance package, with the same load-flag rule as
     * launchBaizhuanfen and also without the transition animation.
     */
    private void launchCashBackAccumulate(final Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.balance");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "CashBackAccumulateActivity");
        intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
                BeanConstants.isBalancePlugin ? 0 : 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void checkNewStatus(Context context, CheckNewListener listener) {
        // When the guard fails, onCheckNew("") runs synchronously on the caller's thread. The
        // request path instead delivers through CheckNewCallback on the main thread.
        if (context == null || !BaiduWallet.getInstance().isLogin() || !NetworkUtils.isNetworkAvailable(context)) {
            listener.onCheckNew("");
            return;
        }
        fetchCheckNew(context, listener);
        
    }
    
    /**
     * Creates a new bean on each call. CheckNewCallback receives this launcher and the listener
     * and turns the response into the listener call.
     */
    private void fetchCheckNew(Context context, CheckNewListener listener){
        CheckNewBean bean = new CheckNewBean(context);
        bean.setResponseCallback(new CheckNewCallback(this, listener));
        bean.execBean();
    }
    
    /**
     * Dispatches a service id to an opener. A null context or negative flag returns, and an id
     * that matches no branch does nothing. orderNo is used only by the coupon branch, as the query
     * suffix, and by the O2O parse branch, as the code to parse.
     */
    public void openByFlag(final Context context, long flag, String orderNo){
        if(context == null || flag < 0){
            return;
        }else if(flag == BaiduWallet.SERVICE_ID_PHONE_CHARGE){
            openFastPay(context);
        }else if(flag == BaiduWallet.SERVICE_ID_SUPER_TRANSFER){
            openTransfer(context);
        }else if(flag == BaiduWallet.SERVICE_ID_MY_BANK){
            openMyBankInfo(context);
        }else if(flag == BaiduWallet.SERVICE_ID_SECURITY_CENETR){
            // The security center, records, balance and cashback branches set
            // BeanConstants.mHasHomePage to true before launching.
            BeanConstants.mHasHomePage = true;
            openSecurityCenter(context);
        }else if(flag == BaiduWallet.SERVICE_ID_RECORD){
            BeanConstants.mHasHomePage = true;
            // Records, balance and cashback go through PrivacyProtectionCheck.checkPwdActivity
            // with their service id instead of calling an opener here.
            PrivacyProtectionCheck.getInstance().checkPwdActivity(context, BaiduWallet.SERVICE_ID_RECORD);
        }else if(flag == BaiduWallet.SERVICE_ID_BALANCE){
            BeanConstants.mHasHomePage = true;
            PrivacyProtectionCheck.getInstance().checkPwdActivity(context, BaiduWallet.SERVICE_ID_BALANCE);
        }else if(flag == BaiduWallet.SERVICE_ID_COUPON){
            openCouponManager(context, orderNo);
        }else if(flag == BaiduWallet.SERVICE_ID_O2OPARSE){
            BaiduWallet.getInstance().parseO2OBarcode(context, orderNo);
        }else if(flag == BaiduWallet.SERVICE_ID_WALLET_SCORE){
            openBaizhuanfen(context);
        }else if(flag == BaiduWallet.SERVICE_ID_WALLET_CASHBACK){
            BeanConstants.mHasHomePage = true;
            PrivacyProtectionCheck.getInstance().checkPwdActivity(context, BaiduWallet.SERVICE_ID_WALLET_CASHBACK);
        }else if(flag == BaiduWallet.SERVICE_ID_WALLET_SCANCODE){
            openScanCode(context);
        }else if(flag == BaiduWallet.SERVICE_ID_WALLET_NFC_CHARGE){
            openBusCard(context);
        }else if(flag == BaiduWallet.SERVICE_ID_WALLET_O2OSCANNER){
            BaiduWallet.getInstance().handleWalletRequestForParseO2OBarcode();
        }else if (flag == BaiduWallet.SERVICE_ID_WALLET_TRAFFIC) {
            openTrafficCharge(context);
        }
    }

    /**
     * Opens the traffic charge screen directly, with no network or login check. The load flag is
     * added only when traffic is not flagged as a plugin.
     */
    public void openTrafficCharge(final Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.traffic");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "TrafficChargeActivity");
        if (!BeanConstants.isTrafficPlugin) {
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 2);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        BaiduWalletUtils.startActivityAnim(context);

    }
    
}
