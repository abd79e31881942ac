/*
 * Opens the data-plan top-up service (id 4096) through BaiduWallet, with a host that always
 * reports the user as logged in, and drives its screen. The test walks through the user's own
 * number with its operator's packs, a number the screen does not support, and another operator's
 * number with its packs. It then makes a charge that must reach the order request and the cashier
 * request. A second test calls BaiduTraffic.startCharge directly and checks that a short account
 * number fails at once. The server records every request, so the tests read back the order's
 * decrypted account number and the cashier's amount.
 */
package com.baidu.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.traffic.beans.sdk.BaiduTraffic;
import com.baidu.traffic.history.TrafficHistory;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.api.IWalletListener;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginActivity;
import com.baidu.wallet.core.plugins.pluginproxy.WalletProxyActivity;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubs.server.Wallet;
import stubs.server.WalletServer;

/** accessWalletService(4096): the data-plan top-up screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TrafficChargeTest {

    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsPacksChecksNumberAndCharges() throws Exception {
        // login returns the user together with the session token, which LoggedInHost hands to the
        // wallet.
        Wallet.User u = standIn.server.wallet.login("10001");
        BaiduWallet.getInstance().initWallet(new LoggedInHost(u.bduss), app);
        BaiduWallet.getInstance().accessWalletService(app, 4096, "");
        // The service first starts the plugin activity, which starts the proxy activity holding
        // the top-up screen. Each activity is built from the intent the app started last.
        Robolectric.buildActivity(WalletPluginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        final Activity screen = Robolectric.buildActivity(WalletProxyActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        // The user's own number and the packs its operator offers, 100M preselected.
        StandIn.idleUntil(() -> "138 0000 0000".equals(text(screen, "wallet_phone")), 10000);
        ViewGroup faces = (ViewGroup) view(screen, "wallet_face_layout");
        // This operator offers five packs.
        assertEquals(5, faces.getChildCount());
        Button charge = (Button) view(screen, "wallet_to_charge");
        assertTrue(charge.isEnabled());

        // A number of no known operator gives the wrong-number state.
        ((TextView) view(screen, "wallet_phone")).setText("170 1234 5678");
        StandIn.idleUntil(() -> text(screen, "wallet_operator").contains("暂不支持"), 10000);
        assertFalse(charge.isEnabled());

        // Another operator's number fetches its own packs; a pack and "charge" start the pay flow.
        ((TextView) view(screen, "wallet_phone")).setText("130 1234 5678");
        StandIn.idleUntil(() -> text(screen, "wallet_host").contains("联通"), 10000);
        // The first pack is chosen; its id reaches the order as denominationId u20.
        faces.getChildAt(0).performClick();
        // A moment later: a tap within 500 ms of the last guarded tap is ignored as a double click.
        Thread.sleep(600);
        charge.performClick();
        StandIn.idleUntil(() -> cashier() != null, 10000);

        WalletServer.Request order = standIn.server.lastRequest("/ebbp/order/lightApply");
        // The account number is sent encrypted and without the spaces shown on screen.
        assertEquals("13012345678", order.decrypted("accountNo"));
        assertEquals("u20", order.param("denominationId"));
        // BaiduPay.doPay got the order: the cashier asks for it with the pack's price.
        WalletServer.Request cashier = cashier();
        // The cashier asks with the pack's price of 300, and the server files the order under
        // business type 6.
        assertEquals("300", cashier.param("total_amount"));
        assertEquals(6, standIn.server.wallet.record(u, cashier.param("order_no")).bizType);
        // The charged number is saved first in the history, as typed, spaces included.
        assertEquals("130 1234 5678", TrafficHistory.getHistory(app).get(0));
    }

    @Test
    public void aWrongNumberFailsTheCharge() {
        BaiduTraffic.getInstance().setContext(app);
        Map<String, String> order = new HashMap<String, String>();
        // A seven-digit account number fails startCharge before any request is made: onFail is
        // asserted straight after the call, with no idling.
        order.put("accountNo", "1301234");
        order.put("tokenValue", "T1");
        order.put("userType", "0");
        final BaiduTraffic.PayError[] failed = new BaiduTraffic.PayError[1];
        BaiduTraffic.getInstance().startCharge(2, order, new BaiduTraffic.TrafficCallback() {
            public void onSuccess(int requestId, int action, Object result) {
            }

            public void onFail(int requestId, int action, BaiduTraffic.PayError error) {
                failed[0] = error;
            }
        });
        assertEquals(ResUtils.getString(app, "wallet_base_wrong_number"), failed[0].message);
        // After the failure, no callback is left registered under request id 2.
        assertNull(BaiduTraffic.getInstance().getCallback(2));
    }

    /** The pay flow's cashier request for a traffic order, or null. */
    private WalletServer.Request cashier() {
        WalletServer.Request r = standIn.server.lastRequest("/_u/paysdk/user_info");
        // Only the most recent user_info request is checked; it counts as the cashier's only when
        // pay_from marks it as coming from a traffic order.
        return r != null && "pay_from_traffic".equals(r.param("pay_from")) ? r : null;
    }

    private static android.view.View view(Activity a, String id) {
        return a.findViewById(ResUtils.id(a, id));
    }

    private static String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    /** A host app whose user is logged in with the stand-in's session. */
    static class LoggedInHost implements IWalletListener {
        private final String bduss;

        LoggedInHost(String bduss) {
            this.bduss = bduss;
        }

        public boolean isLogin() {
            return true;
        }

        public String getLoginToken() {
            // The session the server issued at login is what the wallet sends as the user's token.
            return bduss;
        }

        public int getLoginType() {
            return 0;
        }

        public Map getLoginData() {
            return null;
        }

        public void login(ILoginBackListener listener) {
            // Login succeeds at once with the same session, so the wallet never waits on a login
            // screen.
            listener.onSuccess(0, bduss);
        }

        public void startPage(String url) {
        }

        public void handlerWalletError(int errorCode) {
        }

        public void onLoginChanaged(Context context, Map data) {
        }
    }
}
