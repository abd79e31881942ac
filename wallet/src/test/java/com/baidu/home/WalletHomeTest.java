package com.baidu.home;

import static com.baidu.wallet.testing.FeatureHost.app;
import static com.baidu.wallet.testing.FeatureHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pay.CheckNewListener;
import com.baidu.home.datamodel.HomeCfgResponseNew;
import com.baidu.home.datamodel.HomeCfgResponseVip;
import com.baidu.wallet.WalletNavigator;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.utils.JsonUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.server.Wallet;
import stubs.server.WalletServer;

/** The wallet home: startWallet, doCheckNew and the three home screens. */
@RunWith(RobolectricTestRunner.class)
public class WalletHomeTest {

    /**
     * Config endpoint path; lastRequest(CONFIG) returns the latest request sent to it, whose
     * cate[...] parameters carry the fingerprint the client already holds for each section.
     */
    private static final String CONFIG = "/wireless/0/config";

    @Rule
    public StandIn standIn = new StandIn();

    private FeatureHost host;

    @Before
    public void setUp() {
        // Runs before each test so every test starts with a host tied to this test's server;
        // logging in is left to the tests that need a user.
        host = FeatureHost.install(standIn.server);
    }

    /** Opens the home through startWallet: the plugin activity, then the proxy hosting the home. */
    private Activity openHome() {
        // startWallet returns true only when a wallet listener is installed, which install has
        // already done here.
        assertTrue(BaiduWallet.getInstance().startWallet(app()));
        // The first started activity is the plugin launcher; it is skipped and the second, the
        // proxy hosting the home, is returned.
        FeatureHost.next();
        return FeatureHost.next();
    }

    @Test
    public void startWalletWithoutListenerOpensNothing() {
        // With a null listener, startWallet refuses and nothing is started, so peek finds no
        // intent.
        BaiduWallet.getInstance().initWallet(null, app());
        assertFalse(BaiduWallet.getInstance().startWallet(app()));
        assertNull(FeatureHost.peek());
    }

    @Test
    public void homeShowsLocalThenServerConfigAndUserAfterLogin() {
        final Activity home = openHome();
        // The local configuration (asset service.cfg) is drawn first: the request names its
        // fingerprints; the server's answer adds the points service.
        assertTrue(texts(home).contains("手机充值"));
        assertTrue(texts(home).contains("付款码"));
        View login = home.findViewById(ResUtils.id(home, "wallet_home_login"));
        assertEquals(View.VISIBLE, login.getVisibility());

        // Waiting for the points tile proves the server answer has been merged; only then does the
        // recorded request show "local", the fingerprint of the asset configuration.
        StandIn.idleUntil(() -> texts(home).contains("百赚分"), 5000);
        assertEquals("local", standIn.server.lastRequest(CONFIG).param("cate[sdk_life3]"));

        // Login: the user's figures come from the server (balance 1000.00 yuan).
        login.performClick();
        // The click logs in through the host and the home fetches the user's figures again; the
        // wait ends when the default user's balance appears.
        StandIn.idleUntil(() -> texts(home).contains("1000.00"), 5000);
        assertTrue(texts(home).contains(standIn.server.wallet.defaultUser().displayName));
        assertEquals(View.GONE, login.getVisibility());
        // The server's second banner group sits in the service section.
        assertNotNull(home.findViewById(ResUtils.id(home, "wallet_home_service_layout"))
                .findViewById(ResUtils.id(home, "wallet_home_banner_gallery")));
        // The second request names the server's fingerprints.
        assertEquals("s1", standIn.server.lastRequest(CONFIG).param("cate[sdk_life3]"));
    }

    @Test
    public void tappingItemsOpensTheirServices() throws Exception {
        final Activity home = openHome();
        StandIn.idleUntil(() -> texts(home).contains("百赚分"), 5000);
        // Drops the intents started while opening the home so the next peek sees only the tile's
        // launch.
        FeatureHost.clearStarted();

        // type 3: a wallet service (256 = points) through gotoWalletService, after login.
        host.login();
        // The points tile needs a logged-in user, which is why the host logs in just before the
        // click.
        FeatureHost.click(home, "百赚分");
        // peek reads the latest started intent without consuming it; a plugin launch names its
        // screen in the COMPONENT_NAME extra, not in the intent's component.
        Intent service = FeatureHost.peek();
        assertEquals("BaizhuanfenActivityNew",
                service.getStringExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME"));
        // Cleared again so the following peek returns the browser intent and not the points
        // launch.
        FeatureHost.clearStarted();

        // type 1: the in-app browser with the item's link.
        FeatureHost.click(home, "帮助");
        Intent page = FeatureHost.peek();
        assertEquals("com.baidu.paysdk.ui.LightappBrowseActivity", page.getComponent().getClassName());
        assertTrue(page.getStringExtra("jump_url").endsWith("/home/help.html"));

        // type 2: the host's page.
        FeatureHost.click(home, "商户优惠");
        // host.pages collects the URLs the host's startPage received; this is the first one in the
        // test.
        assertTrue(host.pages.get(0).endsWith("/home/merchant.html"));

        // The pages load as a browser opens them; the tiles show the server's images (48 px; the
        // local placeholder is 40).
        assertEquals(200, ((HttpURLConnection) new URL(page.getStringExtra("jump_url")).openConnection()).getResponseCode());
        assertEquals(200, ((HttpURLConnection) new URL(host.pages.get(0)).openConnection()).getResponseCode());
        // The tile is reached through the label's parent, and its icon view is looked up inside
        // that tile.
        final ImageView icon = (ImageView) ((View) FeatureHost.find(home.getWindow().getDecorView(), "帮助").getParent())
                .findViewById(ResUtils.id(home, "wallet_service_icon"));
        // The wait ends when the 48 px server image has replaced the 40 px local placeholder; the
        // cast expects a BitmapDrawable.
        StandIn.idleUntil(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 48, 5000);
    }

    @Test
    public void doCheckNewReportsTheServersTime() {
        // A one-element array lets the anonymous listener hand back its result, since captured
        // locals must be effectively final.
        final String[] got = new String[1];
        CheckNewListener listener = new CheckNewListener() {
            @Override
            public void onCheckNew(String time) {
                got[0] = time;
            }
        };
        BaiduWallet.getInstance().doCheckNew(app(), listener);
        // Before login, doCheckNew answers at once with an empty string, so no wait is needed.
        assertEquals("", got[0]);

        Wallet.User u = host.login();
        // The new record gives the server a latest time; the listener gets it in seconds, so a
        // record at 5000 ms is reported as "5".
        Wallet.Record rec = standIn.server.wallet.addRecord(u, 1, 3, "咖啡", -1200, true);
        // Reset to null so the wait notices the asynchronous answer instead of the earlier "".
        got[0] = null;
        BaiduWallet.getInstance().doCheckNew(app(), listener);
        StandIn.idleUntil(() -> got[0] != null, 5000);
        assertEquals(String.valueOf(rec.time / 1000), got[0]);

        // With no active network, the call answers "" at once even though a user is logged in.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        BaiduWallet.getInstance().doCheckNew(app(), listener);
        assertEquals("", got[0]);
    }

    @Test
    public void oldAndNewHomeScreensDrawTheirConfiguration() {
        host.login();
        // openWalletHome opens the old home through the same plugin-then-proxy pair, hence the two
        // next calls.
        WalletNavigator.getInstance().openWalletHome(app());
        FeatureHost.next();
        final Activity old = FeatureHost.next();
        // The request may still be in flight when the screen appears, so the wait checks both that
        // it was sent and that its answer was drawn.
        StandIn.idleUntil(() -> standIn.server.lastRequest(CONFIG) != null
                && texts(old).contains("百赚分"), 5000);
        // The old home's request asks for the topbanner section.
        assertNotNull(standIn.server.lastRequest(CONFIG).param("cate[topbanner]"));

        // Starts the new home directly through the plugin activity; NEW_TASK is required because
        // the start comes from the application context and not from an activity.
        Intent intent = new Intent(app(), com.baidu.wallet.core.plugins.pluginmanager.WalletPluginActivity.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.home");
        intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "WalletHomeActivityNew");
        intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app().startActivity(intent);
        FeatureHost.next();
        final Activity fresh = FeatureHost.next();
        // Checked before any wait: this text is drawn from the local configuration alone.
        assertTrue(texts(fresh).contains("返现"));
        // The new home's request names a banner section, and its answer adds the 流量充值 tile.
        StandIn.idleUntil(() -> standIn.server.lastRequest(CONFIG).param("cate[banner]") != null
                && texts(fresh).contains("流量充值"), 5000);
    }

    @Test
    public void serverSectionWithSameFingerprintKeepsTheLocalCopy() throws Exception {
        // Local model in which both sections carry fingerprint s1.
        HomeCfgResponseVip local = JsonUtils.fromJson("{\"sdk_life3\":{\"fingerprint\":\"s1\",\"data\":"
                + "[{\"group_name\":\"g\",\"group_pos\":0,\"list\":[{\"index\":1,\"name\":\"a\"}]}]},"
                + "\"paycode3\":{\"fingerprint\":\"s1\",\"data\":[{\"group_name\":\"p\",\"list\":[{\"name\":\"b\"}]}]}}",
                HomeCfgResponseVip.class);
        // Answer that keeps s1 for sdk_life3 with null data and moves paycode3 to s2 with an empty
        // list.
        HomeCfgResponseVip answer = JsonUtils.fromJson("{\"sdk_life3\":{\"fingerprint\":\"s1\",\"data\":null},"
                + "\"paycode3\":{\"fingerprint\":\"s2\",\"data\":[]}}", HomeCfgResponseVip.class);
        // The merge keeps local data for a section whose fingerprint did not change and takes the
        // server's data when it did, even when that data is empty, so paycode3 ends with zero
        // groups.
        local.combineResponse(app(), answer);
        assertEquals("a", local.sdk_life3.data[0].list[0].name);
        assertEquals(0, local.paycode3.data.length);
        // The merged model still counts as valid even though paycode3 is now empty.
        assertTrue(local.doCheckValidity());

    }

    @Test
    public void newHomeConfigTakesGroupsWithoutListAndNullItems() throws Exception {
        // The second local group has no list at all.
        HomeCfgResponseNew local = JsonUtils.fromJson("{\"sdk_life\":{\"fingerprint\":\"s1\",\"data\":"
                + "[{\"group_pos\":0,\"list\":[{\"index\":1,\"name\":\"a\"}]},{\"group_pos\":1}]}}",
                HomeCfgResponseNew.class);
        // The server's first answer lists b (index 2), then a null item, then a (index 1).
        local.combineResponse(app(), JsonUtils.fromJson("{\"sdk_life\":{\"fingerprint\":\"s2\",\"data\":"
                + "[{\"group_pos\":0,\"list\":[{\"index\":2,\"name\":\"b\"},null,{\"index\":1,\"name\":\"a\"}]},"
                + "{\"group_pos\":1}]}}", HomeCfgResponseNew.class));
        // Repeating fingerprint s2 with null data must keep the list taken in the previous merge.
        local.combineResponse(app(), JsonUtils.fromJson("{\"sdk_life\":{\"fingerprint\":\"s2\",\"data\":null}}",
                HomeCfgResponseNew.class));
        // The stored list is ordered by index, so a (index 1) comes before b (index 2) even though
        // the server listed b first, and the null item is in neither of the first two places.
        assertEquals("a", local.sdk_life.data[0].list[0].name);
        assertEquals("b", local.sdk_life.data[0].list[1].name);
    }

    @Test
    public void vipHomeDrawsGroupWithoutListAndUserWithoutLoginFlag() {
        // The answer includes a group whose list holds a null item, a group with no list, and a
        // user map that has a login_name but no login flag.
        standIn.server.on(CONFIG, new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                return WalletServer.map("sdk_life3", WalletServer.map("fingerprint", "x", "data", new Object[] {
                    WalletServer.map("group_name", "g", "group_pos", 0, "list", new Object[] {
                        WalletServer.map("index", 1, "name", "新服务", "type", "3", "link_addr", "1"), null}),
                    WalletServer.map("group_name", "空", "group_pos", 1)}),
                        "user", WalletServer.map("login_name", "x"));
            }
        });
        final Activity home = openHome();
        // The test passes once the new item is drawn, which requires that neither gap in the
        // answer stops the home from drawing.
        StandIn.idleUntil(() -> texts(home).contains("新服务"), 5000);
    }

    @Test
    public void oldHomeWithOneOrderEntryShowsTheWalletTip() {
        // configorder holds a single entry, and mywallet has null data.
        standIn.server.on(CONFIG, new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                return WalletServer.map("configorder", WalletServer.map("fingerprint", "x", "data", new Object[] {
                    WalletServer.map("name", "mywallet", "order", 1)}),
                        "mywallet", WalletServer.map("fingerprint", "x", "data", null));
            }
        });
        WalletNavigator.getInstance().openWalletHome(app());
        FeatureHost.next();
        final Activity old = FeatureHost.next();
        // The wait ends when the balance label shows, meaning the old home has drawn the answer.
        StandIn.idleUntil(() -> texts(old).contains("余额"), 5000);
        View wallet = old.findViewById(ResUtils.id(old, "wallet_home_basic_layout"));
        View service = old.findViewById(ResUtils.id(old, "wallet_home_service_layout"));
        // With a single order entry, the grid tip shows in the basic section and stays hidden in
        // the service section.
        assertEquals(View.VISIBLE, wallet.findViewById(ResUtils.id(old, "wallet_grid_tip")).getVisibility());
        assertEquals(View.GONE, service.findViewById(ResUtils.id(old, "wallet_grid_tip")).getVisibility());
    }

    @Test
    public void invalidServerAnswerKeepsTheLocalConfiguration() {
        // Both sections come back with empty data, which the home treats as an invalid answer.
        standIn.server.on(CONFIG, new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                return WalletServer.map("banner3", WalletServer.map("fingerprint", "x", "data", new Object[0]),
                        "sdk_life3", WalletServer.map("fingerprint", "x", "data", new Object[0]));
            }
        });
        final Activity home = openHome();
        // Waiting for the request and then idling lets the answer's handling finish before the
        // screen is checked.
        StandIn.idleUntil(() -> standIn.server.lastRequest(CONFIG) != null, 5000);
        FeatureHost.idle();
        // Local tiles remain and the server-only points tile never appears.
        assertTrue(texts(home).contains("手机充值"));
        assertFalse(texts(home).contains("百赚分"));
    }

    @Test
    public void assetPanelShowsTheValueOfEachLink() {
        // Seeds the server with 2 coupons, one card, a 500 top-up and an incoming transfer before
        // the home opens.
        Wallet.User u = host.login();
        standIn.server.wallet.coupons.put(u.uid, 2);
        standIn.server.wallet.addCard(u, "6222020200000001234", "工商银行", "ICBC", 2, u.trueName,
                "110101199001011234", u.phone);
        standIn.server.wallet.balanceCharged(u, 500);
        standIn.server.wallet.addRecord(u, 11, 9, "来自李四的转账", 3000, false);
        final Activity home = openHome();
        // 1005.00 is the default balance of 1000.00 plus the 500 top-up, which shows as 5.00.
        StandIn.idleUntil(() -> texts(home).contains("1005.00"), 5000);
        String shown = texts(home);
        assertTrue(shown.contains("2张"));
        View cards = (View) FeatureHost.find(home.getWindow().getDecorView(), "银行卡").getParent();
        // The bank card tile counts the single card added above.
        assertEquals("1", ((TextView) cards.findViewById(ResUtils.id(home, "wallet_home_asset_value_bg")))
                .getText().toString());
        // A transfer waiting to be received wins over the record count.
        assertTrue(shown.contains(ResUtils.getString(home, "wallet_home_receiveble")));
        // Money came in after the last visit: the balance carries the NEW marker.
        View balance = (View) FeatureHost.find(home.getWindow().getDecorView(), "余额").getParent();
        final View marker = balance.findViewById(ResUtils.id(home, "wallet_asset_new"));
        assertEquals(View.VISIBLE, marker.getVisibility());

        // Tapping it opens the balance page, which marks the money seen: back home, no marker.
        FeatureHost.clearStarted();
        FeatureHost.click(home, "余额");
        // nextScreen returns the balance page opened by the tap.
        final Activity page = FeatureHost.nextScreen();
        StandIn.idleUntil(() -> texts(page).contains("1005.00"), 5000);
        // Pausing and resuming the home runs its resume path again, and the wait below ends only
        // when the marker is hidden.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        StandIn.idleUntil(() -> marker.getVisibility() == View.GONE, 5000);
    }
}
