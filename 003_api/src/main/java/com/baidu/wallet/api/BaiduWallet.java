/*
 * Provides one shared entry point that host apps call to set up login, start payments and card
 * binding, and open wallet pages. Most entry methods resolve the host's login through the
 * IWalletListener stored by initWallet, copy the login type and token into AccountManager via
 * syncLoginState, and then hand off to WalletLauncher, BaiduPay or PrivacyProtectionCheck. The
 * payment entry points set the remote-pay flag in PayDataCache and then funnel into doInnerPay,
 * which reads that flag back to choose between the remote and the normal BaiduPay call. When no
 * user is logged in, the pay, bind and transaction-record flows ask the listener to log in and
 * continue from its callback. initWallet must run first: while no listener is set, most methods
 * fail, return false or do nothing.
 */
package com.baidu.wallet.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.android.pay.BindBack;
import com.baidu.android.pay.CheckNewListener;
import com.baidu.android.pay.InitCallBack;
import com.baidu.android.pay.PayCallBack;
import com.baidu.android.pay.UserInfoQueryListener;
import com.baidu.paysdk.PrivacyProtectionCheck;
import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.datamodel.LBSDirectPayResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.sapi2.utils.enums.BindType;
import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.sapi2.utils.enums.LoginShareStrategy;
import com.baidu.sapi2.utils.enums.Switch;
import com.baidu.wallet.WalletLauncher;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.base.stastics.ABTestUtil;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.PassUtil;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.passport.LoginImpl;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton whose fields below are shared by every caller of getInstance for as long
 * as the class stays loaded.
 */
public final class BaiduWallet {

    /**
     * Created on the first getInstance call and reused afterwards; the private constructor makes
     * it the only instance.
     */
    private static BaiduWallet instance;
    /**
     * Wallet page launcher, filled from WalletLauncher.getInstance by each page-opening method, so
     * it stays null until one of them runs.
     */
    private WalletLauncher walletManager;
    /**
     * Payment backend, set by init or doInnerPay; doInnerBind calls BaiduPay.getInstance directly
     * instead of using this field.
     */
    private BaiduPay baiduPay;
    /**
     * Host login bridge set by initWallet. isLogin, login, getLoginType, getLoginToken and
     * getLoginData all answer from it; while it is unset they give false, a failure callback, 0,
     * an empty string and null.
     */
    private IWalletListener walletListener;
    /**
     * Set once by initSapi. While it is non-null, initSapi skips configuration, so a later
     * DebugConfig environment change does not reach SapiAccountManager through this instance.
     */
    private Domain domain;

    private BaiduWallet() {
    }

    /**
     * The first call builds the instance; every later call returns the same object.
     */
    public static BaiduWallet getInstance() {
        if (null == instance) {
            instance = new BaiduWallet();
        }
        return instance;
    }

    /**
     * Configures SapiAccountManager first and then installs a LoginImpl as the login listener, so
     * later login requests go through that implementation.
     */
    public void initWallet(Context context) {
        initSapi(context);
        initWallet(new LoginImpl(context), context);
    }

    /**
     * Stores the listener and registers a pass normalizer that forwards login changes to it. The
     * callback reads the walletListener field at call time, so a later initWallet call redirects
     * notifications to the new listener.
     */
    public void initWallet(IWalletListener listener, Context context) {
        walletListener = listener;
        PassUtil.registerPassNormalize(new PassUtil.IPassNormalize() {

            @Override
            public boolean onNormalize(Context context, int type, Map map) {
                LogUtil.logd("onNormalize ");
                if (null != walletListener) {
                    walletListener.onLoginChanaged(context, map);
                }
                // Returns false to PassUtil in every case, after the change has been forwarded.
                return false;
            }
        });
        // Obtains DebugConfig with this context; the returned instance is not kept here.
        DebugConfig.getInstance(context);
    }

    /**
     * Maps the DebugConfig environment to a domain. "qa" in any letter case gives DOMAIN_QA and
     * "Rd" gives DOMAIN_RD, both with debug on. Any other value, including null, leaves
     * DOMAIN_ONLINE with debug off.
     */
    private void initSapi(Context context) {
        if (domain == null) {
            domain = Domain.DOMAIN_ONLINE;
            boolean isDebugMode = false;
            String env = DebugConfig.getInstance(context).getEnvironment();
            if ("QA".equalsIgnoreCase(env)) {
                domain = Domain.DOMAIN_QA;
                isDebugMode = true;
            } else if ("RD".equalsIgnoreCase(env)) {
                domain = Domain.DOMAIN_RD;
                isDebugMode = true;
            }
            // Builds the configuration with implicit social binding, login sharing disabled, all
            // three SMS-login switches on and configurable view layout on.
            SapiConfiguration config = new SapiConfiguration.Builder(context)
                    .setProductLineInfo("YOUR_PRODUCT_LINE", "1", "YOUR_SAPI_APP_KEY")
                    .setRuntimeEnvironment(domain)
                    .setSocialBindType(BindType.IMPLICIT)
                    .initialShareStrategy(LoginShareStrategy.DISABLED)
                    .smsLoginConfig(new SapiConfiguration.SmsLoginConfig(Switch.ON, Switch.ON, Switch.ON))
                    .configurableViewLayout(Switch.ON)
                    .debug(isDebugMode)
                    .build();
            // Runs only once per instance, because domain is non-null after this branch.
            SapiAccountManager.getInstance().init(config);
        }
    }

    /**
     * Returns false without doing anything when initWallet has not set a listener. Otherwise it
     * syncs login, clears mHasHomePage, opens the home page and returns true.
     */
    public boolean startWallet(final Context context) {
        if (null == walletListener) {
            return false;
        }
        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        // The sync comes before the page opens, so the launched page reads the host's current
        // login from AccountManager.
        syncLoginState(context);
        BeanConstants.mHasHomePage = false;
        walletManager.openHome(context);
        initStatistics(context);
        return true;
    }

    /**
     * 初始化钱包SDK
     *
     * @param context  当前上下文
     * @param kargs    初始化参数
     * @param callback 初始化结果的通知
     */
    public void init(Context context, Map kargs, InitCallBack callback) {
        if (baiduPay == null) {
            baiduPay = BaiduPay.getInstance();
        }
        // init can be called repeatedly: the BaiduPay instance is fetched only once, but init is
        // forwarded on every call.
        baiduPay.init(context, kargs, callback);
        initStatistics(context);
    }

    private void initStatistics(Context context) {
        // Each call passes the caller's context to PayStatisticsUtil.initMTJForOnce; nearly every
        // entry method ends here.
        PayStatisticsUtil.initMTJForOnce(context);
    }

    /**
     * 远程支付
     *
     * @param context
     * @param strOrderInfo
     * @param callback
     * @param kargs
     */
    public void doRemotePay(Context context, String strOrderInfo, PayCallBack callback, Map kargs) {
        // When logged in, this creates the map if needed and fills userType and tokenValue only if
        // either one is missing. doInnerPay writes both keys again from the current login.
        if (BaiduWallet.getInstance().isLogin()) {
            if (null == kargs) {
                kargs = new HashMap();
            }
            if (null == kargs.get("userType") || null == kargs.get("tokenValue")) {
                LogUtil.logd("loginType=" + BaiduWallet.getInstance().getLoginType() + "#token="
                        + BaiduWallet.getInstance().getLoginToken());
                kargs.put("userType", BaiduWallet.getInstance().getLoginType() + "");
                kargs.put("tokenValue", BaiduWallet.getInstance().getLoginToken());
            }
        }
        // The flag must be set before doInnerPay, which reads it to choose BaiduPay.doRemotePay.
        PayDataCache.getInstance().setIsRemotePay(true);
        doInnerPay(context, strOrderInfo, callback, kargs);
    }

    /**
     * LBS直付的支付接口
     *
     * @param context
     * @param strOrderInfo
     * @param callback
     * @param kargs
     * @param nsOrder
     */
    public void doPreparePayForLBS(Context context, String strOrderInfo, PayCallBack callback, Map kargs,
            LBSDirectPayResponse nsOrder) {
        // Marks a non-remote pay and stores the LBS order response in PayDataCache before the
        // shared pay path runs.
        PayDataCache.getInstance().setIsRemotePay(false);
        PayDataCache.getInstance().setLBSDirectPayResponse(nsOrder);
        doInnerPay(context, strOrderInfo, callback, kargs);
    }

    /**
     * 发起支付
     *
     * @param context      当前上下文
     * @param strOrderInfo 订单信息
     * @param callback     支付结果的通知
     */
    public void doPay(Context context, String strOrderInfo, PayCallBack callback) {
        // Prefills the login type and token from the listener; with no listener these are "0" and
        // "".
        Map kargs = new HashMap();
        kargs.put("userType", String.valueOf(getLoginType()));
        kargs.put("tokenValue", getLoginToken());
        doPay(context, strOrderInfo, callback, kargs);
    }

    /**
     * 发起支付
     *
     * @param context      当前上下文
     * @param strOrderInfo 订单信息
     * @param callback     支付结果的通知
     * @param kargs        额外参数
     */
    public void doPay(Context context, String strOrderInfo, PayCallBack callback, Map kargs) {
        // Clears the remote flag, which may still be true from an earlier doRemotePay, before
        // routing through doInnerPay.
        PayDataCache.getInstance().setIsRemotePay(false);
        doInnerPay(context, strOrderInfo, callback, kargs);
    }

    /**
     * A null context or a null kargs reports result code -10 straight to the callback without
     * starting a bind.
     */
    public void doBind(Context context, BindBack callback, Map kargs) {
        if (null == context || null == kargs) {
            callback.onBindResult(-10, null);
            return;
        }
        doInnerBind(context, callback, kargs);
    }

    /**
     * 发起快捷绑卡
     *
     * @param context  当前上下文
     * @param callback 快捷绑卡结果的通知，可以为null
     * @param kargs    额外参数
     */
    public void doInnerBind(final Context context, final BindBack callback, final Map kargs) {
        // Fetches A/B test data for this context before the bind begins.
        ABTestUtil.getInstance().getABTest(context);
        // When logged in, the current type and token go into kargs and the bind starts at once.
        // Otherwise the listener is asked to log in; onSuccess binds with the type and token it
        // receives, and onFail reports -5.
        if (BaiduWallet.getInstance().isLogin()) {
            kargs.put("userType", BaiduWallet.getInstance().getLoginType() + "");
            kargs.put("tokenValue", BaiduWallet.getInstance().getLoginToken());
            BaiduPay.getInstance().doBindCardExt(context, callback, kargs);
        } else {
            BaiduWallet.getInstance().login(new ILoginBackListener() {

                @Override
                public void onSuccess(int type, String token) {
                    kargs.put("userType", "" + type);
                    kargs.put("tokenValue", token);
                    BaiduPay.getInstance().doBindCardExt(context, callback, kargs);
                }

                @Override
                public void onFail(int type, String token) {
                    if (null != callback) {
                        callback.onBindResult(-5, null);
                    }
                }
            });
        }
        // Runs immediately, not after a pending login completes.
        initStatistics(context);
    }

    /**
     * Shared pay path. When logged in, it adds the login type and token to the args and calls
     * BaiduPay now. When not logged in, it starts a login and pays from the success callback. In
     * both branches the PayDataCache remote flag chooses doRemotePay or doPay; in the login branch
     * the flag is read when the callback runs, not when doInnerPay was called.
     */
    public void doInnerPay(final Context context, final String strOrderInfo, final PayCallBack callback, final Map kargs) {
        if (BaiduWallet.getInstance().isLogin()) {
            if (null == baiduPay) {
                baiduPay = BaiduPay.getInstance();
            }
            // When logged in, kargs is written to directly; a null kargs is replaced by a new map.
            // These puts overwrite any userType or tokenValue the caller supplied.
            Map payArgs = (null == kargs) ? new HashMap() : kargs;
            payArgs.put("userType", BaiduWallet.getInstance().getLoginType() + "");
            payArgs.put("tokenValue", BaiduWallet.getInstance().getLoginToken());
            if (PayDataCache.getInstance().isRemotePay()) {
                baiduPay.doRemotePay(context, strOrderInfo, callback, payArgs);
            } else {
                baiduPay.doPay(context, strOrderInfo, callback, payArgs);
            }
        } else {
            BaiduWallet.getInstance().login(new ILoginBackListener() {

                @Override
                public void onSuccess(int type, String token) {
                    // A non-null kargs keeps the caller's extra entries. A null kargs starts
                    // from a fresh map holding only userType and tokenValue.
                    Map mNewMap = kargs;
                    if (kargs == null) {
                        mNewMap = new HashMap();
                    }
                    // The type and token from the login callback replace any earlier values in the
                    // map.
                    mNewMap.put("userType", type + "");
                    mNewMap.put("tokenValue", token);
                    if (null == baiduPay) {
                        baiduPay = BaiduPay.getInstance();
                    }
                    if (PayDataCache.getInstance().isRemotePay()) {
                        baiduPay.doRemotePay(context, strOrderInfo, callback, mNewMap);
                    } else {
                        baiduPay.doPay(context, strOrderInfo, callback, mNewMap);
                    }
                }

                @Override
                public void onFail(int type, String token) {
                    if (null != callback) {
                        // Code 2 with an empty message reaches pay callers when login fails. This
                        // includes having no listener, because login then calls onFail(-1, "").
                        callback.onPayResult(2, "");
                    }
                }
            });
        }
        // Runs immediately, before any login callback arrives.
        initStatistics(context);
    }

    /**
     * 发起手机充值钱包服务
     *
     * @param context 当前上下文
     */
    public void doWalletPhoneCharge(Context context) {
        // Same sequence as the other page openers: launcher on demand, login sync, open the page,
        // then statistics.
        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        syncLoginState(context);
        walletManager.openFastPay(context);
        initStatistics(context);
    }

    /**
     * 发起超级转账钱包服务
     *
     * @param context 当前上下文
     */
    public void doWalletSuperTransfer(Context context) {
        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        syncLoginState(context);
        walletManager.openTransfer(context);
        initStatistics(context);
    }

    /**
     * 扫码支付
     *
     * @param context 当前上下文
     */
    public void doWalletScanCode(Context context) {
        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        syncLoginState(context);
        walletManager.openScanCode(context);
        initStatistics(context);
    }

    /**
     * 查询我的银行卡
     *
     * @param context 当前上下文
     */
    public void checkMyBankInfo(Context context) {
        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        syncLoginState(context);
        walletManager.openMyBankInfo(context);
        initStatistics(context);
    }

    /**
     * 钱包余额
     *
     * @param context 当前上下文
     */
    public void accessWalletBalance(final Context context) {
        // A null context returns silently. Instead of the launcher, the page is reached through
        // PrivacyProtectionCheck.checkPwdActivity with SERVICE_ID_BALANCE (32), the same gate used
        // for cash back and records.
        if (null == context) {
            return;
        }
        syncLoginState(context);
        BeanConstants.mHasHomePage = false;
        PrivacyProtectionCheck.getInstance().checkPwdActivity(context, SERVICE_ID_BALANCE);
        initStatistics(context);
    }

    public void getWaitingRecvCount(final Context context, final UserInfoQueryListener listener) {
        if (null == context) {
            return;
        }
        syncLoginState(context);
        // Uses WalletLauncher.getInstance directly and leaves the walletManager field untouched.
        WalletLauncher.getInstance().queryWaitingRecvCount(context, listener);
        initStatistics(context);
    }

    /**
     * 打开安全中心
     *
     * @param context 当前上下文
     */
    public void checkSecurityCenter(Context context) {
        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        syncLoginState(context);
        // mHasHomePage is cleared before the security center opens, as in startWallet and the
        // balance, cash-back and record entries.
        BeanConstants.mHasHomePage = false;
        walletManager.openSecurityCenter(context);
        initStatistics(context);
    }

    /**
     * 打开交易记录
     *
     * @param context 当前上下文
     */
    public void checkTransRecords(Context context) {
        // Defaults to the checked path, which goes through PrivacyProtectionCheck with
        // SERVICE_ID_RECORD.
        checkTransRecords(context, true);
    }

    /**
     * 打开返现记录
     *
     * @param context 当前上下文
     */
    public void checkCashBack(final Context context) {
        if (null == context) {
            return;
        }
        syncLoginState(context);
        BeanConstants.mHasHomePage = false;
        // Gated with SERVICE_ID_WALLET_CASHBACK (8192), a flag outside the getWalletServiceList
        // mask.
        PrivacyProtectionCheck.getInstance().checkPwdActivity(context, BaiduWallet.SERVICE_ID_WALLET_CASHBACK);
        initStatistics(context);
    }

    /**
     * 直接打开交易记录
     *
     * @param context       当前上下文
     * @param transRecordCheck 是否校验安全设置
     */
    public void checkTransRecords(final Context context, final boolean transRecordCheck) {
        // Asks walletListener directly rather than isLogin, with the same outcome. With no
        // listener, a please-login toast is shown. With a logged-out listener, a login starts and
        // onSuccess opens the page; onFail does nothing.
        if (null == walletListener || !walletListener.isLogin()) {
            if (null != walletListener) {
                walletListener.login(new ILoginBackListener() {

                    @Override
                    public void onSuccess(int type, String token) {
                        if (null == walletManager) {
                            walletManager = WalletLauncher.getInstance();
                        }
                        syncLoginState(context);
                        BeanConstants.mHasHomePage = false;
                        // true sets the global mTransRecordChcek flag and goes through the
                        // password gate with SERVICE_ID_RECORD (16). false clears the flag and
                        // opens the records page directly.
                        if (transRecordCheck) {
                            BeanConstants.mTransRecordChcek = true;
                            PrivacyProtectionCheck.getInstance().checkPwdActivity(context, SERVICE_ID_RECORD);
                        } else {
                            BeanConstants.mTransRecordChcek = false;
                            walletManager.openTransRecords(context);
                        }
                    }

                    @Override
                    public void onFail(int type, String token) {
                    }
                });
            } else {
                GlobalUtils.toast(context, ResUtils.getString(context, "wallet_base_please_login"));
            }
        } else {
            if (null == walletManager) {
                walletManager = WalletLauncher.getInstance();
            }
            syncLoginState(context);
            BeanConstants.mHasHomePage = false;
            // Same choice as in the login callback, taken at once because the user is already
            // logged in.
            if (transRecordCheck) {
                BeanConstants.mTransRecordChcek = true;
                PrivacyProtectionCheck.getInstance().checkPwdActivity(context, SERVICE_ID_RECORD);
            } else {
                BeanConstants.mTransRecordChcek = false;
                walletManager.openTransRecords(context);
            }
        }
        // Runs once per call, before any pending login finishes.
        initStatistics(context);
    }

    /**
     * 查询是否绑卡
     *
     * @param context 当前上下文
     */
    public void getBindCardAmount(Context context, UserInfoQueryListener listener) {
        // The card count is delivered to the listener by the launcher. Unlike most sibling
        // methods, this one makes no initStatistics call.
        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        syncLoginState(context);
        walletManager.queryCardCount(context, listener);
    }

    /**
     * 判断微钱包中是否有钱,对外是回调
     *
     * @param context 当前上下文
     */
    public void hasNewBalance(Context context, IHasBalanceCallback callback) {
        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        syncLoginState(context);
        // The balance result reaches the caller through IHasBalanceCallback.onResult.
        walletManager.queryBalance(context, callback);
        initStatistics(context);
    }

    /**
     * 查看卡券
     *
     * @param context 当前上下文
     */
    public void accessWalletCoupon(Context context) {
        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        syncLoginState(context);
        walletManager.openCouponManager(context, "");
        initStatistics(context);
    }

    /**
     * 检测卡列表
     *
     * @param context 当前上下文
     */
    public void doBankcardDetection(Context context) {
        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        syncLoginState(context);
        walletManager.openBankDetection(context);
        initStatistics(context);
    }

    /**
     * 交通卡充值
     *
     * @param context 当前上下文
     */
    public void doBusCardChargeNFC(Context context) {
        // GINGERBREAD is API level 9, so devices at API 9 or lower get a tip toast and nothing
        // opens; API 10 and up continue.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            GlobalUtils.toast(context, ResUtils.getString(context, "wallet_base_low_sdkversion_tip"));
            return;
        }
        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        syncLoginState(context);
        walletManager.openBusCard(context);
        initStatistics(context);
    }

    /**
     * 检测更新
     *
     * @param context 当前上下文
     * @param remind  升级提醒回调对象
     */
    public void doCheckNew(Context context, final CheckNewListener remind) {
        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        syncLoginState(context);
        walletManager.checkNewStatus(context, remind);
        initStatistics(context);
    }

    /**
     * 获取钱包支持的服务列表
     *
     * @return long
     */
    public long getWalletServiceList(Context context) {
        // Fixed bitmask that ignores context. 4095 is 2^12 - 1, the OR of the twelve flags from
        // SERVICE_ID_PHONE_CHARGE (1) through SERVICE_ID_WALLET_O2OSCANNER (2048).
        // SERVICE_ID_WALLET_TRAFFIC (4096) and SERVICE_ID_WALLET_CASHBACK (8192) fall outside it.
        return 4095L;
    }

    /**
     * 跳入钱包相关的页面
     *
     * @param context 当前上下文
     * @param service 钱包服务Id
     * @param param   其他参数
     */
    public void gotoWalletService(Context context, String service, String param) {
        // A null or empty service does nothing. The string is parsed as a decimal long, so "16"
        // opens SERVICE_ID_RECORD. "abc" throws NumberFormatException, which is printed and
        // dropped, as is any exception thrown from accessWalletService.
        if (!TextUtils.isEmpty(service)) {
            try {
                long serviceId = Long.parseLong(service);
                accessWalletService(context, serviceId, param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 跳入钱包相关的页面
     *
     * @param context 当前上下文
     * @param service 钱包服务Id
     * @param param   其他参数
     */

    public void accessWalletService(Context context, long service, String param) {
        // A null context or a negative id returns quietly. Zero, and ids with several bits set,
        // are passed unchanged to openByFlag. This path makes no statistics call.
        if (null == context || (service < 0)) {
            return;
        }

        if (null == walletManager) {
            walletManager = WalletLauncher.getInstance();
        }
        syncLoginState(context);
        walletManager.openByFlag(context, service, param);
    }

    /**
     * 判断登陆状态
     *
     * @return boolean
     */
    public boolean isLogin() {
        // Reports the listener's view of login; false while initWallet has not run.
        if (null != walletListener) {
            return walletListener.isLogin();
        } else {
            return false;
        }
    }

    /**
     * 发起登录
     *
     * @param listener 登录成功或失败的回调
     */
    public void login(ILoginBackListener listener) {
        // With no listener, the caller's onFail gets -1 and an empty token synchronously. The pay
        // path turns this into result 2 and the bind path into -5.
        if (null != walletListener) {
            walletListener.login(listener);
        } else {
            listener.onFail(-1, "");
        }
    }

    /**
     * 获取登录类型
     *
     * @return 登录类型
     */
    public int getLoginType() {
        // Prefers a numeric "loginType" string from getLoginData, so "3" returns 3. "x3" fails to
        // parse and, like a missing or empty value, falls back to the listener's own getLoginType.
        // No listener gives 0.
        if (null != walletListener) {
            Map loginData = getInstance().getLoginData();
            if (loginData != null) {
                String loginType = (String) loginData.get("loginType");
                if (!TextUtils.isEmpty(loginType)) {
                    try {
                        return Integer.parseInt(loginType);
                    } catch (Exception e) {
                    }
                }
            }
            return walletListener.getLoginType();
        } else {
            return 0;
        }
    }

    public boolean isInnerPassLogin() {
        // True only for the "simplify" channel with a LoginImpl listener, such as the one
        // installed by initWallet(Context); other channels or other listener types give false.
        if ("simplify".equals(BeanConstants.CHANNEL_ID)) {
            if (null != walletListener && walletListener instanceof LoginImpl) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取登录Token
     *
     * @return 登录Token
     */
    public String getLoginToken() {
        if (null != walletListener) {
            // 使用passwallet 传递的bduss。
            Map loginData = getInstance().getLoginData();
            if (loginData != null) {
                String bduss = (String) loginData.get("pass_bduss");
                if (!TextUtils.isEmpty(bduss)) {
                    return bduss;
                }
            }
            // A missing or empty pass_bduss falls back to the listener's own token.
            return walletListener.getLoginToken();
        } else {
            return "";
        }
    }

    /**
     * 获取登录用户的pass_uid
     *
     * @return pass_uid
     */
    public String getPassUid() {
        // Null when there is no login data or the data has no pass_uid entry.
        Map loginData = getInstance().getLoginData();
        String uid = null;
        if (loginData != null) {
            uid = (String) loginData.get("pass_uid");
        }
        return uid;
    }

    /**
     * 获取登录用户的用户名
     *
     * @return 用户名
     */
    public String getPassUserName() {
        // Same lookup as getPassUid, using the pass_user_name entry.
        Map loginData = getInstance().getLoginData();
        String userName = null;
        if (loginData != null) {
            userName = (String) loginData.get("pass_user_name");
        }
        return userName;
    }

    /**
     * 通过反射获取登录用户信息DATA
     *
     * @return Map
     */
    @SuppressWarnings("rawtypes")
    public Map getLoginData() {
        // Finds a no-argument getLoginData on the listener's runtime class by reflection.
        // getDeclaredMethod sees only methods declared on that exact class, so a listener that
        // inherits getLoginData yields null. Any invocation exception, a null result or a non-Map
        // result also gives null.
        if (null != walletListener) {
            Class cls = walletListener.getClass();
            Object ret = null;
            Method m = null;
            try {
                m = cls.getDeclaredMethod("getLoginData");
            } catch (NoSuchMethodException e1) {
                return null;
            }
            if (null != m) {
                try {
                    ret = m.invoke(walletListener);
                } catch (IllegalArgumentException e) {

                } catch (IllegalAccessException e) {

                } catch (InvocationTargetException e) {

                }
                if (null != ret) {
                    if (ret instanceof Map) {
                        return (Map) ret;
                    }
                }
            }
        }
        return null;
    }

    /**
     * callback from outside triggered when pass status changed
     *
     * @param context 当前上下文
     * @param request 登录信息
     */
    public void onLoginChange(Context context, Map request) {
        // Same forwarding as the pass normalizer registered in initWallet, for hosts that report
        // login changes themselves.
        if (null != walletListener) {
            walletListener.onLoginChanaged(context, request);
        }
    }

    /**
     * 交由外部加载页面
     *
     * @param context 当前上下文
     * @param info    要加载页面的地址/schemal数据
     */
    public void startPage(Context context, String info) {
        // Page loading is delegated to the host; without a listener the user sees a load-failure
        // toast instead.
        if (null != walletListener) {
            walletListener.startPage(info);
        } else {
            GlobalUtils.toast(context, ResUtils.getString(context, "bd_wallet_load_fail"));
        }
    }

    /**
     * 开启钱包获取的银行卡检测功能
     *
     * @param context
     */
    public void startBankDetection(Context context) {
        // Unlike doBankcardDetection, this skips login sync and statistics and does not use the
        // walletManager field.
        WalletLauncher.getInstance().openBankDetection(context);
    }

    /**
     * callback from outside triggered when pass error
     *
     * @param errorCode 错误码
     */
    public void handlerWalletError(int errorCode) {
        if (null != walletListener) {
            walletListener.handlerWalletError(errorCode);
        }
    }

    public boolean handleWalletRequestForParseO2OBarcode() {
        // Returns true only when the listener also implements IWalletHomeListener and has been
        // handed the request; false tells the caller nothing was dispatched.
        if (null != walletListener && walletListener instanceof IWalletHomeListener) {
            IWalletHomeListener listener = (IWalletHomeListener) walletListener;
            listener.handleWalletRequestForParseO2OBarcode();
            return true;
        }
        return false;
    }

    public boolean handleWalletRequestForFeedBack() {
        // Same dispatch rule as the barcode request, for the feedback request.
        if (null != walletListener && walletListener instanceof IWalletHomeListener) {
            IWalletHomeListener listener = (IWalletHomeListener) walletListener;
            listener.handleWalletRequestForFeedBack();
            return true;
        }
        return false;
    }

    private void syncLoginState(Context context) {
        // When logged in, saves the login type and token, both resolved with the login-data
        // overrides above. Otherwise it calls AccountManager.logout, so AccountManager follows
        // whichever way the host's login last changed.
        if (isLogin()) {
            AccountManager.getInstance(context).saveBdussOrToken(getLoginType(), getLoginToken());
        } else {
            AccountManager.getInstance(context).logout();
        }
    }

    /**
     * 解析O2OScanner识别出的二维码数据
     *
     * @param barCode
     */
    public void parseO2OBarcode(Context context, String barCode) {
        // The barcode is URL-encoded as UTF-8 before being appended as the page query value, so "a
        // b&c" becomes "a+b%26c". If the encoding were unsupported, the raw text would be used. A
        // null or empty barcode shows an error toast instead.
        if (!TextUtils.isEmpty(barCode)) {
            try {
                barCode = URLEncoder.encode(barCode, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Login is synced before the page is handed to the host through startPage.
            syncLoginState(context);
            startPage(context, "http://m.baidu.com/lightapp/3345414?page=" + barCode);
        } else {
            GlobalUtils.toast(context, ResUtils.getString(context, "bd_wallet_o2o_error"));
        }
        initStatistics(context);
    }

    /**
     * 设置调试模式
     *
     * @param context
     * @param isOn
     */
    public void setDebugOn(Context context, boolean isOn) {
        // Switches DebugConfig between QA and online. initSapi reads the environment only while
        // domain is unset, so in this instance the domain keeps its earlier value.
        if (isOn) {
            DebugConfig.getInstance(context).changeQA();
        } else {
            DebugConfig.getInstance(context).changeOnline();
        }
    }

    /**
     * Callback that hasNewBalance hands to WalletLauncher.queryBalance; its map carries the query
     * result.
     */
    public interface IHasBalanceCallback {
        void onResult(Map resultArr);
    }

    /**
     * 本地服务模块Id
     */
    public static final long SERVICE_ID_PHONE_CHARGE = 1;
    /**
     * 本地服务模块Id
     */
    public static final long SERVICE_ID_SUPER_TRANSFER = 2;
    /**
     * 本地服务模块Id
     */
    public static final long SERVICE_ID_MY_BANK = 4;
    /**
     * 本地服务模块Id
     */
    public static final long SERVICE_ID_SECURITY_CENETR = 8;
    /**
     * 本地服务模块Id
     */
    public static final long SERVICE_ID_RECORD = 16;
    /**
     * 本地服务模块Id
     */
    public static final long SERVICE_ID_BALANCE = 32;
    /**
     * 本地服务模块Id
     */
    public static final long SERVICE_ID_COUPON = 64;
    /**
     * 本地服务模块Id
     */
    public static final long SERVICE_ID_O2OPARSE = 128;

    /**
     * 积分
     */
    public static final long SERVICE_ID_WALLET_SCORE = 256;

    /**
     * 扫码支付扫码界面
     */
    public static final long SERVICE_ID_WALLET_SCANCODE = 512;

    /**
     * 交通卡充值
     */
    public static final long SERVICE_ID_WALLET_NFC_CHARGE = 1024;

    /**
     * O2OScanner二维码扫描界面
     */
    public static final long SERVICE_ID_WALLET_O2OSCANNER = 2048;
    /**
     * 交通卡
     */
    public static final long SERVICE_ID_WALLET_TRAFFIC = 4096;
    /**
     * 钱包返现
     */
    public static final long SERVICE_ID_WALLET_CASHBACK = 8192;

    /**
     * 跳入O2OScanner的请求码
     */
    public static final int WALLET_REQUEST_CODE_O2OSCANNER = 1;

    /**
     * 跳转到反馈页面的请求码
     */
    public static final int WALLET_REQUEST_CODE_FEEDBACK = 2;
}
