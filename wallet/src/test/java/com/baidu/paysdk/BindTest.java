/*
 * Tests for binding a card through doBind, adding a card inside doPay and counting bound cards,
 * driven as a host would call them. The flow runs from the card number screen through one or two
 * detail screens to the SMS screen. Each static helper fills one screen, resets the double-click
 * guard, taps next and returns the following screen from PayTest.nextScreen. bindBack stores the
 * status code in bindCode so tests can wait for it. setUp logs in a user whose uid keys the
 * server's SMS codes and cards.
 */
package com.baidu.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pay.BindBack;
import com.baidu.android.pay.UserInfoQueryListener;
import com.baidu.paysdk.ui.BindCardDetailActivity;
import com.baidu.paysdk.ui.BindCardDetailCredit2Activity;
import com.baidu.paysdk.ui.BindCardDetailCreditActivity;
import com.baidu.paysdk.ui.BindCardNoActivity;
import com.baidu.paysdk.ui.BindSmsActivity;
import com.baidu.paysdk.ui.PayResultActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.api.IWalletListener;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

import stubs.server.Wallet;
import stubs.server.WalletServer;

/** Binding a card (doBind, add card and pay) and the bound-card count, as a host calls them. */
@RunWith(RobolectricTestRunner.class)
public class BindTest {

    static final String DEBIT = "6222020200000000014";
    static final String CREDIT = "4367420000000000001";

    @Rule
    public StandIn standIn = new StandIn();

    FeatureHost host;
    Wallet.User user;
    /**
     * Null until the bind callback fires; tests wait until it is set.
     */
    Integer bindCode;

    final BindBack bindBack = new BindBack() {
        @Override
        public void onBindResult(int statusCode, String desc) {
            bindCode = statusCode;
        }
    };

    @Before
    public void setUp() {
        host = FeatureHost.install(standIn.server);
        user = host.login();
    }

    /**
     * Delegates to PayTest's lookup of a view by resource id name.
     */
    static View view(Activity a, String id) {
        return PayTest.view(a, id);
    }

    /** Fills a field of a bind screen when the screen shows it. */
    static void fill(Activity a, String id, String text) {
        View v = view(a, id);
        // Fields the screen lacks or hides are skipped, so the same helper serves debit and credit
        // detail screens.
        if (v != null && v.isShown()) {
            ((EditText) v).setText(text);
        }
    }

    /** Card number screen: types the number and goes on. */
    static Activity enterCardNo(Activity cardNo, String number) {
        ((EditText) view(cardNo, "ebpay_card_no_id")).setText(number);
        // The guard would swallow a tap that follows an earlier one too closely.
        PayTest.resetDoubleClick();
        view(cardNo, "next_btn").performClick();
        return PayTest.nextScreen();
    }

    /** Detail screen: holder, ID, phone (and expiry / CVV2 for credit), then the SMS screen. */
    static Activity enterDetails(Activity detail, boolean credit) {
        fill(detail, "ebpay_true_name_id", "张三");
        fill(detail, "id_card", "110101199001011234");
        fill(detail, "ebpay_mobile_phone_id", "13800000000");
        // Credit cards also take the expiry 1230 and a CVV2.
        if (credit) {
            fill(detail, "valid_data", "1230");
            fill(detail, "ebpay_cvv2_id", "123");
        }
        PayTest.resetDoubleClick();
        view(detail, "next_btn").performClick();
        return PayTest.nextScreen();
    }

    /** SMS screen: types the code the server sent and confirms. */
    void enterSms(Activity sms) {
        // Fails early if the flow reached a screen other than the SMS screen.
        assertTrue(sms instanceof BindSmsActivity);
        ((EditText) view(sms, "ebpay_message_vcode_id")).setText(standIn.server.wallet.smsCodes.get(user.uid));
        PayTest.resetDoubleClick();
        view(sms, "ebpay_next_btn").performClick();
    }

    @Test
    public void doBindDebitCard() {
        BaiduWallet.getInstance().doBind(FeatureHost.app(), bindBack, new HashMap());
        Activity cardNo = PayTest.nextScreen();
        assertTrue(cardNo instanceof BindCardNoActivity);

        Activity detail = enterCardNo(cardNo, DEBIT);
        assertTrue(detail instanceof BindCardDetailActivity);
        assertTrue(FeatureHost.texts(detail).contains("工商银行"));
        Activity sms = enterDetails(detail, false);

        // The code sent is checked: another one is refused and binds nothing.
        StandIn.idleUntil(() -> standIn.server.wallet.smsCodes.containsKey(user.uid), 10000);
        // Chooses a code that differs from the one sent: 111111 when 000000 was sent, otherwise
        // 000000.
        String sent = standIn.server.wallet.smsCodes.get(user.uid);
        ((EditText) view(sms, "ebpay_message_vcode_id")).setText(sent.equals("000000") ? "111111" : "000000");
        PayTest.resetDoubleClick();
        view(sms, "ebpay_next_btn").performClick();
        // The wrong code brings up the error dialog and binds no card; dismissing it lets the
        // right code be entered on the same screen.
        PayRulesTest.awaitDialog("短信验证码错误");
        assertTrue(standIn.server.wallet.cardsOf(user).isEmpty());
        ShadowDialog.getLatestDialog().dismiss();
        enterSms(sms);

        StandIn.idleUntil(() -> bindCode != null, 10000);
        // Status 0 reports a completed bind.
        assertEquals(Integer.valueOf(0), bindCode);
        List<Wallet.Card> cards = standIn.server.wallet.cardsOf(user);
        assertEquals(1, cards.size());
        assertEquals(DEBIT, cards.get(0).cardNo);
        assertEquals("13800000000", cards.get(0).mobile);
    }

    @Test
    public void creditCardAsksExpiryAndCvv() {
        BaiduWallet.getInstance().doBind(FeatureHost.app(), bindBack, new HashMap());
        Activity detail = enterCardNo(PayTest.nextScreen(), CREDIT);
        assertTrue(detail instanceof BindCardDetailCreditActivity);
        Activity next = enterDetails(detail, true);
        // The credit details may be split over a second screen, which is filled with the same
        // helper.
        if (next instanceof BindCardDetailCredit2Activity) {
            next = enterDetails(next, true);
        }
        enterSms(next);

        StandIn.idleUntil(() -> bindCode != null, 10000);
        assertEquals(Integer.valueOf(0), bindCode);
        // The bound credit card keeps the expiry that was entered.
        assertEquals("1230", standIn.server.wallet.cardsOf(user).get(0).validDate);
    }

    @Test
    public void debitCardWithoutChannelInfoOpensDetail() {
        // card_info answers with only a card type of 2 and nothing else; the debit detail screen
        // still opens.
        standIn.server.on("/_u/paysdk/card_info", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                return WalletServer.map("card_info", WalletServer.map("card_type", 2));
            }
        });
        BaiduWallet.getInstance().doBind(FeatureHost.app(), bindBack, new HashMap());
        Activity detail = enterCardNo(PayTest.nextScreen(), DEBIT);
        assertTrue(detail instanceof BindCardDetailActivity);
    }

    @Test
    public void malformedCardNumberIsRefused() {
        BaiduWallet.getInstance().doBind(FeatureHost.app(), bindBack, new HashMap());
        Activity cardNo = PayTest.nextScreen();

        ((EditText) view(cardNo, "ebpay_card_no_id")).setText("");
        // An empty card number keeps next disabled.
        assertFalse(view(cardNo, "next_btn").isEnabled());

        ((EditText) view(cardNo, "ebpay_card_no_id")).setText("6222020200000000015");
        // This number differs from DEBIT only in its last digit and is reported as wrong.
        PayTest.resetDoubleClick();
        view(cardNo, "next_btn").performClick();
        // Waits past the loading dialog for the error dialog.
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof com.baidu.wallet.base.widget.LoadingDialog), 10000);
        assertNotNull(FeatureHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "银行卡号有误，请核对后重新输入"));
        assertTrue(standIn.server.wallet.cardsOf(user).isEmpty());

        // The action bar names the step; its back zone leaves the screen as the back key does,
        // reporting the bind cancelled.
        assertEquals(ResUtils.getString(cardNo, "ebpay_add_bankcard"),
                ((TextView) view(cardNo, "bdactionbar_title")).getText().toString());
        // Leaving through the back zone finishes the screen and reports the bind cancelled with
        // code 2.
        view(cardNo, "bdactionbar_left_zone").performClick();
        assertTrue(cardNo.isFinishing());
        assertEquals(Integer.valueOf(2), bindCode);
    }

    @Test
    public void doBindWithoutArgumentsOrLoginFails() {
        // Null arguments fail at once with -10, before any screen opens.
        BaiduWallet.getInstance().doBind(FeatureHost.app(), bindBack, null);
        assertEquals(Integer.valueOf(-10), bindCode);

        bindCode = null;
        // Clears the login on both the host and the account side so the wallet sees no user.
        host.bduss = null;
        com.baidu.wallet.base.datamodel.AccountManager.getInstance(FeatureHost.app()).logout();
        // A listener whose login always fails, so doBind cannot obtain a user and reports -5.
        BaiduWallet.getInstance().initWallet(new IWalletListener() {
            public boolean isLogin() {
                return false;
            }

            public String getLoginToken() {
                return "";
            }

            public int getLoginType() {
                return 0;
            }

            public java.util.Map getLoginData() {
                return null;
            }

            public void login(ILoginBackListener l) {
                l.onFail(0, "");
            }

            public void startPage(String url) {
            }

            public void handlerWalletError(int errorCode) {
            }

            public void onLoginChanaged(android.content.Context c, java.util.Map data) {
            }
        }, FeatureHost.app());
        BaiduWallet.getInstance().doBind(FeatureHost.app(), bindBack, new HashMap());
        assertEquals(Integer.valueOf(-5), bindCode);
    }

    @Test
    public void doPayWithoutCardAddsCardAndPays() {
        // With a zero balance the pay needs a card, so doPay opens the first-card bind screens.
        user.balance = 0;
        PayTest.Result result = new PayTest.Result();
        BaiduWallet.getInstance().doPay(FeatureHost.app(), PayTest.order("N1", 1500, ""), result);
        Activity cardNo = PayTest.nextScreen();
        assertTrue(cardNo instanceof BindCardNoActivity);
        // bind_is_first marks the bind as part of the pay flow.
        assertTrue(cardNo.getIntent().getBooleanExtra("bind_is_first", false));

        enterSms(enterDetails(enterCardNo(cardNo, DEBIT), false));
        Activity done = PayTest.nextScreen();
        assertTrue(done instanceof PayResultActivity);
        view(done, "pay_success_bt").performClick();

        assertEquals(Integer.valueOf(0), result.code);
        // The pay went to card_pay with pay_mode new_card, and the card it used is now bound.
        assertEquals("new_card", standIn.server.lastRequest("/_u/paysdk/card_pay").param("pay_mode"));
        assertEquals(1, standIn.server.wallet.cardsOf(user).size());
    }

    @Test
    public void smsScreenOpenedWithoutItsRequestsCancels() {
        user.balance = 0;
        PayTest.Result result = new PayTest.Result();
        BaiduWallet.getInstance().doPay(FeatureHost.app(), PayTest.order("N2", 1500, ""), result);
        Activity sms = enterDetails(enterCardNo(PayTest.nextScreen(), DEBIT), false);

        // Opened again once the pay request is gone, the screen cancels the pay.
        BeanRequestCache.getInstance().removeBeanRequestFromCache("key_pay_request");
        // A fresh SMS screen finds no pay request in the cache, finishes at once and reports the
        // pay cancelled with code 2; the open SMS screen finishes too.
        assertTrue(Robolectric.buildActivity(BindSmsActivity.class).setup().get().isFinishing());
        assertEquals(Integer.valueOf(2), result.code);
        assertTrue(sms.isFinishing());
        // The cancel cleared the cache: with no bind request either, it closes too.
        assertTrue(Robolectric.buildActivity(BindSmsActivity.class).setup().get().isFinishing());
    }

    @Test
    public void getBindCardAmountCountsBoundCards() {
        standIn.server.wallet.addCard(user, DEBIT, "工商银行", "ICBC", 2, "张三", "110101199001011234", "13800000000");
        // The sentinel -2 is distinct from -1, the logged-out result, so the wait can tell that an
        // answer has arrived.
        final int[] count = {-2};
        UserInfoQueryListener listener = new UserInfoQueryListener() {
            @Override
            public void onQueryComplete(int c) {
                count[0] = c;
            }
        };
        BaiduWallet.getInstance().getBindCardAmount(FeatureHost.app(), listener);
        StandIn.idleUntil(() -> count[0] != -2, 10000);
        assertEquals(1, count[0]);

        count[0] = -2;
        host.bduss = null;
        com.baidu.wallet.base.datamodel.AccountManager.getInstance(FeatureHost.app()).logout();
        BaiduWallet.getInstance().getBindCardAmount(FeatureHost.app(), listener);
        StandIn.idleUntil(() -> count[0] != -2, 10000);
        // After logout the count comes back as -1.
        assertEquals(-1, count[0]);
    }
}
