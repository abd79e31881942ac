/*
 * Shows a web page in an embedded WebView, opening the URL passed in the launching Intent, with an
 * action bar whose title and thin progress line follow the page load, and a drop-down menu to
 * share, reload or close. onCreate reads the extras, sets up the WebView settings, JavaScript
 * bridge and both clients, builds the menu, and then loads the URL. BrowseWebViewClient routes
 * each navigation by its scheme. After every finished page it compares the login cookie with the
 * wallet's native login state and pushes changes in either direction. The static EXT_STORE_NO
 * holds a value from the extras for the current launch and is cleared on destroy. Back presses
 * walk the WebView history before the activity closes.
 */
package com.baidu.paysdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.baidu.paysdk.datamodel.LightAppShareModel;
import com.baidu.paysdk.lightapp.LightAppWrapper;
import com.baidu.paysdk.lightapp.LightappContextMenuView;
import com.baidu.paysdk.lightapp.LightappJsClient;
import com.baidu.paysdk.lightapp.LightappSessionHelper;
import com.baidu.paysdk.lightapp.LightappWebView;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginValidateListener;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.BdActionBarEx;
import com.baidu.wallet.base.widget.BdMenu;
import com.baidu.wallet.base.widget.BdMenuItem;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.utils.DisplayUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.PhoneUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.webmanager.SafeWebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class LightappBrowseActivity extends BaseActivity {
    private BdActionBarEx actionBar = null;
    private LightappWebView webView = null;
    private View progressLine;

    public static final String JUMP_URL = "jump_url";
    public static final String SHOW_SHARE = "is_show_share";
    /**
     * Starts true, but menu creation is only reached when extras exist, and onCreate then
     * overwrites this from the extra with a default of false. So the share entry appears only when
     * the caller sets the extra to true.
     */
    private boolean showShare = true;
    /**
     * Placeholder title shown while a page loads; onPageFinished swaps in the page title only if
     * the bar still shows this exact string.
     */
    private String loadingTitle;

    private LightappMoreMenu moreMenu;

    /**
     * Class-wide, not per instance: each launch overwrites it, and onDestroy clears it, so a later
     * instance's value can be wiped when an earlier one is destroyed.
     */
    public static String EXT_STORE_NO;
    public static final String KEY_EXT_STORE_NO = "ext_store_no";
    /**
     * Both prefixes keep the trailing equals sign, so they match the start of a name=value query
     * pair rather than the bare name.
     */
    public static final String KEY_APP_COUPON = "app_coupon=";
    public static final String KEY_GOODS_CATEGORY = "goods_category=";

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout(getActivity(), "ebpay_layout_lightapp_webview"));

        // Starts empty, so a missing bundle falls into the empty-URL check and finishes.
        String jump_url = "";
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            jump_url = bundle.getString(JUMP_URL);
            EXT_STORE_NO = bundle.getString(KEY_EXT_STORE_NO);
            showShare = bundle.getBoolean(SHOW_SHARE, false);
        } else {
            // Clears any value left by a previous launch, since the field is static.
            EXT_STORE_NO = null;
        }

        // TextUtils.isEmpty also covers a null from getString. The return stops setup from
        // touching views after finish.
        if (TextUtils.isEmpty(jump_url)) {
            finish();
            return;
        }

        loadingTitle = ResUtils.getString(this, "ebpay_loading");

        webView = (LightappWebView) findViewById(ResUtils.id(getActivity(), "cust_webview"));
        progressLine = findViewById(ResUtils.id(getActivity(), "progress_line"));

        // Appends the SDK's own agent string, after a space, to the default one. Pages can then
        // detect the host app while still seeing the stock browser identity.
        String ua = webView.getSettings().getUserAgentString();
        LogUtil.logd("ua=" + ua);
        ua += (" " + PhoneUtils.getUA(this));
        webView.getSettings().setUserAgentString(ua);
        LogUtil.logd("ua2=" + webView.getSettings().getUserAgentString());
        webView.setWebViewClient(new BrowseWebViewClient());
        webView.setWebChromeClient(new BrowseChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // A private app directory named "database" holds the geolocation permission store used
        // when geolocation is enabled below.
        String dir = this.getApplicationContext().getDir("database",
                Context.MODE_PRIVATE).getPath();
        webView.getSettings().setGeolocationDatabasePath(dir);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Passing false clears only the in-memory cache and leaves cached files on disk.
        webView.clearCache(false);
        // WebView timers are process-wide, so this undoes any pauseTimers made by another WebView
        // in the same process.
        webView.resumeTimers();
        // removeJavascriptInterface only exists from API 11, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // 去掉搜索框相关的 JS 接口
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        // Every page this WebView loads, including ones reached by following links, sees this
        // bridge under the name BLightApp.
        webView.addJavascriptInterface(new LightappJsClient(this, webView), "BLightApp");

        // Runs once before the first load with null; syncLoginFromCookie later calls it again with
        // a token parsed from cookies.
        LightappSessionHelper.syncBduss(this, null);

        actionBar = (BdActionBarEx) findViewById(ResUtils.id(this, "lightappactionbar"));

        // Must be built before updateActionBar runs, because that method skips wiring the overflow
        // icon while moreMenu is null.
        moreMenu = new LightappMoreMenu(actionBar.getRightZoneView());
        moreMenu.setMenuItemClickListener(new BdMenuItem.OnItemClickListener() {

            @Override
            public void onClick(BdMenuItem item) {
                // These ids match the ones LightappMoreMenu adds: 32 share, 33 refresh, 34 close.
                switch (item.getItemId()) {
                    case 33:
                        webView.reload();
                        break;
                    case 34:
                        finish();
                        break;
                    case 32:
                        // Passes the current page title in both of the first two arguments, then
                        // the current URL, then null.
                        LightAppWrapper.getInstance().callShare(LightappBrowseActivity.this,
                                new LightAppShareModel(webView.getTitle(), webView.getTitle(),
                                        webView.getUrl(), null));
                        break;
                    default:
                        break;
                }
            }
        });

        updateActionBar(loadingTitle);
        webView.loadUrl(jump_url);
    }

    /**
     * Shows the loading title, makes the left zone act as back, and, once the menu exists, shows
     * and wires the overflow icon that opens it.
     */
    private void updateActionBar(String title) {
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(loadingTitle);

        actionBar.setLeftZoneOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the soft keyboard first so it does not stay on screen over the previous
                // page or screen.
                GlobalUtils.hideKeyboard(LightappBrowseActivity.this);
                onBackPressed();
            }
        });

        if (null == moreMenu) {
            return;
        }

        /* 更多设置 */
        actionBar.setRightImgZone2Visibility(View.VISIBLE);
        actionBar.setRightImgZone2Enable(true);
        actionBar.setRightImgZone2Src(ResUtils.drawable(getActivity(),
                "wallet_personal_overflow"));
        actionBar.setRightImgZone2OnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moreMenu.show();
            }
        });
    }

    /**
     * Colours the line and sets it to 5% so something is visible before the first
     * onProgressChanged callback arrives.
     */
    private void showProgressBar() {
        progressLine.setBackgroundColor(ResUtils.getColor(getActivity(), "ebpay_blue"));
        updateProgress(5);
    }

    /**
     * Hides the line by making it transparent; its width stays as it was until the next update.
     */
    private void hideProgressBar() {
        progressLine.setBackgroundColor(ResUtils.getColor(getActivity(), "ebpay_transparent"));
    }

    private void updateProgress(int progress) {
        ViewGroup.LayoutParams params = progressLine.getLayoutParams();
        // Width is that percentage of the display width, truncated. For example, 50 on a 1080 px
        // display gives 540 px, and the initial 5 gives 54 px.
        params.width = (int) (progress * DisplayUtils.getDisplayWidth(getActivity()) / 100f);
        progressLine.setLayoutParams(params);
    }

    /**
     * Decides per scheme whether a navigation stays in this WebView, goes to another app, or is
     * dropped.
     */
    private class BrowseWebViewClient extends SafeWebView.SafeWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.d("LightappBrowseActivity", "OriginalUrl : " + view.getOriginalUrl());
            LogUtil.d("LightappBrowseActivity", "shouldOverrideUrlLoading url = " + url);
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(
                        Intent.ACTION_DIAL, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            } else if (url.startsWith("mailto:")) {
                try {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    i.putExtra(Intent.EXTRA_EMAIL, new String[] {
                            url.replace("mailto:", "")
                        });
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    GlobalUtils.toast(getActivity(), "请先配置邮箱");
                }
            } else if (url.toLowerCase(Locale.CHINA).startsWith("http")
                    || url.toLowerCase(Locale.CHINA).startsWith("https")) {
                view.loadUrl(url);
                return true;
            } else if (url.toLowerCase(Locale.CHINA).startsWith("file")) {
                return true;
            } else {
                // Any other scheme is offered to the system as a browsable VIEW intent. If parsing
                // fails or no app handles it, the error is logged and the base client decides.
                try {
                    Uri weburl = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, weburl);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);
                    return true;
                } catch (Exception e2) {
                    LogUtil.d("LightappBrowseActivity", e2.getMessage());
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtil.d("LightappBrowseActivity", "onPageStarted");
            LogUtil.d("LightappBrowseActivity", "url : " + url);
            LogUtil.d("LightappBrowseActivity", "OriginalUrl : " + view.getOriginalUrl());
            LogUtil.d("onPageStarted. time = " + System.currentTimeMillis());
            // Each new load resets the progress line and the placeholder title, so onPageFinished
            // can tell whether a real title has arrived since.
            showProgressBar();
            actionBar.setTitle(loadingTitle);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.d("LightappBrowseActivity", "onPageFinished");
            LogUtil.d("LightappBrowseActivity", "url : " + url);
            LogUtil.d("LightappBrowseActivity", "OriginalUrl : " + view.getOriginalUrl());
            hideProgressBar();
            // Only replaces the placeholder, so a title already set by onReceivedTitle during the
            // load is kept.
            if (actionBar.getTitle().equals(loadingTitle)) {
                actionBar.setTitle(view.getTitle());
            }
            super.onPageFinished(view, url);
            // Login state is re-checked after every finished page, since pages may sign in or out
            // through cookies.
            syncLoginFromCookie(url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // In the QA and RD environments the certificate error is ignored and loading
            // continues; in any other environment the base client handles it.
            String env = DebugConfig.getInstance(LightappBrowseActivity.this).getEnvironment();
            // 开发环境和测试环境跳过证书检查
            if ("QA".equals(env) || "RD".equals(env)) {
                handler.proceed();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }
    }

    private class BrowseChromeClient extends SafeWebView.SafeChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs from 0 to 100 and maps directly to the share of display width.
            updateProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (null != actionBar) {
                // An empty title becomes a single space. That keeps it from equalling the
                // placeholder, so onPageFinished leaves it alone.
                actionBar.setTitle(TextUtils.isEmpty(title) ? " " : title);
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            // The dialog cannot be cancelled, so the callback runs exactly once with the user's
            // answer. The final false means the choice is not remembered for later requests.
            new AlertDialog.Builder(LightappBrowseActivity.this)
                    .setMessage(origin + " 请求获取您的位置信息")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }


    }

    /**
     * 判断cookie中是否包含登录信息. 如果NA已经登录, 但cookie中没有登录相关信息, 需登出; 如果NA没有登录, 但cookie中有登录相关信息, 需登入;
     */
    private void syncLoginFromCookie(String loadingUrl) {
        // The host must end with one of these suffixes. Each starts with a dot, so a bare
        // registered domain with no subdomain does not match and is treated like any other host.
        final String[] allowHostName = new String[] {
                ".baidu.com", ".nuomi.com", ".baifubao.com"
            };
        boolean isMatch = false;
        try {
            // A malformed URL is only logged and leaves isMatch false, so it takes the same
            // fallback path as an unlisted host.
            URL url = new URL(loadingUrl);
            String host = url.getHost();
            for (String str : allowHostName) {
                if (host.endsWith(str)) {
                    isMatch = true;
                    break;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // For an unlisted host, cookies are read for the first allowed suffix instead of for the
        // page that just loaded.
        if (!isMatch) {
            loadingUrl = ".baidu.com";
        }
        String loginCookie = CookieManager.getInstance().getCookie(loadingUrl);
        LogUtil.d("onPageFinished. hasLoginCookie = " + !TextUtils.isEmpty(loginCookie) + ", time = "
                + System.currentTimeMillis());

        if (!TextUtils.isEmpty(loginCookie)) {
            boolean isLogin = BaiduWallet.getInstance().isLogin();
            String bduss = null;
            final String key = "BDUSS=";
            // For "A=1; BDUSS=xyz; B=2", start is 5 and the search for ";" begins at 11 and finds
            // 14, giving "xyz". If the token is last with no ";", it runs to the end of the
            // string. If the key is absent, start is -1 and end is ignored.
            int start = loginCookie.indexOf(key);
            int end = loginCookie.indexOf(";", start + key.length());
            if (start == -1) {
                bduss = null;
            } else if (end == -1 || end <= start) {
                bduss = loginCookie.substring(start + key.length());
            } else {
                bduss = loginCookie.substring(start + key.length(), end);
            }
            // Three cases: natively signed in by BDUSS while the cookie holds a token; signed in
            // but with no cookie token or another login type; or not signed in.
            if (isLogin && !TextUtils.isEmpty(bduss)
                    && BaiduWallet.getInstance().getLoginType() == AccountManager.LOGIN_TYPE_BDUSS) {
                // The cookie token already matches the native token, so nothing needs syncing.
                if (bduss.equals(BaiduWallet.getInstance().getLoginToken())) {
                    return;
                }

                // Validation is asynchronous and only runs when the wrapper allows syncing to
                // native. On success the returned pass_bduss is saved and a login change is
                // broadcast; any other result leaves native state unchanged.
                if (LightAppWrapper.getInstance().shouldSyncToNative()) {
                    LightAppWrapper.getInstance().syncLoginStatus(this, bduss,
                            new ILoginValidateListener() {

                                @Override
                                public void onValidateSuccess(Map result) {
                                    if (result != null && result.containsKey("pass_bduss")
                                            && !TextUtils.isEmpty((CharSequence) result.get("pass_bduss"))) {
                                        String passBduss = (String) result.get("pass_bduss");
                                        AccountManager.getInstance(LightappBrowseActivity.this)
                                                .saveBdussOrToken(
                                                        AccountManager.LOGIN_TYPE_BDUSS,
                                                        passBduss);
                                        BaiduWallet
                                                .getInstance()
                                                .onLoginChange(LightappBrowseActivity.this,
                                                        result);
                                    }
                                }
                            });
                }
                // Runs right away with the cookie token, whether or not the asynchronous
                // validation above later succeeds.
                LightappSessionHelper.syncBduss(this, bduss);
            } else if (isLogin) {
                BaiduWallet.getInstance().onLoginChange(this, null);
            } else {
                // Not signed in and the cookie has no token: nothing changes.
                if (!TextUtils.isEmpty(bduss)) {
                    if (LightAppWrapper.getInstance().shouldSyncToNative()) {
                        LightAppWrapper
                                .getInstance()
                                .syncLoginStatus(this, bduss, new ILoginValidateListener() {

                                    @Override
                                    public void onValidateSuccess(Map result) {
                                        if (result != null && result.containsKey("pass_bduss")
                                                && !TextUtils.isEmpty((CharSequence) result.get("pass_bduss"))) {
                                            String passBduss = (String) result.get("pass_bduss");
                                            AccountManager
                                                    .getInstance(LightappBrowseActivity.this)
                                                    .saveBdussOrToken(
                                                            AccountManager.LOGIN_TYPE_BDUSS,
                                                            passBduss);
                                            BaiduWallet
                                                    .getInstance()
                                                    .onLoginChange(
                                                            LightappBrowseActivity.this,
                                                            result);
                                        }
                                    }
                                });
                    }
                    LightappSessionHelper.syncBduss(this, bduss);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPageEnd in onPause under the same page name, so the statistics record one
        // visit per resume.
        PayStatisticsUtil.onPageStart(getActivity(), "WebViewActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        PayStatisticsUtil.onPageEnd(getActivity(), "WebViewActivity");
    }

    @Override
    public void onBackPressed() {
        // When history remains, back goes one page back and also installs a close action on the
        // bar so the user can leave at once from a deep page; the listener is set again on each
        // such press.
        if (webView.canGoBack()) {
            webView.goBack();
            actionBar.setCloseOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GlobalUtils.hideKeyboard(LightappBrowseActivity.this);
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the class-wide value so the next launch does not inherit it.
        EXT_STORE_NO = null;
    }

    /**
     * Inner class: it reads the activity's showShare while constructing, so it must be created
     * after onCreate has read the extras.
     */
    class LightappMoreMenu extends BdMenu {
        public LightappMoreMenu(View viewToAttach) {
            super(viewToAttach);

            if (showShare) {
                // The ids given here are the ones the click listener in onCreate switches on.
                add(32,
                        ResUtils.string(mContext, "wallet_lightapp_share"),
                        ResUtils.drawable(mContext, "wallet_lightapp_icon_share"));
            }
            add(33,
                    ResUtils.string(mContext, "wallet_lightapp_refresh"),
                    ResUtils.drawable(mContext, "wallet_lightapp_icon_refresh"));
            add(34,
                    ResUtils.string(mContext, "wallet_lightapp_close"),
                    ResUtils.drawable(mContext, "wallet_lightapp_icon_cross"));

            // Each item click also closes the popup, so handlers need not dismiss it.
            setDismissOnClick(true);
        }

        /**
         * getMenuView and ensureMenuLoaded must stay paired: the view created here is cast back to
         * LightappContextMenuView there.
         */
        @Override
        protected View getMenuView(Context context) {
            return new LightappContextMenuView(context);
        }

        @Override
        protected void ensureMenuLoaded(View view, List items) {
            LightappContextMenuView menuView = (LightappContextMenuView) view;
            menuView.layoutMenu(items);
        }

        @Override
        protected void showMenu(PopupWindow popupWindow) {
            // Opens the popup just below the action bar zone it was attached to.
            popupWindow.showAsDropDown(mViewToAttach);
        }
    }
}
