package com.baidu.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.utils.ResUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** doBusCardChargeNFC: the NFC welcome screen and the NFC state it tells. */
@RunWith(RobolectricTestRunner.class)
public class BusCardWelcomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    @Test
    public void opensWelcomeAndTellsNfcState() {
        // The host calls from its own screen: the welcome page starts in the host's task.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BaiduWallet.getInstance().doBusCardChargeNFC(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(BusCardWelcomeActivity.class.getName(), started.getComponent().getClassName());

        ShadowNfcAdapter.setNfcHardwareExists(false);
        BusCardWelcomeActivity noNfc = Robolectric.buildActivity(BusCardWelcomeActivity.class, started).setup().get();
        assertEquals(ResUtils.getString(app, "wallet_nfc_unsupported"), state(noNfc));

        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<BusCardWelcomeActivity> c = Robolectric.buildActivity(BusCardWelcomeActivity.class, started);
        BusCardWelcomeActivity act = c.setup().get();
        shadowOf(NfcAdapter.getDefaultAdapter(act)).setEnabled(false);
        c.pause().resume();
        assertEquals(ResUtils.getString(app, "wallet_nfc_disabled"), state(act));
        View settings = act.findViewById(ResUtils.id(act, "wallet_nfc_settings"));
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());

        shadowOf(NfcAdapter.getDefaultAdapter(act)).setEnabled(true);
        c.pause().resume();
        assertEquals(ResUtils.getString(app, "wallet_nfc_ready"), state(act));
        assertEquals(View.GONE, settings.getVisibility());
    }

    @Test
    public void lowSdkOnlyToasts() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 9);
        BaiduWallet.getInstance().doBusCardChargeNFC(app);
        assertEquals(ResUtils.getString(app, "wallet_base_low_sdkversion_tip"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static String state(BusCardWelcomeActivity act) {
        return ((TextView) act.findViewById(ResUtils.id(act, "wallet_nfc_state"))).getText().toString();
    }
}
