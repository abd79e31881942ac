package com.baidu.wallet.core.plugins;

import static com.baidu.wallet.testing.FeatureHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.wallet.core.plugins.pluginupgrade.PluginData;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The rules the upgrade decisions rest on: version compare, forced update, ignored update. */
@RunWith(RobolectricTestRunner.class)
public class PluginUpgradeUtilsTest {

    private PluginUpgradeUtils utils;

    @Before
    public void setUp() {
        PluginUpgradeUtils.mInstance = null;
        utils = PluginUpgradeUtils.getInstance();
    }

    @Test
    public void versionCompare() throws IOException {
        assertTrue(utils.compareToIgnoreCase("1.1", "1.0") > 0);
        assertEquals(0, utils.compareToIgnoreCase("1.0a", "1.0A"));
        assertEquals(-1, utils.compareToIgnoreCase(null, "1.0"));
        assertTrue(utils.equalsIgnoreCase("2.0", "2.0"));
        assertFalse(utils.equalsIgnoreCase(null, null));
        // A file that is no package has version "0".
        File notAPackage = new File(app().getFilesDir(), "x.apk");
        FileOutputStream out = new FileOutputStream(notAPackage);
        out.write(new byte[16]);
        out.close();
        assertEquals("0", PluginUpgradeUtils.getVersionName(app(), notAPackage.getPath()));
    }

    @Test
    public void forcedUpdateIsUpdateTwo() {
        assertFalse(utils.isConfigInfoForceUpdate("com.baidu.fastpay"));
        PluginData data = config("com.baidu.fastpay", "1.0");
        data.update = "1";
        assertFalse(utils.isConfigInfoForceUpdate("com.baidu.fastpay"));
        data.update = "2";
        assertTrue(utils.isConfigInfoForceUpdate("com.baidu.fastpay"));
    }

    @Test
    public void ignoredUpdateHoldsForThatVersionOnly() {
        PluginData data = config("com.baidu.fastpay", "1.0");
        assertFalse(utils.isIgnorePluginUpdate(app(), "com.baidu.fastpay"));
        utils.setIgnorePluginUpdate(app(), "com.baidu.fastpay", true);
        assertTrue(utils.isIgnorePluginUpdate(app(), "com.baidu.fastpay"));
        assertFalse(utils.isIgnorePluginUpdate(app(), "com.baidu.bankdetection"));
        // A newer version on the server asks again.
        data.version = "1.1";
        assertFalse(utils.isIgnorePluginUpdate(app(), "com.baidu.fastpay"));
    }

    @SuppressWarnings("unchecked")
    private PluginData config(String key, String version) {
        PluginData data = new PluginData();
        data.key = key;
        data.version = version;
        utils.getmUpdatePluginDatas().put(key, data);
        return data;
    }
}
