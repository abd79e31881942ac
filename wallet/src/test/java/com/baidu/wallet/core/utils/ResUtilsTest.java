package com.baidu.wallet.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Resource look-up by name, as every screen does it. */
@RunWith(RobolectricTestRunner.class)
public class ResUtilsTest {

    @Test
    public void findsLayoutIdAndStringByName() {
        Context c = RuntimeEnvironment.getApplication();
        assertNotEquals(0, ResUtils.layout(c, "wallet_nfc_welcome"));
        assertNotEquals(0, ResUtils.id(c, "wallet_nfc_state"));
        assertEquals("公交卡充值", ResUtils.getString(c, "wallet_nfc_title"));
        // Missing names give 0 and "".
        assertEquals(0, ResUtils.layout(c, "no_such_layout"));
        assertEquals("", ResUtils.getString(c, "no_such_string"));
    }
}
