/*
 * Tests the wallet services outside payment: init, the security center and its password state,
 * privacy protection before the balance page, the coupon page and the two in-app browsers. Each
 * test logs in a user through FeatureHost, then starts the service the way a host would, or builds
 * the activity directly from an Intent with Robolectric. Checks read the shown views, stored
 * preferences, the PayDataCache and the requests logged by standIn.server. openSecurityCenter and
 * findWebView are static helpers shared by several tests.
 */
package com.baidu.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.android.pay.InitCallBack;
import com.baidu.paysdk.lightapp.LightappJsClient;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.storage.PayPreferences;
import com.baidu.paysdk.ui.LightappBrowseActivity;
import com.baidu.paysdk.ui.SecurityCenterActivity;
import com.baidu.paysdk.ui.WebViewActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import stubs.server.Wallet;

/** init, the security center, the privacy check, the coupon page and the in-wallet browser. */
@RunWith(RobolectricTestRunner.class)
public class WalletServicesTest {

    @Rule
    public StandIn standIn = new StandIn();

    FeatureHost host;
    Wallet.User user;

    @Before
    public void setUp() {
        // Keeps the host so tests can switch the logged-in user by replacing host.bduss.
        host = FeatureHost.install(standIn.server);
        user = host.login();
    }

    /** BaiduWallet.init loads the user's wallet data and reports 0 (or the server's error). */
    static int[] init() {
        // Integer.MIN_VALUE marks "no callback yet"; the one-element array lets the anonymous
        // callback write the code the caller waits for.
        final int[] code = {Integer.MIN_VALUE};
        BaiduWallet.getInstance().init(FeatureHost.app(), new HashMap(), new InitCallBack() {
            @Override
            public void onInitResult(int statusCode, String desc) {
                code[0] = statusCode;
            }
        });
        // Polls for up to 10000 until the callback has fired.
        StandIn.idleUntil(() -> code[0] != Integer.MIN_VALUE, 10000);
        return code;
    }

    @Test
    public void initReportsThroughCallback() {
        assertEquals(0, init()[0]);
        assertNotNull(standIn.server.lastRequest("/_u/paysdk/user_info"));
        // After init the cache knows the user has a pay password and the stored uid is the
        // logged-in user's.
        assertTrue(PayDataCache.getInstance().hasMobilePwd());
        assertEquals(user.uid, PayPreferences.getUid(FeatureHost.app()));
    }

    @Test
    public void securityCenterSwitchesPersist() {
        Activity center = openSecurityCenter();
        FeatureHost.click(center, ResUtils.getString(center, "ebpay_privacy_protection"));
        assertTrue(PayPreferences.getBoolean(center, PayPreferences.KEY_PRIVACY_PROTECTION, false));

        // A second, new security-center activity must read the switch back as checked, so the
        // setting was stored and not just shown.
        Activity again = Robolectric.buildActivity(SecurityCenterActivity.class).setup().get();
        CheckBox privacy = (CheckBox) FeatureHost.find(again.getWindow().getDecorView(),
                ResUtils.getString(again, "ebpay_privacy_protection"));
        assertTrue(privacy.isChecked());
    }

    /** Opens the security center as the host does and waits until the user's data is cached. */
    static Activity openSecurityCenter() {
        // A plain activity stands for the host screen; checkSecurityCenter starts the center from
        // it as an Intent.
        Activity hostScreen = Robolectric.buildActivity(Activity.class).setup().get();
        BaiduWallet.getInstance().checkSecurityCenter(hostScreen);
        Activity center = Robolectric.buildActivity(SecurityCenterActivity.class,
                shadowOf(hostScreen).getNextStartedActivity()).setup().get();
        // Polls for up to 5000 until the center has loaded and cached the user's data, since the
        // password rows depend on it.
        StandIn.idleUntil(() -> PayDataCache.getInstance().getPayResponse() != null, 5000);
        return center;
    }

    static boolean shows(Activity a, String name) {
        // Looks for a view showing the text of the named string resource.
        return FeatureHost.find(a.getWindow().getDecorView(), ResUtils.getString(a, name)) != null;
    }

    @Test
    public void securityCenterKnowsThePasswordInAFreshSession() {
        Activity center = openSecurityCenter();
        assertTrue(shows(center, "ebpay_reset_pay_pwd"));
        assertFalse(shows(center, "ebpay_set_pay_pwd"));
    }

    @Test
    public void passwordSetByOneUserIsNotTakenForTheNext() {
        Wallet wallet = standIn.server.wallet;
        // Adds a user with no pay password and logs the host in as that user.
        Wallet.User first = withoutPwd(wallet, "10002");
        host.bduss = wallet.login(first.uid).bduss;
        Activity center = openSecurityCenter();
        FeatureHost.click(center, ResUtils.getString(center, "ebpay_set_pay_pwd"));
        FeatureHost.bindDebitCard(wallet, first, "6222020200000000014");
        // Types the new password twice, then waits until the server stores it and the center
        // offers reset.
        FeatureHost.typePwd(center, "135790");
        FeatureHost.typePwd(center, "135790");
        StandIn.idleUntil(() -> first.payPassword != null && shows(center, "ebpay_reset_pay_pwd"), 5000);

        // The host logs the first user out and another one, without a password, in.
        host.bduss = wallet.login(withoutPwd(wallet, "10003").uid).bduss;
        assertTrue(shows(openSecurityCenter(), "ebpay_set_pay_pwd"));
    }

    private static Wallet.User withoutPwd(Wallet wallet, String uid) {
        Wallet.User u = new Wallet.User();
        u.uid = uid;
        u.phone = "13900000000";
        u.trueName = "李四";
        // Map.put replaces any user already stored under the same uid.
        wallet.users.put(uid, u);
        return u;
    }

    @Test
    public void privacyProtectionAsksPasswordBeforeBalance() {
        // A fresh session: nothing has cached the user's data (his password state) yet.
        PayPreferences.putBoolean(FeatureHost.app(), PayPreferences.KEY_PRIVACY_PROTECTION, true);
        PayDataCache.getInstance().setmPpHome(true);
        Activity hostScreen = Robolectric.buildActivity(Activity.class).setup().get();

        BaiduWallet.getInstance().accessWalletBalance(hostScreen);
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        // While the password dialog is open, no activity may have been started yet.
        assertNull("balance must wait for the password", FeatureHost.peek());
        Dialog pwd = ShadowDialog.getLatestDialog();
        assertTrue(pwd.isShowing());

        ((EditText) pwd.findViewById(ResUtils.id(hostScreen, "pwd_input"))).setText("123456");
        StandIn.idleUntil(() -> FeatureHost.peek() != null, 10000);
        // Once the password is accepted the flag is cleared and the page opens; the server must
        // have seen a check_password request.
        assertFalse(PayDataCache.getInstance().getmPpHome());
        assertNotNull(standIn.server.lastRequest("/_u/paysdk/check_password"));
    }

    @Test
    public void couponPageOpensInWebView() throws Exception {
        standIn.server.wallet.coupons.put(user.uid, 2);
        BaiduWallet.getInstance().accessWalletCoupon(FeatureHost.app());
        Activity web = FeatureHost.next();
        assertTrue(web instanceof WebViewActivity);
        // The coupon page is opened in a WebView whose last loaded URL must be under the server's
        // sdk_page path.
        String url = shadowOf(findWebView(web)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(standIn.url() + "/content/mywallet/h5/sdk_page/"));

        // Requested as the web view would, with its cookies, the page shows the user's coupons.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Sends the WebView's cookies for that URL, so the server answers for the logged-in user,
        // whose coupon count is set to 2 above.
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        String body = new String(page.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(body, body.contains("可用优惠券 2 张"));
    }

    @Test
    public void webViewTitleAndQueryFromExtras() {
        Intent intent = new Intent(FeatureHost.app(), WebViewActivity.class);
        intent.putExtra("jump_url", standIn.url() + "/content/protocol.html");
        // webview_title is a string resource name, resolved into the activity title.
        intent.putExtra("webview_title", "ebpay_supported_cards");
        intent.putExtra("bank_type", "debit");
        intent.putExtra("channel_discount_params", "&total_amount=100");
        Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(ResUtils.getString(web, "ebpay_supported_cards"), web.getTitle().toString());
        // bank_type is added as the first query field and channel_discount_params is appended as
        // is after it.
        assertEquals(standIn.url() + "/content/protocol.html?bank_type=debit&total_amount=100",
                shadowOf(findWebView(web)).getLastLoadedUrl());
    }

    @Test
    public void lightappBrowserLoadsPageWithBridgeAndLoginCookie() {
        Intent intent = new Intent(FeatureHost.app(), LightappBrowseActivity.class);
        intent.putExtra("jump_url", standIn.url() + "/content/protocol.html");
        Activity browser = Robolectric.buildActivity(LightappBrowseActivity.class, intent).setup().get();
        WebView view = findWebView(browser);

        assertEquals(standIn.url() + "/content/protocol.html", shadowOf(view).getLastLoadedUrl());
        // The page must have the BLightApp bridge and a BDUSS cookie for the domain holding the
        // user's login token.
        assertTrue(shadowOf(view).getJavascriptInterface("BLightApp") instanceof LightappJsClient);
        String cookie = CookieManager.getInstance().getCookie(".baidu.com");
        assertTrue(cookie, cookie.contains("BDUSS=" + user.bduss));

        ((LightappJsClient) shadowOf(view).getJavascriptInterface("BLightApp")).closeWindow();
        // Calling closeWindow from the bridge posts work to the main looper; running it finishes
        // the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isFinishing());
    }

    static WebView findWebView(Activity a) {
        return find(a.getWindow().getDecorView());
    }

    /**
     * Searches the view tree depth first and returns the first WebView in child order, or null if
     * there is none.
     */
    private static WebView find(android.view.View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = find(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
