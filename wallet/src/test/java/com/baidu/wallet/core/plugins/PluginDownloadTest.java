package com.baidu.wallet.core.plugins;

import static com.baidu.wallet.testing.FeatureHost.app;
import static com.baidu.wallet.testing.FeatureHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginActivity;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginService;
import com.baidu.wallet.core.plugins.pluginproxy.WalletProxyActivity;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;
import com.baidu.wallet.core.plugins.pluginupgrade.widgets.UpdatePluginDialog;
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

/**
 * Path 2 (plugins): opening a plugin shipped outside the program fetches the plugin config, asks
 * to update, downloads the plugin file with progress, installs it, prepares it in
 * WalletPluginService and starts its screen in the proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginDownloadTest {

    private static final int FILE_SIZE = 256 * 1024;

    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() {
        FeatureHost.install(standIn.server);
        // The loader and the upgrade state are process-wide; each test starts without plugins.
        PluginLoader.instance = null;
        PluginUpgradeUtils.mInstance = null;
    }

    @Test
    public void phoneChargePluginIsDownloadedInstalledAndStarted() {
        BaiduWallet.getInstance().doWalletPhoneCharge(app());
        WalletPluginActivity wpa = openLauncher("com.baidu.fastpay");
        click(updateDialog(wpa), ResUtils.getString(wpa, "bd_wallet_update_btn"));
        installAndStart(wpa, "com.baidu.fastpay", com.baidu.fastpay.WalletPlugin.TEXT);
    }

    @Test
    public void failedDownloadShowsFailureDialogWithRetry() {
        standIn.server.wallet.plugins.get("com.baidu.bankdetection").file = null;
        // A host calls this one from its own screen (the launcher adds no new-task flag).
        Activity hostScreen = Robolectric.buildActivity(Activity.class).setup().get();
        BaiduWallet.getInstance().doBankcardDetection(hostScreen);
        final WalletPluginActivity wpa = openLauncher("com.baidu.bankdetection");
        final UpdatePluginDialog dialog = updateDialog(wpa);
        click(dialog, ResUtils.getString(wpa, "bd_wallet_update_btn"));

        // The server answers 404: the dialog comes back as the failure dialog.
        StandIn.idleUntil(() -> dialog.isShowing(), 10000);
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains(ResUtils.getString(wpa, "bd_wallet_fail_tips")));
        assertTrue(shown, shown.contains(ResUtils.getString(wpa, "bd_wallet_update_ret_home_index_btn")));
        assertFalse(new File(app().getFilesDir(), "plugins/com.baidu.bankdetection.apk").exists());

        // Retry once the file is there again.
        standIn.server.wallet.plugins.get("com.baidu.bankdetection").file = new byte[FILE_SIZE];
        click(dialog, ResUtils.getString(wpa, "bd_wallet_update_again_btn"));
        installAndStart(wpa, "com.baidu.bankdetection", com.baidu.bankdetection.WalletPlugin.TEXT);
    }

    /** Starts the WalletPluginActivity the host call started; it is a plugin start (no flag 2). */
    private WalletPluginActivity openLauncher(String pluginName) {
        Intent launch = FeatureHost.peek();
        assertEquals(WalletPluginActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(pluginName, launch.getStringExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME"));
        assertFalse(launch.hasExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG"));
        return (WalletPluginActivity) FeatureHost.next();
    }

    /** No local copy and no config yet: the config is fetched, then the update dialog shows. */
    private UpdatePluginDialog updateDialog(final WalletPluginActivity wpa) {
        StandIn.idleUntil(() -> wpa.getUpdateDialog() != null && wpa.getUpdateDialog().isShowing(), 5000);
        assertNotNull(standIn.server.lastRequest("/plugin/config"));
        return wpa.getUpdateDialog();
    }

    /**
     * The download runs with progress on the launcher, the file is installed into files/plugins,
     * WalletPluginService (driven here, as the system would) prepares it, and the proxy hosts the
     * plugin's screen.
     */
    private void installAndStart(WalletPluginActivity wpa, String pluginName, String screenText) {
        StandIn.idleUntil(() -> shadowOf(app()).peekNextStartedService() != null, 10000);
        ProgressBar progress = (ProgressBar) wpa.findViewById(ResUtils.id(wpa, "progress"));
        assertEquals(100, progress.getProgress());
        TextView info = (TextView) wpa.findViewById(ResUtils.id(wpa, "download_info"));
        assertEquals("0.25MB/0.25MB", info.getText().toString());
        assertEquals(FILE_SIZE, new File(app().getFilesDir(), "plugins/" + pluginName + ".apk").length());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/" + pluginName + ".apk").exists());

        Intent prepare = shadowOf(app()).getNextStartedService();
        assertEquals(WalletPluginService.class.getName(), prepare.getComponent().getClassName());
        Robolectric.buildService(WalletPluginService.class, prepare).create().get().onHandleIntent(prepare);

        assertTrue(wpa.isFinishing());
        assertEquals(WalletProxyActivity.class.getName(), FeatureHost.peek().getComponent().getClassName());
        Activity proxy = FeatureHost.next();
        assertEquals(pluginName + ".WalletPlugin", PluginLaunchTest.hosted(proxy).getClass().getName());
        assertTrue(texts(proxy), texts(proxy).contains(screenText));
    }

    /** Clicks the button of the dialog that shows this text. */
    private static void click(UpdatePluginDialog dialog, String text) {
        View v = FeatureHost.find(dialog.getWindow().getDecorView(), text);
        assertNotNull("dialog shows no " + text, v);
        v.performClick();
    }
}
