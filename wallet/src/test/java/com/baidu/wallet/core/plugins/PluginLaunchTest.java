package com.baidu.wallet.core.plugins;

import static com.baidu.wallet.testing.FeatureHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.scancode.ui.OpenScanCodeActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.plugins.pluginfake.PluginFakeActivity;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginActivity;
import com.baidu.wallet.core.plugins.pluginproxy.BaseWalletProxyActivity;
import com.baidu.wallet.core.plugins.pluginproxy.WalletProxyActivity;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Path 1 (PLUGIN_LOAD_FLAG 2): a built-in component opens through WalletPluginActivity and the
 * proxy, and a screen it starts opens through the proxy's navigation fallback.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginLaunchTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void builtInScreenOpensThroughProxyAndFallback() {
        FeatureHost host = FeatureHost.install(standIn.server);
        host.login();
        BaiduWallet.getInstance().doWalletScanCode(app());

        // The host starts WalletPluginActivity, which finishes and starts the proxy.
        Intent launch = FeatureHost.peek();
        assertEquals(WalletPluginActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(2, launch.getIntExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 0));
        Activity launcher = FeatureHost.next();
        assertTrue(launcher.isFinishing());
        assertEquals(WalletProxyActivity.class.getName(), FeatureHost.peek().getComponent().getClassName());

        // The proxy hosts the scan-code plugin entry, which asks for a pay code; the service is
        // not opened yet (65233), so it starts OpenScanCodeActivity, a class no manifest declares.
        Activity proxy = FeatureHost.next();
        assertEquals("com.baidu.scancode.WalletPlugin", hosted(proxy).getClass().getName());
        StandIn.idleUntil(() -> FeatureHost.peek() != null, 5000);

        // The fallback re-routes the start through WalletPluginActivity with the screen's names.
        Intent fallback = FeatureHost.peek();
        assertEquals(WalletPluginActivity.class.getName(), fallback.getComponent().getClassName());
        assertEquals("com.baidu.scancode.ui", fallback.getStringExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME"));
        assertEquals("OpenScanCodeActivity", fallback.getStringExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME"));
        FeatureHost.next();
        Activity second = FeatureHost.next();
        assertTrue(second instanceof WalletProxyActivity);
        assertTrue(hosted(second) instanceof OpenScanCodeActivity);
        shadowOf(Looper.getMainLooper()).idle();

        // The hosted screen's action bar shows its title; the back zone closes the screen.
        TextView title = (TextView) second.findViewById(ResUtils.id(second, "bdactionbar_title"));
        assertEquals(ResUtils.getString(second, "pay_code_tips"), title.getText().toString());
        second.findViewById(ResUtils.id(second, "bdactionbar_left_zone")).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void phoneNumberWithoutDialerOpensNothing() {
        FeatureHost.install(standIn.server);
        Intent open = new Intent(app(), WalletProxyActivity.class)
                .putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", "com.baidu.fastpay")
                .putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", "WalletPlugin")
                .putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 2);
        Activity proxy = Robolectric.buildActivity(WalletProxyActivity.class, open).setup().get();

        // No app on this device handles the dial intent; the proxy's fallback has no class to route.
        proxy.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456")));
        proxy.startActivityForResult(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456")), 1);
        assertNull(FeatureHost.peek());
        assertFalse(proxy.isFinishing());
    }

    /** The screen a proxy hosts. */
    static PluginFakeActivity hosted(Activity proxy) {
        try {
            Field f = BaseWalletProxyActivity.class.getDeclaredField("pluginActivity");
            f.setAccessible(true);
            return (PluginFakeActivity) f.get(proxy);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
