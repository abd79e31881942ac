/*
 * Drives the transfer screens end to end under Robolectric, checking both what each screen shows
 * and what the server behind the StandIn rule recorded: requests, balances, payees and records.
 * setUp logs a user in against that server before each test, so every flow runs with a session and
 * its requests carry the BDUSS cookie. The helpers chain one after another: openHome starts the
 * transfer entry and waits for the payee history, next types an account and opens the screen it
 * leads to, and payByBalance completes the pay screens. Finished screens hand their results back
 * one level at a time through Screens.returnResult.
 */
package com.baidu.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.paysdk.ui.PayResultActivity;
import com.baidu.paysdk.ui.PwdPayActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.widget.PullToRefreshListView;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Wallet;
import stubs.server.WalletServer;

/** The transfer jobs, each started from BaiduWallet.doWalletSuperTransfer against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Its server field is the one setUp installs into the host and that the assertions read back:
     * lastRequest, requests, the wallet's users, payees and records, and handlers set with on.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private Application app;
    /**
     * The logged-in sender. transferToWalletAccount reads its balance after the pay to see the
     * money leave the account.
     */
    private Wallet.User user;

    @Before
    public void setUp() {
        app = FeatureHost.app();
        user = FeatureHost.install(standIn.server).login();
    }

    /**
     * Fails the test unless the proxy that opens hosts the transfer home page. It waits until the
     * history list has an adapter, because tests that count rows or press next need the history
     * loaded first.
     */
    private Screens.Opened openHome() {
        BaiduWallet.getInstance().doWalletSuperTransfer(app);
        Screens.Opened home = Screens.openNext();
        assertTrue(home.hosted() instanceof TransferHomePageActivity);
        final ListView history = (ListView) view(home, "bd_wallet_payee_history_listview");
        StandIn.idleUntil(() -> history.getAdapter() != null, 10000);
        return home;
    }

    /**
     * Views are found on the activity the Opened record holds, by resource name through ResUtils,
     * so callers name ids as strings rather than R constants.
     */
    private static View view(Screens.Opened s, String id) {
        return s.activity.findViewById(ResUtils.id(s.activity, id));
    }

    private static void type(Screens.Opened s, String id, String text) {
        ((EditText) view(s, id)).setText(text);
    }

    /**
     * Checks that the button is enabled first, so a form whose input has not enabled the button
     * fails with the id in the message.
     */
    private static void click(Screens.Opened s, String id) {
        assertTrue(id + " enabled", view(s, id).isEnabled());
        view(s, id).performClick();
    }

    /** Enters an account on the home page and opens the screen it leads to. */
    private Screens.Opened next(Screens.Opened from, String account) {
        type(from, "bd_wallet_payee_account", account);
        click(from, "bd_wallet_transfer_main_next_btn");
        // openNext waits up to 10 s for the screen the click starts, so an account query that
        // never answers fails here.
        return Screens.openNext();
    }

    /** Clicks a button guarded by CheckUtils.isFastDoubleClick (its last click time is static). */
    private static void clickOnce(Screens.Opened s, String id) {
        // The guard compares against one static time shared by every guarded button, so a click
        // soon after another, even one from an earlier test, could be dropped. Zeroing that time
        // first makes this click count.
        resetFastClick();
        view(s, id).performClick();
    }

    private static void resetFastClick() {
        try {
            // Writes the private static field by reflection; if the field is renamed, the lookup
            // fails with the AssertionError below.
            java.lang.reflect.Field f = com.baidu.wallet.core.utils.CheckUtils.class.getDeclaredField("lastClickTime");
            f.setAccessible(true);
            f.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The pay flow the screen started: password screen by balance, then the result page, returned. */
    private Activity payByBalance() {
        // The confirm click starts the pay screen as a plain activity, so the test checks the
        // activity itself rather than going through hosted().
        Screens.Opened pay = Screens.openNext();
        assertTrue(pay.activity instanceof PwdPayActivity);
        resetFastClick();
        ((EditText) pay.activity.findViewById(ResUtils.id(app, "pwd_input"))).setText("123456");
        // Typing the six digits is enough to move on: no button is clicked before the result page
        // is awaited.
        Screens.Opened result = Screens.openNext();
        assertTrue(result.activity instanceof PayResultActivity);
        result.activity.findViewById(ResUtils.id(app, "pay_success_bt")).performClick();
        // Idling runs the main-looper work posted by the click, so the confirm screen's result
        // code and finishing state are set before the caller asserts them.
        shadowOf(Looper.getMainLooper()).idle();
        return result.activity;
    }

    @Test
    public void homeListsPastPayees() {
        Screens.Opened home = openHome();
        ListView history = (ListView) view(home, "bd_wallet_payee_history_listview");
        // Expects two past payees. The BDUSS cookie on the history request shows that the session
        // from setUp was sent with it.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals(View.VISIBLE, view(home, "bd_wallet_payee_account_triggle").getVisibility());
        assertNotNull(standIn.server.lastRequest("/_u/transfer/history").cookie("BDUSS"));
    }

    @Test
    public void offlineShowsNoNetworkToast() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the entry point shows only a toast and starts no screen;
        // nextStarted returns null.
        shadowOf(cm).setActiveNetworkInfo(null);
        BaiduWallet.getInstance().doWalletSuperTransfer(app);
        assertNull(Screens.nextStarted());
        assertEquals(ResUtils.getString(app, "ebpay_no_network"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transferToWalletAccount() {
        Screens.Opened home = openHome();
        // A number that belongs to a wallet user leads to the account screen. The payee's name
        // comes from the account_config answer, and the test reads that request's account
        // parameter through decrypted().
        final Screens.Opened account = next(home, "13900000002");
        assertTrue(account.hosted() instanceof TransferAccountActivity);
        assertEquals("王五", ((TextView) view(account, "wallet_truename")).getText().toString());
        assertEquals("13900000002", standIn.server.lastRequest("/_u/transfer/account_config").decrypted("account"));

        // 12.5 goes out as 1250 in the order's amount (hundredths). The balances below move by
        // that same 1250: the sender's 100000 becomes 98750 and the payee's balance becomes 1250.
        type(account, "wallet_transfer_amount", "12.5");
        click(account, "bd_wallet_transfer_account_nextbtn");
        final Screens.Opened confirm = Screens.openNext();
        assertTrue(confirm.hosted() instanceof TransferAccountConfirmActivity);
        clickOnce(confirm, "bd_wallet_transfer_gotopay_btn");
        payByBalance();

        WalletServer.Request order = standIn.server.lastRequest("/_u/transfer/account_order");
        assertEquals("1250", order.param("amount"));
        assertEquals("13900000002", order.decrypted("payee_account"));
        // The money moved and the transfer shows, done, in the sender's records.
        assertEquals(100000 - 1250, user.balance);
        assertEquals(1250, standIn.server.wallet.users.get("20002").balance);
        Wallet.Record rec = standIn.server.wallet.recordsOf(user, false).get(0);
        assertEquals(10, rec.bizType);
        assertEquals(3, rec.state);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm.activity).getResultCode());
        assertTrue(confirm.activity.isFinishing());
        // Results go back one level at a time. The confirm screen's RESULT_OK finishes the account
        // screen, and the account screen's result then finishes home; skipping a level would leave
        // that screen open.
        Screens.returnResult(confirm, account.activity);
        assertTrue(account.activity.isFinishing());
        Screens.returnResult(account, home.activity);
        assertTrue(home.activity.isFinishing());

        // The day's quota left falls by the transfer; the balance history lists it.
        Screens.Opened again = next(openHome(), "13900000002");
        view(again, "bd_wallet_transfer_info_img").performClick();
        // The info click shows the quota dialog, but Robolectric prepares a dialog only before its
        // first onCreate, so onPrepareDialog is called by hand with id 100 to fill in the quota
        // left after this transfer.
        again.hosted().onPrepareDialog(100, ShadowDialog.getLatestDialog());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("当日2987元"));
        // The balance entry and its history are separate screens. 987.50 is the 98750 balance
        // above, shown with two decimals.
        BaiduWallet.getInstance().accessWalletBalance(app);
        Activity balance = FeatureHost.nextScreen();
        StandIn.idleUntil(() -> FeatureHost.texts(balance).contains("987.50"), 10000);
        FeatureHost.clickPast(balance, "bd_wallet_balance_history");
        Activity history = FeatureHost.nextScreen();
        StandIn.idleUntil(() -> FeatureHost.texts(history).contains("转账给王五"), 10000);
    }

    @Test
    public void transferToBankCard() {
        Screens.Opened home = openHome();
        final Screens.Opened card = next(home, "6227001234567890123");
        assertTrue(card.hosted() instanceof TransferBankCardActivity);
        final TextView bank = (TextView) view(card, "wallet_bankcard");
        // The bank name is filled in only after the card number is identified, so the test waits
        // for it before reading the hint with this card's single limit.
        StandIn.idleUntil(() -> "建设银行".equals(bank.getText().toString()), 10000);
        assertEquals("单笔最多可转1500元，手续费免费", ((TextView) view(card, "wallet_transfer_amount")).getHint().toString());

        // Robolectric's showDialog prepares a new dialog before its onCreate and never again (a
        // device creates it first and prepares it on every showing): prepare it once more.
        view(card, "transfer_info_img").performClick();
        Dialog quota = ShadowDialog.getLatestDialog();
        assertTrue(quota.isShowing());
        card.hosted().onPrepareDialog(3853, quota);
        // The prepared dialog must show the 1500 single limit; it is dismissed so that the next
        // dialog lookup does not find it.
        assertTrue(texts(quota.getWindow().getDecorView()).contains("1500"));
        quota.dismiss();

        type(card, "wallet_username", "赵六");
        // 1500.01 is one hundredth over the 1500 single limit, so next only shows a toast and
        // opens nothing. 20 then passes.
        type(card, "wallet_transfer_amount", "1500.01");
        click(card, "wallet_transfer_nextbtn");
        assertEquals(ResUtils.getString(app, "wallet_transfer_above_oncequota_tips"), ShadowToast.getTextOfLatestToast());
        type(card, "wallet_transfer_amount", "20");
        click(card, "wallet_transfer_nextbtn");
        final Screens.Opened confirm = Screens.openNext();
        assertTrue(confirm.hosted() instanceof TransferConfirmActivity);
        clickOnce(confirm, "gotoPay_btn");
        // The result page shows when the money arrives.
        TextView arrival = (TextView) payByBalance().findViewById(ResUtils.id(app, "ebpay_maininfo_sub_tip"));
        assertEquals(View.VISIBLE, arrival.getVisibility());
        assertEquals("2小时内", arrival.getText().toString());

        WalletServer.Request order = standIn.server.lastRequest("/_u/transfer/bankcard_order");
        // 20 is sent as 2000 hundredths, together with the bank code that identification returned
        // for the card.
        assertEquals("2000", order.param("amount"));
        assertEquals("CCB", order.param("bank_code"));
        assertTrue(confirm.activity.isFinishing());
        Screens.returnResult(confirm, card.activity);
        assertTrue(card.activity.isFinishing());
        // The paid transfer is now the newest payee; its detail in the records names the payee.
        assertEquals("6227001234567890123", standIn.server.wallet.payees.get(standIn.server.wallet.payees.size() - 1).account);
        // checkTransRecords opens the records screen directly. The pull-to-refresh wrapper holds
        // the real ListView, which is what gets clicked.
        BaiduWallet.getInstance().checkTransRecords(app, false);
        Activity records = FeatureHost.nextScreen();
        ListView list = ((PullToRefreshListView) records.findViewById(ResUtils.id(app, "bd_wallet_pull_up_view")))
                .getRefreshableView();
        // The load-more footer counts in the adapter: wait for a row of the records.
        StandIn.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount(), 10000);
        // Row 0 is the newest record, this transfer. Its detail page loads on its own, so the test
        // waits for the result tip before reading it.
        list.performItemClick(null, 0, 0);
        StandIn.idleUntil(() -> records.findViewById(ResUtils.id(app, "bd_wallet_result_tip")) != null, 10000);
        assertEquals("转账给赵六 建设银行", ((TextView) records.findViewById(ResUtils.id(app, "bd_wallet_result_tip")))
                .getText().toString());
    }

    @Test
    public void unknownBankIsPickedInBankSearchWithoutClosingTheForm() {
        Screens.Opened home = openHome();
        Screens.Opened card = next(home, "6200001234567890");
        final TextView bank = (TextView) view(card, "wallet_bankcard");
        // An unknown prefix still sends an identify_bank request, but the answer names no bank, so
        // the field stays empty until the user picks one.
        StandIn.idleUntil(() -> standIn.server.lastRequest("/_u/transfer/identify_bank") != null, 10000);
        assertEquals("", bank.getText().toString());

        view(card, "wallet_transfer_bank_layout").performClick();
        Screens.Opened search = Screens.openNext();
        assertTrue(search.hosted() instanceof BankSearchActivity);
        type(search, "bd_wallet_bank_search", "招商");
        ListView list = (ListView) view(search, "bd_wallet_bank_list");
        // Typing filters the bank list as the text changes; exactly one bank must match.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(search.activity.isFinishing());
        // The pick finishes the search without RESULT_OK, yet the test expects the form to take
        // the chosen bank anyway.
        assertFalse(shadowOf(search.activity).getResultCode() == Activity.RESULT_OK);

        // Pausing and resuming around the result copies a device, where the form is paused while
        // the search covers it. The form must stay open and keep the chosen bank.
        card.controller.pause();
        Screens.returnResult(search, card.activity);
        card.controller.resume();
        assertFalse(card.activity.isFinishing());
        assertEquals("招商银行", bank.getText().toString());
    }

    /** Amount rules of the account screen: decimals, 0, over the single limit, over the day's limit. */
    @Test
    public void accountAmountRules() {
        // The limits are in hundredths, like order amounts: 300000 single and 200000 for the day,
        // that is 3000 and 2000. So 3000.5 breaks the single limit, while 2500 passes it and
        // breaks only the day's quota.
        standIn.server.on("/_u/transfer/account_config", r -> WalletServer.map(
                "payee_info", WalletServer.map("payee_recv_type", "1", "payee_true_name", "王五"),
                "user_quota", WalletServer.map("single_limit", "300000", "quota", "200000")));
        Screens.Opened home = openHome();
        Screens.Opened account = next(home, "13900000002");
        EditText amount = (EditText) view(account, "wallet_transfer_amount");

        amount.setText("1.234");
        // The field keeps at most two decimals: 1.234 is cut to 1.23 as it is set.
        assertEquals("1.23", amount.getText().toString());

        String[][] cases = {
            {"0", "wallet_transfer_illega_account"},
            {"3000.5", "wallet_transfer_above_oncequota_tips"},
            {"2500", "wallet_transfer_above_dayquota_tips"},
        };
        for (String[] c : cases) {
            amount.setText(c[0]);
            view(account, "bd_wallet_transfer_account_nextbtn").performClick();
            // The amount is the assertion message, so a failing case names itself. Each case is
            // checked against the latest toast.
            assertEquals(c[0], ResUtils.getString(app, c[1]), ShadowToast.getTextOfLatestToast());
        }
        // No case may start the confirm screen.
        assertNull(Screens.nextStarted());
    }

    /** A config without the user's quota opens the account screen with the built-in limits. */
    @Test
    public void accountConfigWithoutQuotaKeepsTheDefaultLimits() {
        standIn.server.on("/_u/transfer/account_config", r -> WalletServer.map(
                "payee_info", WalletServer.map("payee_recv_type", "1", "payee_true_name", "王五")));
        Screens.Opened account = next(openHome(), "13900000002");
        // Without user_quota, the hint still shows the 1500 single limit, the same value the card
        // screen showed.
        assertEquals("单笔最多可转1500元", ((EditText) view(account, "wallet_transfer_amount")).getHint().toString());
    }

    /**
     * The payee types of the account query: no real name, phone or e-mail without wallet; the
     * dialog's button goes on to the amount, except for an e-mail.
     */
    @Test
    public void accountTypesOfTheHomePage() {
        Screens.Opened home = openHome();
        String[][] cases = {
            {"13900000001", "wallet_transfer_unrealname_has_passid", "goes on"},
            {"13912345678", "wallet_transfer_no_passid_is_phone", "goes on"},
            {"nobody@example.com", "wallet_transfer_no_passid_is_email", "stops"},
        };
        for (String[] c : cases) {
            // Comparing the request count before and after shows that each press queried the
            // server again.
            int before = standIn.server.requests().size();
            type(home, "bd_wallet_payee_account", c[0]);
            click(home, "bd_wallet_transfer_main_next_btn");
            // The dialog shows only after the query returns, so the test waits for a dialog that
            // is showing and holds the expected message.
            StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()
                    && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                            .contains(ResUtils.getString(app, c[1])), 10000);
            assertTrue(standIn.server.requests().size() > before);
            // The dialog's button is found by its label text, then pressed, and the dialog must
            // close.
            FeatureHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    ResUtils.getString(app, "ebpay_know")).performClick();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // The e-mail payee stops at the dialog; the other two types open the account screen.
            if (c[2].equals("goes on")) {
                assertTrue(Screens.openNext().hosted() instanceof TransferAccountActivity);
            } else {
                assertNull(Screens.nextStarted());
            }
        }
    }

    /** All texts shown in a view tree, joined. */
    static String texts(View v) {
        // Texts are gathered depth first, each followed by a newline. Buttons and edit texts are
        // TextViews, so their labels and input count too.
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}
