/*
 * Drives the wallet's personal pages end to end under Robolectric against the StandIn server. Each
 * test seeds the server's Wallet with users, records or cards, opens a page through a BaiduWallet
 * entry point, and walks the screens with FeatureHost. It then checks the views, the requests the
 * server saw and the record states. Records are added as addRecord(user, business type, state,
 * name, amount in hundredths, flag), and the list shows them newest first, so each test's list
 * positions reverse the order the records were added. Loading goes through server round trips, so
 * waits poll with StandIn.idleUntil under a time limit.
 */
package com.baidu.personal;

import static com.baidu.wallet.testing.FeatureHost.app;
import static com.baidu.wallet.testing.FeatureHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pay.UserInfoQueryListener;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.storage.PayPreferences;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.widget.PullToRefreshListView;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.server.Wallet;
import stubs.server.WalletServer;

/** Personal: bank cards, transaction records and their detail, receiving a transfer, the waiting count. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

    /**
     * Path of the records list request; its pn parameter is the zero-based page asked for.
     */
    private static final String LIST = "/_u/wireless/trans_list";

    /**
     * JUnit applies this rule around every test, so each test gets its own server to seed and
     * reprogram.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private FeatureHost host;

    private Wallet wallet;

    @Before
    public void setUp() {
        // The host is tied to this test's server, and wallet is that server's store, so anything
        // seeded through it is what the pages load.
        host = FeatureHost.install(standIn.server);
        wallet = standIn.server.wallet;
    }

    /**
     * The first screen the records flow starts is passed over, and the second, the records page,
     * is returned.
     */
    private Activity openRecords() {
        BaiduWallet.getInstance().checkTransRecords(app(), false);
        FeatureHost.next();
        return FeatureHost.next();
    }

    /**
     * The records sit in a PullToRefreshListView; the plain ListView inside it holds the adapter
     * and takes the item clicks.
     */
    private static ListView list(Activity page) {
        return ((PullToRefreshListView) page.findViewById(ResUtils.id(page, "bd_wallet_pull_up_view")))
                .getRefreshableView();
    }

    /** Records in the list (without the load-more footer). */
    private static int shown(Activity page) {
        ListView lv = list(page);
        // Once the load-more footer is attached, the adapter is a HeaderViewListAdapter whose
        // count includes it, so the wrapped adapter is counted instead: 10 records plus the footer
        // count 11 outside but 10 here.
        return lv.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount()
                : lv.getAdapter().getCount();
    }

    /** Opens the record at position in the detail page. */
    private static void openDetail(final Activity page, int position) {
        // The click goes through the list with no row view. The detail opens inside the same
        // activity, so the wait is for its transaction-number view to appear, up to 5 seconds.
        list(page).performItemClick(null, position, position);
        StandIn.idleUntil(() -> page.findViewById(ResUtils.id(page, "bd_wallet_trans_no")) != null, 5000);
    }

    /** Back from the detail page to the list. */
    private static void back(final Activity page) {
        // Waiting for the transaction-number view to go keeps the next openDetail from finding the
        // old detail's view.
        page.onBackPressed();
        StandIn.idleUntil(() -> page.findViewById(ResUtils.id(page, "bd_wallet_trans_no")) == null, 5000);
    }

    private static View button(Activity page, String name) {
        return page.findViewById(ResUtils.id(page, name));
    }

    @Test
    public void transRecordsPageThroughTheServersRecords() {
        Wallet.User u = host.login();
        // Twelve records overflow the first page: the request with pn 0 fills 10 rows, and the
        // last 2 come with pn 1, for 12 in all.
        for (int i = 0; i < 12; i++) {
            wallet.addRecord(u, 1, 3, "商品" + i, -100 - i, true);
        }
        final Activity page = openRecords();
        // The adapter is null until the first page arrives, so it is checked before counting.
        StandIn.idleUntil(() -> list(page).getAdapter() != null && shown(page) == 10, 5000);
        assertEquals("0", standIn.server.lastRequest(LIST).param("pn"));
        // The newest record comes first.
        assertTrue(texts(page).contains("商品11"));

        // Scrolling to the end asks for the next page, which is appended.
        ListView lv = list(page);
        // Selecting index 9, the last loaded row, and then reporting an idle scroll state is what
        // lets the list see it reached its end and ask for the next page.
        lv.setSelection(9);
        FeatureHost.idle();
        ((PullToRefreshListView) page.findViewById(ResUtils.id(page, "bd_wallet_pull_up_view")))
                .onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        StandIn.idleUntil(() -> shown(page) == 12, 5000);
        assertEquals("1", standIn.server.lastRequest(LIST).param("pn"));
    }

    @Test
    public void checkTransRecordsLogsInAndAsksThePasswordWhenProtected() {
        // defaultUser is not logged in through host.login here, so the records flow has to log in
        // by itself.
        Wallet.User u = wallet.defaultUser();
        wallet.addRecord(u, 1, 3, "咖啡", -1200, true);
        // A fresh session: nothing has cached the user's data (his password state) yet.
        PayPreferences.putBoolean(app(), PayPreferences.KEY_PRIVACY_PROTECTION, true);
        // With privacy protection on and this cache flag set, the records open only after the pay
        // password.
        PayDataCache.getInstance().setmPpHome(true);
        BaiduWallet.getInstance().checkTransRecords(app());
        // No screen has started before the password is typed.
        assertNull(FeatureHost.peek());
        FeatureHost.typePwd(app(), u.payPassword);
        final Activity page = FeatureHost.nextScreen();
        StandIn.idleUntil(() -> texts(page).contains("咖啡"), 5000);
        // The check carried the password typed.
        WalletServer.Request check = standIn.server.lastRequest("/_u/paysdk/check_password");
        // The request carries pay_password together with a seed; pwdMatches checks the pair
        // against the user's password.
        assertTrue(Wallet.pwdMatches(u, check.param("pay_password"), check.param("seed")));
    }

    @Test
    public void detailButtonsFollowStateAndBusinessType() {
        Wallet.User u = host.login();
        // Newest first, the list reads: the received transfer at 0, the card transfer at 1, the
        // finished payment at 2, the transfer on its way at 3 and the account transfer at 4.
        Wallet.Record toAccount = wallet.addRecord(u, 10, 1, "转账给王五", -2000, false);
        Wallet.Record onItsWay = wallet.addRecord(u, 9, 2, "转账给赵六", -800, false);
        wallet.addRecord(u, 1, 3, "已完成", -100, true);
        Wallet.Record transfer = wallet.addRecord(u, 9, 1, "转账给李四", -5000, false);
        // The unpaid transfer's payUrl carries its own order number.
        transfer.payUrl = "sp_no=1&order_no=" + transfer.orderNo + "&goods_name=t&total_amount=5000";
        // receivedFlag "1" lets receiving skip the SMS step, as
        // receivingWithoutSmsShowsTheResultAtOnce also shows.
        wallet.addRecord(u, 11, 9, "来自王五的转账", 3000, false).receivedFlag = "1";
        final Activity page = openRecords();
        StandIn.idleUntil(() -> list(page).getAdapter() != null && shown(page) == 5, 5000);

        // A received transfer waiting for the user: one button, "confirm receipt".
        openDetail(page, 0);
        assertEquals(View.VISIBLE, button(page, "bd_wallet_pay").getVisibility());
        assertEquals(View.GONE, button(page, "bd_wallet_close_trans").getVisibility());
        assertEquals(ResUtils.getString(page, "wallet_transfer_sure_receive"),
                ((TextView) button(page, "bd_wallet_pay")).getText().toString());
        back(page);

        // Unpaid transfers, to a card (biz 9) and to a wallet account (biz 10): pay and close;
        // closing marks each cancelled on the server and here.
        for (final Wallet.Record unpaid : new Wallet.Record[] {transfer, toAccount}) {
            // Position 1 is the card transfer and position 4 the account transfer, by the
            // newest-first order.
            openDetail(page, unpaid == transfer ? 1 : 4);
            assertEquals(View.VISIBLE, button(page, "bd_wallet_pay").getVisibility());
            assertEquals(View.VISIBLE, button(page, "bd_wallet_close_trans").getVisibility());
            button(page, "bd_wallet_close_trans").performClick();
            // Robolectric prepares a dialog only when it creates it (a device, on every showing).
            Dialog confirm = ShadowDialog.getLatestDialog();
            ((BaseActivity) page).onPrepareDialog(20, confirm);
            confirm.findViewById(ResUtils.id(page, "positive_btn")).performClick();
            // The wait needs both the server's record in state 5 and the close button gone, so the
            // server and the page have both caught up before the next check.
            StandIn.idleUntil(() -> unpaid.state == 5
                    && button(page, "bd_wallet_close_trans").getVisibility() == View.GONE, 5000);
            assertEquals(View.GONE, button(page, "bd_wallet_pay").getVisibility());
            back(page);
        }

        // A finished payment: no button.
        openDetail(page, 2);
        assertEquals(View.GONE, button(page, "bd_wallet_pay").getVisibility());
        assertEquals(View.GONE, button(page, "bd_wallet_close_trans").getVisibility());
        back(page);

        // A transfer on its way: no button; its expected time opens the transfer's steps.
        openDetail(page, 3);
        assertEquals(View.GONE, button(page, "bd_wallet_pay").getVisibility());
        button(page, "bd_wallet_extra1_layout").performClick();
        StandIn.idleUntil(() -> button(page, "bd_wallet_process_layout") != null, 5000);
        // The steps page shows the on-its-way record's own time, compared here in HH:mm:ss form.
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(onItsWay.time)),
                ((TextView) button(page, "bd_wallet_pay_time")).getText().toString());
    }

    @Test
    public void receivingATransferChecksTheSmsCode() {
        Wallet.User u = host.login();
        // The record starts in state 9, which a successful receipt turns into 3. Its amount of
        // 5000 hundredths shows as 50.00 on the result.
        Wallet.Record rec = wallet.addRecord(u, 11, 9, "来自李四的转账", 5000, false);
        // receivedFlag "0" sends the receipt through the SMS screen.
        rec.receivedFlag = "0";
        rec.recvCardNum = "6222020000001234";
        rec.recvMobile = u.phone;
        final Activity page = openRecords();
        StandIn.idleUntil(() -> list(page).getAdapter() != null && shown(page) == 1, 5000);
        openDetail(page, 0);
        button(page, "bd_wallet_pay").performClick();

        final Activity sms = FeatureHost.next();
        // The SMS screen asks the server to send a code and names the transfer by its order number
        // in idt.
        StandIn.idleUntil(() -> standIn.server.lastRequest("/_u/wireless/transfer/recv_sms") != null, 5000);
        assertEquals(rec.orderNo, standIn.server.lastRequest("/_u/wireless/transfer/recv_sms").param("idt"));
        final TextView code = (TextView) sms.findViewById(ResUtils.id(sms, "ebpay_message_vcode_id"));
        final TextView error = (TextView) sms.findViewById(ResUtils.id(sms, "ebpay_error_tip"));

        // A wrong code shows the error tip and leaves the record in state 9.
        code.setText("000000");
        button(sms, "ebpay_next_btn").performClick();
        StandIn.idleUntil(() -> error.getVisibility() == View.VISIBLE
                && error.getText().toString().contains("验证码错误"), 5000);
        assertEquals(9, rec.state);

        // The server keeps the code it sent per user in smsCodes.
        code.setText(wallet.smsCodes.get(u.uid));
        button(sms, "ebpay_next_btn").performClick();
        StandIn.idleUntil(() -> rec.state == 3 && FeatureHost.peek() != null, 5000);
        Activity result = FeatureHost.next();
        assertTrue(texts(result).contains("收款成功"));
        assertTrue(texts(result).contains("50.00"));
    }

    @Test
    public void receivingWithoutSmsShowsTheResultAtOnce() {
        Wallet.User u = host.login();
        Wallet.Record rec = wallet.addRecord(u, 11, 9, "来自王五的转账", 3000, false);
        rec.receivedFlag = "1";
        final Activity page = openRecords();
        StandIn.idleUntil(() -> list(page).getAdapter() != null && shown(page) == 1, 5000);
        openDetail(page, 0);
        button(page, "bd_wallet_pay").performClick();
        StandIn.idleUntil(() -> rec.state == 3 && FeatureHost.peek() != null, 5000);
        assertTrue(texts(FeatureHost.next()).contains("收款成功"));
    }

    @Test
    public void waitingRecvCountComesFromTheServer() {
        // MIN_VALUE marks "no answer yet". The listener writes into an array because a local
        // captured by the anonymous class must be effectively final.
        final int[] got = {Integer.MIN_VALUE};
        UserInfoQueryListener listener = new UserInfoQueryListener() {
            @Override
            public void onQueryComplete(int count) {
                got[0] = count;
            }
        };
        BaiduWallet.getInstance().getWaitingRecvCount(app(), listener);
        // Logged out, the listener already holds -1 when the call returns, with no idling in
        // between.
        assertEquals(-1, got[0]);

        Wallet.User u = host.login();
        // Of these three received transfers, the two in state 9 are counted and the one in state 3
        // is not, giving 2.
        wallet.addRecord(u, 11, 9, "a", 100, false);
        wallet.addRecord(u, 11, 9, "b", 200, false);
        wallet.addRecord(u, 11, 3, "c", 300, false);
        got[0] = Integer.MIN_VALUE;
        BaiduWallet.getInstance().getWaitingRecvCount(app(), listener);
        StandIn.idleUntil(() -> got[0] != Integer.MIN_VALUE, 5000);
        assertEquals(2, got[0]);

        // A count that is not a number reaches the listener as -1.
        standIn.server.on("/_u/wireless/transfer/waiting_count", new WalletServer.Handler() {
            @Override
            public Object answer(WalletServer.Request r) {
                return WalletServer.map("count", "two");
            }
        });
        got[0] = Integer.MIN_VALUE;
        BaiduWallet.getInstance().getWaitingRecvCount(app(), listener);
        StandIn.idleUntil(() -> got[0] != Integer.MIN_VALUE, 5000);
        assertEquals(-1, got[0]);

        // With no active network, the listener gets -1 during the call, asserted without waiting.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        got[0] = Integer.MIN_VALUE;
        BaiduWallet.getInstance().getWaitingRecvCount(app(), listener);
        assertEquals(-1, got[0]);
    }

    @Test
    public void myBankCardsListsTheBoundCardsAndOpensADetail() {
        // Logged out: checkMyBankInfo logs in through the host first.
        Wallet.User u = wallet.defaultUser();
        // The card's last four digits, 1234, appear masked as ****1234 in the list and as ****
        // **** **** 1234 in the detail.
        wallet.addCard(u, "6225880000001234", "招商银行", "CMB", 2, u.trueName, "110101199001011234", u.phone);
        BaiduWallet.getInstance().checkMyBankInfo(app());
        // The first screen is the login through the host; the second is the bank card page.
        FeatureHost.next();
        final Activity page = FeatureHost.next();
        StandIn.idleUntil(() -> texts(page).contains("****1234"), 5000);
        assertEquals(View.VISIBLE, button(page, "wallet_my_bank_card_btn").getVisibility());
        assertEquals(View.GONE, button(page, "wallet_login").getVisibility());

        ((ViewGroup) button(page, "wallet_my_bank_layout")).getChildAt(0).performClick();
        StandIn.idleUntil(() -> texts(page).contains("**** **** **** 1234"), 5000);
        // The detail also shows the card's phone number with its middle digits masked.
        assertTrue(texts(page).contains("138****0000"));
        page.onBackPressed();
        // Waiting for the detail's full masked number to disappear shows the page is back on the
        // list.
        StandIn.idleUntil(() -> button(page, "wallet_my_bank_card_btn") != null
                && !texts(page).contains("**** **** **** 1234"), 5000);

        // Adding a card asks for the pay password first, then goes into the bind flow; the list
        // then shows the new card.
        button(page, "wallet_my_bank_card_btn").performClick();
        // The password answers the prompt the add-card button opened; the next started screen is
        // the bind flow's card-number entry.
        FeatureHost.typePwd(page, u.payPassword);
        StandIn.idleUntil(() -> FeatureHost.peek() != null, 5000);
        assertEquals("com.baidu.paysdk.ui.BindCardNoActivity", FeatureHost.peek().getComponent().getClassName());
        // Once bindDebitCard completes the bind, the list shows the new card's ****0014 beside
        // ****1234.
        FeatureHost.bindDebitCard(wallet, u, "6222020200000000014");
        StandIn.idleUntil(() -> texts(page).contains("****0014") && texts(page).contains("****1234"), 10000);
    }

    @Test
    public void unpaidOrderIsPaidFromItsDetail() {
        Wallet.User u = host.login();
        final Wallet.Record bill = wallet.addRecord(u, 5, 1, "话费充值50元", -5000, false);
        // The payUrl carries this bill's order number and a total of 5000, matching its amount.
        bill.payUrl = "sp_no=9000100001&order_no=" + bill.orderNo + "&goods_name=phone&total_amount=5000";
        final Activity page = openRecords();
        StandIn.idleUntil(() -> list(page).getAdapter() != null && shown(page) == 1, 5000);
        openDetail(page, 0);
        assertEquals(View.VISIBLE, button(page, "bd_wallet_pay").getVisibility());
        button(page, "bd_wallet_pay").performClick();

        Activity pay = FeatureHost.nextScreen();
        ((TextView) button(pay, "pwd_input")).setText(u.payPassword);
        Activity result = FeatureHost.nextScreen();
        FeatureHost.clickPast(result, "pay_success_bt");
        // After paying, the record is in state 3, and the balance drops by the 5000 paid, from
        // 100000 to 95000.
        assertEquals(3, bill.state);
        assertEquals(100000 - 5000, u.balance);
        // Back on the detail page, the pay result closes it and the list reloads page 0.
        FeatureHost.idle();
        // Pausing and resuming the page by hand runs its own pause and resume handling; the detail
        // then closes and the reloaded list shows the record as finished.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);
        StandIn.idleUntil(() -> page.findViewById(ResUtils.id(page, "bd_wallet_trans_no")) == null
                && texts(page).contains("交易成功"), 5000);
    }
}
