package com.baidu.wallet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.baidu.sapi2.SapiWebView;
import com.baidu.transfer.Screens;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginActivity;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.passport.PassLoginActivity;
import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The start: initWallet and startWallet, and the login through the account SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaiduWalletTest {

    @Rule
    public StandIn standIn = new StandIn();

    private Application app;
    private BaiduWallet wallet;

    /** What a login reported. */
    static class Result implements ILoginBackListener {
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
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh BaiduWallet per test: it is a process-wide singleton.
        Field f = BaiduWallet.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        wallet = BaiduWallet.getInstance();
    }

    @Test
    public void startWalletOpensTheHomeThroughTheProxy() {
        Result r = new Result();
        wallet.login(r);
        assertTrue(r.done && !r.success && r.type == -1);
        assertFalse(wallet.startWallet(app));

        wallet.initWallet(app);
        assertTrue(wallet.startWallet(app));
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
        wallet.login(r);
        Screens.Opened page = Screens.openNext();
        assertTrue(page.activity instanceof PassLoginActivity);
        SapiWebView web = (SapiWebView) page.activity.findViewById(ResUtils.id(app, "sapi_webview"));
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(standIn.url() + "/sapi/login"));

        // The user fills the stand-in's form; the web view then follows the answer's redirect.
        String location = submit(Uri.parse(loaded).getQueryParameter("u"), "wallet_user", "secret");
        shadowOf(web).getWebViewClient().onPageStarted(web, location, null);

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
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(r.done);
        assertFalse(r.success);
        assertEquals(-1, r.type);
        assertTrue(page.activity.isFinishing());
        assertFalse(wallet.isLogin());
    }

    /** Posts the login form as a browser would; returns where the answer redirects to. */
    private String submit(String back, String user, String pwd) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(standIn.url() + "/login/submit").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "username=" + user + "&password=" + pwd + "&u=" + URLEncoder.encode(back, "utf-8");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }
}
