package com.baidu.wallet.core.plugins;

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

import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginActivity;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginService;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PluginLoader's state machine on the ways the download tests do not take: a plugin already on
 * disk opens at once (INIT to LOAD), the machine is reset, the next open offers the optional
 * update the config announced (INIT to DOWNLOADING, silent), an open while in DOWNLOADING keeps
 * the plugin it has, and an ignored version is not offered again.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStateMachineTest {

    private static final String FASTPAY = "com.baidu.fastpay";

    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() {
        FeatureHost.install(standIn.server);
        PluginLoader.instance = null;
        PluginUpgradeUtils.mInstance = null;
    }

    @Test
    public void installedPluginOpensAtOnceAndAnOptionalUpdateCanBeIgnored() throws IOException {
        // The plugin is on disk from an earlier download; the server now has 1.0 as optional.
        File apk = new File(app().getFilesDir(), "plugins/" + FASTPAY + ".apk");
        apk.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[1024]);
        out.close();
        standIn.server.wallet.plugins.get(FASTPAY).update = "1";

        BaiduWallet.getInstance().doWalletPhoneCharge(app());
        WalletPluginActivity wpa = (WalletPluginActivity) FeatureHost.next();
        prepareAndStart(wpa);
        assertNull(wpa.getUpdateDialog());
        // The config is fetched behind the opened plugin.
        StandIn.idleUntil(() -> PluginUpgradeUtils.getInstance().ismIsRequestConfigInfo(), 5000);

        // Next open: the installed version differs from 1.0, so the update is offered; ignoring
        // it opens the plugin on disk.
        BaiduWallet.getInstance().doWalletPhoneCharge(app());
        final WalletPluginActivity again = (WalletPluginActivity) FeatureHost.next();
        StandIn.idleUntil(() -> again.getUpdateDialog() != null && again.getUpdateDialog().isShowing(), 5000);
        FeatureHost.find(again.getUpdateDialog().getWindow().getDecorView(),
                ResUtils.getString(again, "bd_wallet_next_update_tips")).performClick();
        hostsThePlugin(again);

        // Opened again while the machine stays in DOWNLOADING: the plugin opens as it is.
        BaiduWallet.getInstance().doWalletPhoneCharge(app());
        hostsThePlugin((WalletPluginActivity) FeatureHost.next());

        // After a restart of the loader the ignored version is not offered again.
        PluginLoader.instance = null;
        BaiduWallet.getInstance().doWalletPhoneCharge(app());
        WalletPluginActivity restarted = (WalletPluginActivity) FeatureHost.next();
        prepareAndStart(restarted);
        assertNull(restarted.getUpdateDialog());
        // Nothing was downloaded on the way.
        assertNull(standIn.server.lastRequest("/plugin/files/" + FASTPAY + ".apk"));
    }

    @Test
    public void pluginWhoseClassesDoNotLoadIsPreparedAgainOnTheNextOpen() throws IOException {
        // A file is on disk under a plugin name, but no WalletPlugin class of that name loads.
        String name = "com.baidu.wallet.noplugin";
        File apk = new File(app().getFilesDir(), "plugins/" + name + ".apk");
        apk.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[1024]);
        out.close();
        Intent open = new Intent(app(), WalletPluginActivity.class)
                .putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", name)
                .putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "WalletPlugin");

        WalletPluginActivity first = Robolectric.buildActivity(WalletPluginActivity.class, open).setup().get();
        StandIn.idleUntil(() -> shadowOf(app()).peekNextStartedService() != null, 5000);
        Intent prepare = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(WalletPluginService.class, prepare).create().get().onHandleIntent(prepare);
        assertTrue(first.isFinishing());

        // The plugin is not marked loaded, so the next open asks WalletPluginService again.
        Robolectric.buildActivity(WalletPluginActivity.class, open).setup();
        StandIn.idleUntil(() -> shadowOf(app()).peekNextStartedService() != null, 5000);
    }

    @Test
    public void aLaterConfigThatForcesTheUpdateIsTaken() {
        // The home page fetches the config each time it opens; meanwhile the update became forced.
        standIn.server.wallet.plugins.get(FASTPAY).update = "1";
        fetchConfig();
        assertFalse(PluginUpgradeUtils.getInstance().isConfigInfoForceUpdate(FASTPAY));
        standIn.server.wallet.plugins.get(FASTPAY).update = "2";
        fetchConfig();
        assertTrue(PluginUpgradeUtils.getInstance().isConfigInfoForceUpdate(FASTPAY));
    }

    private void fetchConfig() {
        final boolean[] done = new boolean[1];
        PluginUpgradeUtils.getInstance().getPluginConfigFromServer(app(), new IBeanResponseCallback() {
            @Override
            public void onBeanExecSuccess(int beanId, Object response, String msg) {
                done[0] = true;
            }

            @Override
            public void onBeanExecFailure(int beanId, int errCode, String errMsg) {
                throw new AssertionError(errMsg);
            }
        });
        StandIn.idleUntil(() -> done[0], 5000);
    }

    /** WalletPluginService prepares the plugin (driven here, as the system would); it then opens. */
    private void prepareAndStart(WalletPluginActivity wpa) {
        StandIn.idleUntil(() -> shadowOf(app()).peekNextStartedService() != null, 5000);
        Intent prepare = shadowOf(app()).getNextStartedService();
        assertEquals(WalletPluginService.class.getName(), prepare.getComponent().getClassName());
        Robolectric.buildService(WalletPluginService.class, prepare).create().get().onHandleIntent(prepare);
        hostsThePlugin(wpa);
    }

    /** The launcher finished and the proxy hosts the plugin's screen. */
    private static void hostsThePlugin(WalletPluginActivity wpa) {
        StandIn.idleUntil(() -> FeatureHost.peek() != null, 5000);
        assertTrue(wpa.isFinishing());
        Activity proxy = FeatureHost.next();
        assertNotNull(PluginLaunchTest.hosted(proxy));
        assertTrue(texts(proxy), texts(proxy).contains(com.baidu.fastpay.WalletPlugin.TEXT));
    }
}
