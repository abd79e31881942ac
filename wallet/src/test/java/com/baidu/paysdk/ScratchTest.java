package com.baidu.paysdk;

import android.app.Activity;
import android.widget.EditText;

import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void scratch() throws Exception {
        FeatureHost host = FeatureHost.install(standIn.server);
        host.login();
        BaiduWallet.getInstance().doBind(FeatureHost.app(), null, new HashMap());
        Activity cardNo = PayTest.nextScreen();
        ((EditText) PayTest.view(cardNo, "ebpay_card_no_id")).setText(BindTest.DEBIT);
        System.out.println("TEXT=" + ((com.baidu.wallet.base.widget.DivisionEditText) PayTest.view(cardNo, "ebpay_card_no_id")).getRealText());
        System.out.println("ENABLED=" + PayTest.view(cardNo, "next_btn").isEnabled());
        PayTest.resetDoubleClick();
        PayTest.view(cardNo, "next_btn").performClick();
        Thread.sleep(2000);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("REQ=" + standIn.server.requests());
        System.out.println("TOAST=" + ShadowToast.getTextOfLatestToast());
        System.out.println("DLG=" + ShadowDialog.getLatestDialog());
        if (ShadowDialog.getLatestDialog() != null) System.out.println(FeatureHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        System.out.println("NEXT=" + FeatureHost.peek());
    }
}
