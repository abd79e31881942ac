/*
 * Initialises the wallet with a host that is logged out and refuses to log in. It then calls
 * doBind and waits until ABTestUtil reports auto-fill-phone as on, which is false right after
 * init. Beforehand, fields on the StandIn server set the experiment number and the auto-fill flag
 * the server will answer with. After the wait, the test checks the /mobile_abtest request's group
 * id, the experiment id stored in BasicStoreTools and the bind callback's code.
 */
package com.baidu.wallet.base.stastics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.baidu.android.pay.BindBack;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.api.IWalletListener;
import com.baidu.wallet.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubs.server.WalletServer;

/** doBind fetches the A/B test first and keeps its answer. */
@RunWith(RobolectricTestRunner.class)
public class ABTestUtilTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void doBindFetchesAbTestFirst() {
        final Application app = RuntimeEnvironment.getApplication();
        // These are the values the server returns for the A/B request; exp_9 and the flag 1 are
        // what the later asserts look for.
        standIn.server.wallet.abExpNo = "exp_9";
        standIn.server.wallet.abAutoFillPhone = "1";
        BaiduWallet.getInstance().initWallet(new LoggedOutHost(), app);
        // Nothing has been fetched before doBind, so auto-fill is off even though the server would
        // answer 1.
        assertFalse(ABTestUtil.getInstance().doAutoFillPhone(app));

        // Array slot so the anonymous callback can store the bind result code for the final
        // assertion.
        final int[] bindResult = {0};
        BaiduWallet.getInstance().doBind(app, new BindBack() {
            @Override
            public void onBindResult(int code, String desc) {
                bindResult[0] = code;
            }
        }, new HashMap());
        // The wait polls the fetched flag rather than the bind result, so the test waits for the
        // A/B answer itself, for up to 10 seconds.
        StandIn.idleUntil(() -> ABTestUtil.getInstance().doAutoFillPhone(app), 10000);

        WalletServer.Request r = standIn.server.lastRequest("/mobile_abtest");
        assertEquals("group_android", r.param("groupid"));
        assertEquals("exp_9", BasicStoreTools.getInstance().getExperimentID(app));
        // The user declined to log in: the bind itself is not started.
        assertEquals(-5, bindResult[0]);
    }

    /** A host app whose user is not logged in and declines to log in. */
    static class LoggedOutHost implements IWalletListener {
        /**
         * Reporting not logged in pushes doBind towards the host's login method below.
         */
        public boolean isLogin() {
            return false;
        }

        /**
         * An empty token and null login data agree with isLogin returning false.
         */
        public String getLoginToken() {
            return "";
        }

        public int getLoginType() {
            return 0;
        }

        public Map getLoginData() {
            return null;
        }

        /**
         * Every login request fails at once with -1, so doBind's callback runs without any login
         * screen ever appearing.
         */
        public void login(ILoginBackListener listener) {
            listener.onFail(-1, "");
        }

        public void startPage(String url) {
        }

        public void handlerWalletError(int errorCode) {
        }

        public void onLoginChanaged(Context context, Map data) {
        }
    }
}
