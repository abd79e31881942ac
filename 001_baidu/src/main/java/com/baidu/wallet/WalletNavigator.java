/*
 * Routes wallet entry points to their screens. Most open methods build an Intent for
 * WalletPluginActivity that names a plugin package and component, and add load flag 2 when the
 * matching BeanConstants switch is false. Some entry points first check the network and show a
 * toast when it is down. Some also make sure the user is logged in: they run BaiduWallet login,
 * save the returned credentials through AccountManager, and only then start the screen. openModule
 * maps numeric module ids onto these methods. The query methods report back through listener
 * callbacks rather than return values.
 */
package com.baidu.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.android.pay.SafePay;
import com.baidu.android.pay.UserInfoQueryListener;
import com.baidu.paysdk.PayUtils;
import com.baidu.paysdk.beans.UserInfoBean;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.ui.WebViewActivity;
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

import java.net.URLEncoder;

public class WalletNavigator {

	/**
	 * Guards lazy creation of the single shared instance.
	 */
	private static Object lock = new Object();
	private static WalletNavigator instance = null;

	/**
	 * The first caller creates the instance under the lock, and every later call returns that same
	 * object.
	 */
	public static WalletNavigator getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new WalletNavigator();
			}
		}
		return instance;
	}
	
	/**
	 * Starts intent at once when a session exists. Otherwise it starts login and starts intent
	 * only in onSuccess, so a failed login opens nothing and shows no message.
	 */
	private void startActivityAfterLogin(final Context context, final Intent intent) {
        // NEW_TASK is needed because context may not be an Activity, and starting an activity from
        // such a context needs that flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    if(!BaiduWallet.getInstance().isLogin()) {
	        BaiduWallet.getInstance().login(new ILoginBackListener() {
                
                @Override
                public void onSuccess(int resultCode, String msg) {
                    //AccountManager save bduss
                    String bduss = msg;
                    // The login credentials are saved with their result code before the screen
                    // starts, so that screen already has the session.
                    AccountManager.getInstance(context).saveBdussOrToken(resultCode, bduss);
                    context.startActivity(intent);
                    BaiduWalletUtils.startActivityAnim(context);
                }
                
                @Override
                public void onFail(int resultCode, String msg) {
                    // do nothing
                }
            });
        } else {
          context.startActivity(intent);
          BaiduWalletUtils.startActivityAnim(context);
        }
    }
	
	/**
	 * Opens the wallet home with no network or login check.
	 */
	public void openWalletHome(Context context) {
	    Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.home");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "WalletHomeActivity");
        // The load flag is added only when the home module is not marked as a plugin; otherwise
        // the extra is left out.
        if (!BeanConstants.isWalletHomePlugin) {
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 2);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        BaiduWalletUtils.startActivityAnim(context);
	}
	
	/**
	 * Needs a network connection and a logged-in user; without a network it shows a toast and
	 * returns before building the intent.
	 */
	public void openTransfer(Context context) {
	    if (!NetworkUtils.isNetworkAvailable(context)) {
	        GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
	        return;
	    }
	    Intent intent = new Intent();
        intent.setClass(context, WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.transfer");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "TransferHomePageActivity");
        if (!BeanConstants.isTransferPlugin) {
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 
                    BeanConstants.isTransferPlugin ? 0 : 2);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAfterLogin(context, intent);
	}
	
	/**
	 * Opens the fast-pay plugin at once, with no network or login check.
	 */
	public void openFastPay(Context context) {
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
	 * Same gating as openTransfer, but PLUGIN_FUNCTION also names the function the plugin should
	 * run.
	 */
	public void openPersonalBankInfo(Context context) {
	    if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
            return;
        }
		Intent intent = new Intent();
	    intent.setClass(context, 
                 WalletPluginActivity.class);
	    intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.personal");
	    intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "WalletPlugin");
	    if (!BeanConstants.isPersonalPlugin) {
            intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 2);
        }
	    intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_FUNCTION", "accessMyBankInfo");
	    startActivityAfterLogin(context, intent);
	}
	
	public void queryUserInfo(Context context, UserInfoQueryListener listener) {
	    
	}
	
	/**
	 * Reports the number of bound cards, or -1, through listener; see countBoundCards.
	 */
	public void queryBoundCardCount(final Context context, final UserInfoQueryListener listener) {
	    countBoundCards(context, listener);
    }
	
	public void checkHasBalance(final Context context, 
	        final BaiduWallet.IHasBalanceCallback callback) {
	    // The callback must be non-null. It gets null at once for a null context, a logged-out
	    // user or no network.
	    if((null != context) && BaiduWallet.getInstance().isLogin()
	            && NetworkUtils.isNetworkAvailable(context)) {
	        checkBalance(context, callback);
	    } else {
	        callback.onResult(null);
        }
	    
	}
	
	/**
	 * When no session exists, login runs first; success saves the credentials and then opens the
	 * coupon page, and failure shows a login-failed toast.
	 */
	public void openCouponPage(final Context context) {
	    if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
            return;
        }
	    if(BaiduWallet.getInstance().isLogin()) {
	        openCouponWebView(context);
	    } else {
	        BaiduWallet.getInstance().login(new ILoginBackListener() {
                
                @Override
                public void onSuccess(int resultCode, String msg) {
                    AccountManager.getInstance(context).saveBdussOrToken(resultCode, msg);
                    openCouponWebView(context);
                }
                
                @Override
                public void onFail(int resultCode, String msg) {
                    GlobalUtils.toast(context, 
                            ResUtils.getString(context, "wallet_base_login_fail"));
                }
            });
	    }
	    
	}
	
	/**
	 * No network or login check is made before starting.
	 */
	public void openBankDetection(Context context) {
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
	 * A null listener returns with no callback at all. Otherwise listener is always called exactly
	 * once with either a card count or -1.
	 */
	private void countBoundCards(final Context context, 
	        final UserInfoQueryListener listener) {
	    if (null == listener) {
	        return;
	    }
        if ((null == context) || !NetworkUtils.isNetworkAvailable(context) 
                || !BaiduWallet.getInstance().isLogin()) {
            // -1 means the count could not be obtained: no context, no network, or no login. It is
            // also used below for a request failure or a missing card array.
            listener.onQueryComplete(-1);
            return;
        } else {
            // do query
            UserInfoBean bean = new UserInfoBean(context);
            // The callback runs when the UserInfoBean request finishes, after this method has
            // already returned.
            bean.setResponseCallback(new IBeanResponseCallback() {
                @Override
                public void onBeanExecSuccess(int code, Object response, String msg) {
                    DirectPayContentResponse resp = (DirectPayContentResponse) response;
                    if (resp.pay.easypay.bind_card_arr != null) {
                        // The count is the length of the bound-card array: three bound cards
                        // report 3, and an empty array reports 0, not -1.
                        listener.onQueryComplete(resp.pay.easypay.bind_card_arr.length);
                    } else {
                        listener.onQueryComplete(-1);
                    }
                }
            
                @Override
                public void onBeanExecFailure(int code, int errCode, String msg) {
                    listener.onQueryComplete(-1);
                }
            });
            bean.execBean();
        }
	}
	
	private void checkBalance(Context context, 
	        BaiduWallet.IHasBalanceCallback callback) {
	}
	
    /**
     * Builds the coupon H5 URL on the wallet HTTPS host and opens it in WebViewActivity.
     */
    private void openCouponWebView(Context context) {
        // The session cookie is encrypted by SafePay and then URL-encoded, as is the value from
        // getpw, so both can travel as the atbc and key query parameters.
        String key = SafePay.getInstance().encrypt(PayUtils.getCookie(context));
        String encKey = URLEncoder.encode(key);
        String categoryUrl = DebugConfig.getInstance(context).getWalletHttpsHost()
                + "/content/mywallet/h5/sdk_page/sdk_quan_manager.html?" + "atbc=" + encKey + "&key="
                + URLEncoder.encode(SafePay.getInstance().getpw());
        Intent intent = new Intent(context, WebViewActivity.class);
        
        Bundle bundle = new Bundle();
        // The title is passed as a resource name, and jump_url gives the page to load.
        bundle.putString("webview_title", "ebpay_coupon");
        bundle.putString("jump_url", categoryUrl);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        BaiduWalletUtils.startActivityAnim(context);
    }
	
	/**
	 * Same network and login flow as openCouponPage, but success leads to the balance screen.
	 */
	public void openBalancePage(final Context context) {
	    if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
            return;
        }
	    if(BaiduWallet.getInstance().isLogin()) {
	        openBalanceActivity(context);
	    } else {
	        BaiduWallet.getInstance().login(new ILoginBackListener() {
                
                @Override
                public void onSuccess(int resultCode, String msg) {
                    AccountManager.getInstance(context).saveBdussOrToken(resultCode, msg);
                    openBalanceActivity(context);
                }
                
                @Override
                public void onFail(int resultCode, String msg) {
                    GlobalUtils.toast(context, 
                            ResUtils.getString(context, "wallet_base_login_fail"));
                }
            });
	    }
	    
	}
	
	/**
	 * Unlike the other plugin intents, the load flag extra is always set here: 0 when balance is
	 * marked as a plugin, otherwise 2.
	 */
	private void openBalanceActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, 
                WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", 
                "com.baidu.balance");  
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "BaizhuanfenActivity");
        int pluginLoadFlag = 2;
        if (BeanConstants.isBalancePlugin) {
            pluginLoadFlag = 0;
        }
        intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", pluginLoadFlag);   
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}
	
	/**
	 * A null context or a negative id is ignored. Ids 16 and 32 only set the home-page flag and
	 * open nothing, and any id not listed, such as 8, does nothing.
	 */
	public void openModule(final Context context, final long moduleID, final String hostName) {
		if (context == null || moduleID < 0) {
			return;
		}
		// Ids are compared one by one, so a combined value such as 3 (1 plus 2) matches no branch.
		if (moduleID == 1L) {
			openFastPay(context);
		} else if (moduleID == 2L) {
		    // 转账业务
		    openTransfer(context);
		} else if (moduleID == 4L) {
		    openPersonalBankInfo(context);
		} else if (moduleID == 16L) {
		    // 钱包首页
		    BeanConstants.mHasHomePage = true;
		} else if (moduleID == 32L) {
			BeanConstants.mHasHomePage = true;
		} else if (moduleID == 64L) {
		    // 优惠券
		    openCouponPage(context);
		} else if (moduleID == 128L) {
		    // 余额
		    openBalancePage(context);
		}
	}
}
