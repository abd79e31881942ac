/*
 * Exercises the public BaiduWallet entry points the way a host app calls them, under Robolectric
 * with the StandIn server. Each test begins with the singleton reset through its static instance
 * field, then calls initWallet or not, and checks session state, started intents and toasts. The
 * login tests read the login page's URL from the web view, post the server's form over HTTP, and
 * replay the redirect into the web view client so that the login can finish. Result records what a
 * login listener was told, and passLogin and submit share that form post.
 */
package com.baidu.wallet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.baidu.paysdk.login.Login;
import com.baidu.paysdk.login.LoginActivity;
import com.baidu.paysdk.ui.SecurityCenterActivity;
import com.baidu.paysdk.ui.WebViewActivity;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.transfer.Screens;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginActivity;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.passport.LoginImpl;
import com.baidu.wallet.passport.PassLoginActivity;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The start, driven as a host app calls BaiduWallet: initWallet and startWallet, the logins
 * (account SDK stand-in, 001's web login), login changes, pages, services and barcodes.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduWalletTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Intent extra that names the plugin package a service entry starts.
     */
    private static final String PACKAGE = "com.baidu.paysdk.core.plugins.PACKAGE_NAME";

    private Application app;
    private BaiduWallet wallet;

    /** What a login reported. */
    static class Result implements ILoginBackListener {
        /**
         * done is set by both callbacks, so a test can tell an uncalled listener from a failed
         * login. onFail stores its message in token.
         */
        boolean done;
        boolean success;
        int type;
        String token;

        public void onSuccess(int type, String token) {
            done = true;
            success = true;
            this.type = type;
            this.token = token;
        }

        public void onFail(int type, String msg) {
            done = true;
            this.type = type;
            this.token = msg;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a new singleton, so a listener installed by an earlier test does not
        // answer this one.
        newWallet();
    }

    /** A fresh BaiduWallet, as after a start of the app: it is a process-wide singleton. */
    private void newWallet() {
        try {
            // Clears the private static field so that getInstance builds a new object; a renamed
            // field fails here.
            Field f = BaiduWallet.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        wallet = BaiduWallet.getInstance();
    }

    @Test
    public void startWalletOpensTheHomeThroughTheProxy() {
        Result r = new Result();
        // Before initWallet there is no listener: login fails at once with type -1, and
        // startWallet returns false.
        wallet.login(r);
        assertTrue(r.done && !r.success && r.type == -1);
        assertFalse(wallet.startWallet(app));

        wallet.initWallet(app);
        assertTrue(wallet.startWallet(app));
        // startWallet goes through WalletPluginActivity and names the home screen in an extra.
        // Screens.open follows it to the proxy that hosts that screen.
        Intent started = Screens.nextStarted();
        assertEquals(WalletPluginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("WalletHomeActivityVip", started.getStringExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME"));
        Screens.Opened home = Screens.open(started);
        assertEquals("com.baidu.home.WalletHomeActivityVip", home.hosted().getClass().getName());
    }

    @Test
    public void loginThroughPassLoginStoresTheSession() throws Exception {
        wallet.initWallet(app);
        assertFalse(wallet.isLogin());
        Result r = new Result();
        Screens.Opened page = passLogin(r);
        assertTrue(page.activity instanceof PassLoginActivity);
        String loaded = shadowOf((WebView) page.activity.findViewById(ResUtils.id(app, "sapi_webview"))).getLastLoadedUrl();
        // The account SDK page loads the server's login URL. passLogin has already finished the
        // login, so the checks below read the stored session.
        assertTrue(loaded, loaded.startsWith(standIn.url() + "/sapi/login"));

        // The token given to the listener is the BDUSS the server issued to user 10001, with login
        // type 0.
        String bduss = standIn.server.wallet.users.get("10001").bduss;
        assertTrue(r.success);
        assertEquals(0, r.type);
        assertEquals(bduss, r.token);
        assertTrue(page.activity.isFinishing());
        assertTrue(wallet.isLogin());
        assertEquals(bduss, wallet.getLoginToken());
        assertEquals(0, wallet.getLoginType());
        assertEquals("10001", wallet.getPassUid());
        assertEquals("wallet_user", wallet.getPassUserName());
    }

    @Test
    public void leavingTheLoginPageReportsFailure() {
        wallet.initWallet(app);
        Result r = new Result();
        wallet.login(r);
        Screens.Opened page = Screens.openNext();
        WebView web = (WebView) page.activity.findViewById(ResUtils.id(app, "sapi_webview"));
        // Back on the web view leaves the page. The listener is told of a failure with type -1,
        // and no session is stored.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(r.done);
        assertFalse(r.success);
        assertEquals(-1, r.type);
        assertTrue(page.activity.isFinishing());
        assertFalse(wallet.isLogin());
    }

    @Test
    public void initWalletConfiguresTheAccountSdkOnceAndInstallsTheListener() {
        // setDebugOn before the first initWallet selects the QA domain with debug on.
        wallet.setDebugOn(app, true);
        wallet.initWallet(app);
        SapiConfiguration config = SapiAccountManager.getInstance().getSapiConfiguration();
        assertEquals(Domain.DOMAIN_QA, config.environment);
        assertTrue(config.debug);
        // Read once: a later switch does not reconfigure the account SDK ...
        wallet.setDebugOn(app, false);
        wallet.initWallet(app);
        assertSame(config, SapiAccountManager.getInstance().getSapiConfiguration());
        // ... but is stored, so the next start of the app runs online.
        newWallet();
        wallet.initWallet(app);
        assertEquals(Domain.DOMAIN_ONLINE, SapiAccountManager.getInstance().getSapiConfiguration().environment);
        assertFalse(SapiAccountManager.getInstance().getSapiConfiguration().debug);
        // LoginImpl logs in through the account SDK's page.
        wallet.login(new Result());
        assertEquals(PassLoginActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        // The host's own listener takes the login over.
        FeatureHost host = FeatureHost.install(standIn.server);
        Result r = new Result();
        // With the host's listener installed, login answers at once with the host's session and
        // starts no page.
        wallet.login(r);
        assertTrue(r.success);
        assertEquals(host.bduss, wallet.getLoginToken());
        assertNull(Screens.nextStarted());
    }

    @Test
    public void loginOf001ReadsTheBdussCookieAndStoresItEncrypted() throws Exception {
        // The Login listener variant logs in through its own LoginActivity page and the
        // cust_webview web view.
        wallet.initWallet(new Login(app), app);
        assertFalse(wallet.isLogin());
        Result r = new Result();
        wallet.login(r);
        Screens.Opened page = Screens.openNext();
        assertTrue(page.activity instanceof LoginActivity);
        WebView web = (WebView) page.activity.findViewById(ResUtils.id(app, "cust_webview"));
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(standIn.url() + "/login?"));

        // The form's u parameter is the return address. The answer redirects there and sets the
        // BDUSS cookie.
        HttpURLConnection answer = submit(Uri.parse(loaded).getQueryParameter("u"), "wallet_user", "secret");
        String location = answer.getHeaderField("Location");
        // The browser keeps the cookie; the real passport sets it for .baidu.com, the return address's domain.
        CookieManager.getInstance().setCookie(location, answer.getHeaderField("Set-Cookie"));
        // Replaying the redirect as a page start lets the client read the cookie for that address
        // and finish the login.
        shadowOf(web).getWebViewClient().onPageStarted(web, location, null);

        String bduss = standIn.server.wallet.users.get("10001").bduss;
        assertTrue(r.success);
        assertEquals(bduss, r.token);
        assertTrue(page.activity.isFinishing());
        // The cookie is kept in the cookie preferences, but not in plain form: the stored text
        // must not contain the BDUSS.
        String stored = app.getSharedPreferences("cookie", Context.MODE_PRIVATE).getString("bduss_cookie", "");
        assertTrue(stored.length() > 0 && !stored.contains(bduss));
        // A restarted host answers from the stored cookie.
        wallet.initWallet(new Login(app), app);
        assertTrue(wallet.isLogin());
        assertEquals(bduss, wallet.getLoginToken());
    }

    @Test
    public void loginChangesAndAnExpiredSessionLogOut() {
        wallet.initWallet(app);
        wallet.onLoginChange(app, passData("B1", "7", "seven"));
        assertTrue(wallet.isLogin());
        assertEquals("B1", wallet.getLoginToken());
        // Also saving the BDUSS in AccountManager lets the logout caused by the error be seen in
        // both places.
        AccountManager.getInstance(app).saveBduss("B1");

        // Error 5003 logs the wallet out and also clears AccountManager's session.
        wallet.handlerWalletError(5003);
        assertFalse(wallet.isLogin());
        assertFalse(AccountManager.getInstance(app).isLogin());

        // The web session ended (LightappBrowseActivity reports null).
        wallet.onLoginChange(app, passData("B2", "8", "eight"));
        // A null map ends the session, clearing both the login and the uid.
        wallet.onLoginChange(app, null);
        assertFalse(wallet.isLogin());
        assertNull(wallet.getPassUid());
    }

    @Test
    public void pagesOpenThroughTheListenerOrFailWithAToast() {
        String url = "http://m.baidu.com/page";
        // Without initWallet there is no listener, so startPage fails with the load-fail toast and
        // inner login is false.
        wallet.startPage(app, url);
        assertEquals(ResUtils.getString(app, "bd_wallet_load_fail"), ShadowToast.getTextOfLatestToast());
        assertFalse(wallet.isInnerPassLogin());

        wallet.initWallet(app);
        assertTrue(wallet.isInnerPassLogin());
        wallet.startPage(app, url);
        // After initWallet, the page opens in WebViewActivity with the url passed as jump_url.
        Intent page = Screens.nextStarted();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra("jump_url"));
    }

    @Test
    public void serviceIdsOpenTheirScreens() {
        assertEquals(4095L, wallet.getWalletServiceList(app));
        FeatureHost.install(standIn.server).login();
        // A plain Robolectric activity serves as the host screen that the services are started
        // from.
        Activity hostScreen = Robolectric.buildActivity(Activity.class).setup().get();

        // Service 1 starts the fastpay plugin, and 4 starts the personal plugin with the
        // accessMyBankInfo function. An id that is not a service, such as abc, starts nothing.
        wallet.gotoWalletService(hostScreen, "1", null);
        assertEquals("com.baidu.fastpay", Screens.nextStarted().getStringExtra(PACKAGE));
        wallet.gotoWalletService(hostScreen, "4", null);
        Intent bank = Screens.nextStarted();
        assertEquals("com.baidu.personal", bank.getStringExtra(PACKAGE));
        assertEquals("accessMyBankInfo", bank.getStringExtra("com.baidu.paysdk.core.plugins.PLUGIN_FUNCTION"));
        wallet.accessWalletService(hostScreen, BaiduWallet.SERVICE_ID_SECURITY_CENETR, null);
        assertEquals(SecurityCenterActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        wallet.gotoWalletService(hostScreen, "abc", null);
        assertNull(Screens.nextStarted());
    }

    @Test
    public void aBarcodeReachesTheHostAsTheLightappPage() {
        FeatureHost host = FeatureHost.install(standIn.server);
        // The barcode text is URL-encoded into the page parameter (a space becomes +, & becomes
        // %26) and handed to the host's listener, which records the page.
        wallet.parseO2OBarcode(app, "a b&c");
        assertEquals(Arrays.asList("http://m.baidu.com/lightapp/3345414?page=a+b%26c"), host.pages);

        // An empty code only shows a toast; the host's page list stays at one.
        wallet.parseO2OBarcode(app, "");
        assertEquals(ResUtils.getString(app, "bd_wallet_o2o_error"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.pages.size());
    }

    @Test
    public void loginDataWinsOverTheListenersGetters() throws Exception {
        wallet.initWallet(app);
        // After a listener login, data from onLoginChange overrides what BaiduWallet reports,
        // while LoginImpl still returns the account SDK session.
        passLogin(new Result());
        String session = standIn.server.wallet.users.get("10001").bduss;
        // A web session checked by the account system reports other data.
        wallet.onLoginChange(app, passData("WEB", "7", "seven"));
        assertEquals(session, new LoginImpl(app).getLoginToken());
        assertEquals("WEB", wallet.getLoginToken());
        assertEquals("7", wallet.getPassUid());
        assertEquals("seven", wallet.getPassUserName());
        // Entry points hand the wallet that token.
        wallet.accessWalletService(app, BaiduWallet.SERVICE_ID_PHONE_CHARGE, null);
        assertEquals("WEB", AccountManager.getInstance(app).getTokenValue());
    }

    @Test
    public void aPayWithoutExtraArgumentsStarts() {
        FeatureHost.install(standIn.server).login();
        // The order has no extra arguments (both nulls). The pay counts as started once user_info
        // is requested with the order number.
        wallet.doPay(app, "sp_no=9000100001&order_no=N1&goods_name=Book&total_amount=100", null, null);
        StandIn.idleUntil(() -> standIn.server.lastRequest("/_u/paysdk/user_info") != null, 10000);
        assertEquals("N1", standIn.server.lastRequest("/_u/paysdk/user_info").param("order_no"));
    }

    /** Logs in through PassLoginActivity and the stand-in's form; returns the login page. */
    private Screens.Opened passLogin(Result r) throws Exception {
        wallet.login(r);
        Screens.Opened page = Screens.openNext();
        WebView web = (WebView) page.activity.findViewById(ResUtils.id(app, "sapi_webview"));
        // The login page URL carries the return address in its u parameter.
        String loaded = shadowOf(web).getLastLoadedUrl();
        // The user fills the stand-in's form; the web view then follows the answer's redirect.
        String location = submit(Uri.parse(loaded).getQueryParameter("u"), "wallet_user", "secret")
                .getHeaderField("Location");
        // Only onPageStarted is replayed; the redirect target itself is never loaded.
        shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
        return page;
    }

    private static Map<String, String> passData(String bduss, String uid, String name) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("pass_bduss", bduss);
        m.put("pass_uid", uid);
        m.put("pass_user_name", name);
        return m;
    }

    /** Posts the login form as a browser would; returns the answer (a redirect). */
    private HttpURLConnection submit(String back, String user, String pwd) throws Exception {
        // Redirects are not followed, so the 302 and its Location and Set-Cookie headers can be
        // read by the caller.
        HttpURLConnection c = (HttpURLConnection) new URL(standIn.url() + "/login/submit").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Only u is URL-encoded, since it is a full address with its own query; the user and
        // password the tests pass need no encoding.
        String form = "username=" + user + "&password=" + pwd + "&u=" + URLEncoder.encode(back, "utf-8");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(302, c.getResponseCode());
        return c;
    }
}
