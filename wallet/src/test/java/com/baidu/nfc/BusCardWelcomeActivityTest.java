/*
 * Robolectric tests for the NFC bus card top-up started by doBusCardChargeNFC. The welcome page
 * reports the phone's NFC state, reads a card from the tag delivered in its dispatch intent,
 * rejects a zero amount and orders the top-up, which opens the pay screen. readCardAndCharge
 * drives that shared path, and each test then pays or closes the pay screen and checks the page
 * text and the server's card balance. Tests change SDK_INT and the NFC hardware flag, both static,
 * so the After method puts them back.
 */
package com.baidu.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** doBusCardChargeNFC: the NFC welcome screen, the NFC state it tells and the card top-up. */
@RunWith(RobolectricTestRunner.class)
public class BusCardWelcomeActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The application is used to read resources and reach the package manager and NFC shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The welcome page readCardAndCharge opened. */
    private BusCardWelcomeActivity page;

    @After
    public void restoreSdk() {
        // Static values outlive a test, so the SDK level lowered to 9 and the missing NFC hardware
        // are both restored.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    @Test
    public void chargesTheCardReadAndShowsItsNewBalance() {
        // The card starts at 300; after the 12.50 (1250) top-up it holds 300 + 1250 = 1550, which
        // the page shows as 15.50.
        standIn.server.wallet.busCards.put("04A1B2C3", 300L);
        Activity pay = readCardAndCharge();
        ((TextView) pay.findViewById(ResUtils.id(pay, "pwd_input"))).setText("123456");
        // The result page of an NFC top-up goes on with 下一步.
        FeatureHost.click(FeatureHost.nextScreen(), "下一步");

        // The card line now shows the new balance.
        assertEquals(String.format(ResUtils.getString(app, "wallet_nfc_charged"), "15.50"), text(page, "wallet_nfc_card"));
        assertEquals(Long.valueOf(1550), standIn.server.wallet.busCards.get("04A1B2C3"));
    }

    @Test
    public void cancelledPayLeavesTheBalance() {
        Activity pay = readCardAndCharge();
        // Closing the pay screen cancels the order: the page says not charged, and the server
        // still has no entry for this tag id.
        pay.findViewById(ResUtils.id(pay, "btn_close")).performClick();

        assertEquals(ResUtils.getString(app, "wallet_nfc_not_charged"), text(page, "wallet_nfc_card"));
        assertNull(standIn.server.wallet.busCards.get("04A1B2C3"));
    }

    @Test
    public void tellsNfcState() {
        // Without NFC hardware, the page reports NFC as unsupported.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        BusCardWelcomeActivity noNfc = Robolectric.buildActivity(BusCardWelcomeActivity.class).setup().get();
        assertEquals(ResUtils.getString(app, "wallet_nfc_unsupported"), text(noNfc, "wallet_nfc_state"));

        ShadowNfcAdapter.setNfcHardwareExists(true);
        // The test pauses and resumes the page after each adapter change so the page reports the
        // new state.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<BusCardWelcomeActivity> c = Robolectric.buildActivity(BusCardWelcomeActivity.class);
        BusCardWelcomeActivity act = c.setup().get();
        shadowOf(NfcAdapter.getDefaultAdapter(act)).setEnabled(false);
        c.pause().resume();
        assertEquals(ResUtils.getString(app, "wallet_nfc_disabled"), text(act, "wallet_nfc_state"));
        View settings = act.findViewById(ResUtils.id(act, "wallet_nfc_settings"));
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        // The settings button, shown only while NFC is off, opens the system NFC settings.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());

        shadowOf(NfcAdapter.getDefaultAdapter(act)).setEnabled(true);
        c.pause().resume();
        assertEquals(ResUtils.getString(app, "wallet_nfc_ready"), text(act, "wallet_nfc_state"));
        assertEquals(View.GONE, settings.getVisibility());
    }

    @Test
    public void lowSdkOnlyToasts() {
        // At SDK level 9, doBusCardChargeNFC only shows a toast and starts no activity.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 9);
        BaiduWallet.getInstance().doBusCardChargeNFC(app);
        assertEquals(ResUtils.getString(app, "wallet_base_low_sdkversion_tip"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The host opens the top-up with NFC on, the phone reads a card (tag id 04A1B2C3), a zero amount
     * is refused, 12.50 is ordered; returns the pay screen the order opened.
     */
    private Activity readCardAndCharge() {
        // Logs a user in first because the top-up order needs one.
        FeatureHost.install(standIn.server).login();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        nfc.setEnabled(true);
        // A plain host activity whose shadow records the intent doBusCardChargeNFC starts; that
        // intent then builds the welcome page.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BaiduWallet.getInstance().doBusCardChargeNFC(host);
        ActivityController<BusCardWelcomeActivity> c = Robolectric.buildActivity(BusCardWelcomeActivity.class,
                shadowOf(host).getNextStartedActivity());
        page = c.setup().get();
        assertEquals(ResUtils.getString(app, "wallet_nfc_ready"), text(page, "wallet_nfc_state"));

        // The page in front takes the tag: the phone fills the page's dispatch intent with it.
        assertSame(page, nfc.getEnabledActivity());
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, new int[0], new Bundle[0], 0L);
        // The tag is put into the page's saved dispatch intent and delivered through newIntent, as
        // the phone would do; the page shows its id as 04A1B2C3.
        c.newIntent(shadowOf(nfc.getIntent()).getSavedIntent().putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals(String.format(ResUtils.getString(app, "wallet_nfc_card"), "04A1B2C3"), text(page, "wallet_nfc_card"));

        TextView amount = (TextView) page.findViewById(ResUtils.id(page, "wallet_nfc_amount"));
        // A zero amount is refused with a toast and opens nothing.
        amount.setText("0");
        page.findViewById(ResUtils.id(page, "wallet_nfc_charge")).performClick();
        assertEquals(ResUtils.getString(app, "bd_wallet_please_input_correct_charge_amount"), ShadowToast.getTextOfLatestToast());
        amount.setText("12.50");
        page.findViewById(ResUtils.id(page, "wallet_nfc_charge")).performClick();
        // past the pay screen's double-click guard
        ReflectionHelpers.setStaticField(CheckUtils.class, "lastClickTime", 0L);
        return FeatureHost.nextScreen();
    }

    /**
     * Reads a TextView's text by resource id name.
     */
    private static String text(Activity act, String id) {
        return ((TextView) act.findViewById(ResUtils.id(act, id))).getText().toString();
    }
}
