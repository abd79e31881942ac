/*
 * Tests that BeanActivity delivers bean results to its hooks: Screen records what its callbacks
 * receive. One test calls the failure and success callbacks directly and checks dialog 11 and the
 * stored response. The other routes UpdateBean to the rule's server, which answers with a failure
 * carrying content, and checks the content's type, its field and the POST method.
 */
package com.baidu.wallet.core.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.server.WalletServer;

/** BeanActivity: answers reach the screen hooks; error content reaches the screen parsed. */
@RunWith(RobolectricTestRunner.class)
public class BeanActivityTest {

    /**
     * Gives each test the server that answers bean requests; the second test registers its route
     * on it.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /** A screen that records what reached it. */
    public static class Screen extends BeanActivity {
        Object response;
        Object errContent;
        /**
         * Stays 0 until the failure hook runs, which is what the second test waits for.
         */
        int errCode;

        @Override
        public void handleResponse(int beanId, Object response, String rawData) {
            this.response = response;
        }

        @Override
        protected void onBeanExecFailureWithErrContent(int beanId, int errCode, String errMsg, Object errContent) {
            this.errCode = errCode;
            this.errContent = errContent;
            // Calling super after recording keeps BeanActivity's own failure handling running.
            super.onBeanExecFailureWithErrContent(beanId, errCode, errMsg, errContent);
        }
    }

    /** Error content of the test bean. */
    public static class UpdateContent {
        public String card_no;
    }

    /** A bean that names an error-content class, as the card beans do. */
    static class UpdateBean extends BaseBean {
        UpdateBean(Context context) {
            super(context);
        }

        @Override
        public int getBeanId() {
            return 9;
        }

        @Override
        public List generateRequestParam() {
            return null;
        }

        @Override
        public String getUrl() {
            return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/test/update";
        }

        @Override
        public int getHttpMethod() {
            // The second test expects this value to send the request as POST.
            return 1;
        }

        @Override
        public void execBean() {
            // The second class names the type the error content is parsed into, so the screen
            // receives an UpdateContent, not a raw map.
            execBean(String.class, UpdateContent.class);
        }
    }

    @Test
    public void networkFailureShowsTheNoNetworkDialog() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.onBeanExecFailure(1, -8, "");
        // Runs what is queued on the main looper so the dialog is showing before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog noNetwork = shadowOf(screen).getDialogById(11);
        assertTrue(noNetwork.isShowing());
        assertTrue(FeatureHost.texts(noNetwork.getWindow().getDecorView())
                .contains(ResUtils.getString(screen, "ebpay_no_network")));
        // A success after the failure must still reach handleResponse.
        screen.onBeanExecSuccess(1, "done", null);
        assertEquals("done", screen.response);
    }

    @Test
    public void errorContentReachesTheScreenParsed() {
        standIn.server.on("/test/update", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request request) throws WalletServer.Failure {
                // The content map's card_no key fills UpdateContent.card_no, giving "6222" on the
                // screen.
                throw new WalletServer.Failure(80320, "update card", WalletServer.map("card_no", "6222"));
            }
        });
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        UpdateBean bean = new UpdateBean(screen);
        bean.setResponseCallback(screen);
        bean.execBean();
        // Waits for a non-zero errCode, giving up after 10000.
        StandIn.idleUntil(() -> screen.errCode != 0, 10000);
        assertEquals(80320, screen.errCode);
        assertTrue(screen.errContent instanceof UpdateContent);
        assertEquals("6222", ((UpdateContent) screen.errContent).card_no);
        assertEquals("POST", standIn.server.lastRequest("/test/update").method);
    }
}
