package com.baidu.wallet.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DebugConfig: the setting moves every host; the environment persists. */
@RunWith(RobolectricTestRunner.class)
public class DebugConfigTest {

    @Rule
    public StandIn standIn = new StandIn();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void settingMovesEveryHostToTheStandIn() {
        DebugConfig config = DebugConfig.getInstance(context);
        String url = standIn.url();
        assertEquals(url, config.getWalletHttpsHost());
        assertEquals(url, config.getWalletNfcHost());
        assertEquals(url, config.getWalletPassportHost());
        assertEquals(url, config.getCouponHost());
        assertEquals(url + "/plugin/config", config.getWalletPluginHost());

        System.setProperty("wallet.host.nfc", "http://127.0.0.1:1");
        try {
            assertEquals("http://127.0.0.1:1", config.getWalletNfcHost());
            assertEquals(url, config.getWalletHttpsHost());
        } finally {
            System.clearProperty("wallet.host.nfc");
        }
    }

    @Test
    public void storedSettingIsUsedWithoutProperty() {
        System.clearProperty("wallet.host");
        context.getSharedPreferences("wallet_debug_config", Context.MODE_PRIVATE).edit()
                .putString("host_https", "http://127.0.0.1:9").commit();
        DebugConfig config = DebugConfig.getInstance(context);
        assertEquals("http://127.0.0.1:9", config.getWalletHttpsHost());
        assertEquals("http://127.0.0.1:8080", config.getWalletNfcHost());
    }

    @Test
    public void changeQAAndChangeOnlinePersist() {
        DebugConfig.getInstance(context).changeQA();
        assertEquals("QA", context.getSharedPreferences("wallet_debug_config", Context.MODE_PRIVATE)
                .getString("environment", null));
        assertEquals("QA", DebugConfig.getInstance(context).getEnvironment());
        DebugConfig.getInstance(context).changeOnline();
        assertEquals("ONLINE", DebugConfig.getInstance(context).getEnvironment());
    }
}
