package com.baidu.balance;

import static com.baidu.wallet.testing.FeatureHost.app;
import static com.baidu.wallet.testing.FeatureHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.balance.state.WalletBannerCache;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.storage.PayPreferences;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.widget.PullToRefreshListView;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.server.Wallet;
import stubs.server.WalletServer;

/** Balance: the balance page, charge, withdraw, history, cashback, points and hasNewBalance. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    @Rule
    public StandIn standIn = new StandIn();

    private FeatureHost host;

    private Wallet wallet;

    private Wallet.User user;

    @Before
    public void setUp() {
        host = FeatureHost.install(standIn.server);
        wallet = standIn.server.wallet;
        user = host.login();
        // The last seen receive time is kept in a static copy; drop the one of an earlier test.
        WalletBannerCache.release(app());
    }

    private static View view(Activity a, String id) {
        return a.findViewById(ResUtils.id(a, id));
    }

    /** Clicks a view past the double-click guard of the screens. */
    private static void click(Activity a, String id) {
        try {
            java.lang.reflect.Field f = CheckUtils.class.getDeclaredField("lastClickTime");
            f.setAccessible(true);
            f.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        view(a, id).performClick();
    }

    /** accessWalletBalance up to the balance page with the server's answer drawn. */
    private Activity openBalance(final String shows) {
        BaiduWallet.getInstance().accessWalletBalance(app());
        final Activity page = nextScreen();
        StandIn.idleUntil(() -> texts(page).contains(shows), 5000);
        return page;
    }

    private Wallet.Card addCard() {
        return wallet.addCard(user, "6222020200000001234", "工商银行", "ICBC", 2, user.trueName,
                "110101199001011234", user.phone);
    }

    private static Activity nextScreen() {
        return FeatureHost.nextScreen();
    }

    @Test
    public void balancePageShowsAvailableAndFrozenAmounts() {
        user.frozen = 2500;
        Activity page = openBalance("1000.00");
        assertTrue(texts(page).contains("25.00"));
        assertEquals("/_u/paysdk/user_info", standIn.server.lastRequest("/_u/paysdk/user_info").path);
    }

    @Test
    public void privacyProtectionAsksThePasswordFirst() {
        // A fresh session: nothing has cached the user's data (his password state) yet.
        PayPreferences.putBoolean(app(), PayPreferences.KEY_PRIVACY_PROTECTION, true);
        PayDataCache.getInstance().setmPpHome(true);
        BaiduWallet.getInstance().accessWalletBalance(app());
        assertNull(FeatureHost.peek());
        FeatureHost.typePwd(app(), user.payPassword);
        final Activity page = nextScreen();
        StandIn.idleUntil(() -> texts(page).contains("1000.00"), 5000);
        assertEquals("/_u/paysdk/check_password", standIn.server.lastRequest("/_u/paysdk/check_password").path);
    }

    @Test
    public void chargeGoesThroughThePayFlowAndReloadsTheBalance() {
        addCard();
        Activity page = openBalance("1000.00");
        click(page, "bd_wallet_balance_pay_item_layout");
        Intent chargeIntent = FeatureHost.peek();
        Activity charge = nextScreen();

        EditText amount = (EditText) view(charge, "bd_wallet_charge_account");
        View button = view(charge, "bd_wallet_gotocharge_btn");
        amount.setText("0");
        assertFalse(button.isEnabled());
        amount.setText("12.345");
        assertEquals("12.34", amount.getText().toString());
        assertTrue(button.isEnabled());
        amount.setText("");
        assertFalse(button.isEnabled());

        amount.setText("20");
        click(charge, "bd_wallet_gotocharge_btn");
        Activity pay = nextScreen();
        ((EditText) view(pay, "pwd_input")).setText(user.payPassword);
        Activity result = nextScreen();
        click(result, "pay_success_bt");
        assertTrue(charge.isFinishing());
        assertEquals(102000, user.balance);

        // The balance page gets the charge screen's RESULT_OK and reloads.
        assertEquals(Activity.RESULT_OK, shadowOf(charge).getResultCode());
        shadowOf(page).receiveResult(chargeIntent, Activity.RESULT_OK, null);
        StandIn.idleUntil(() -> texts(page).contains("1020.00"), 5000);
    }

    @Test
    public void withdrawWithinQuotaWithThePassword() {
        addCard();
        Activity page = openBalance("1000.00");
        click(page, "bd_wallet_fetchcash_to_bankcard_item_layout");
        final Activity withdraw = nextScreen();
        StandIn.idleUntil(() -> standIn.server.lastRequest("/_u/wireless/withdraw_quota") != null, 5000);
        FeatureHost.idle();

        EditText amount = (EditText) view(withdraw, "bd_wallet_withdraw_how_much");
        // The limit is the smaller of today's quota (2000 yuan) and the available 1000 yuan.
        assertTrue(amount.getHint().toString().contains("1000.00"));
        amount.setText("1000.01");
        click(withdraw, "bd_wallet_withdraw_btn");
        assertNull(FeatureHost.peek());

        amount.setText("300");
        click(withdraw, "bd_wallet_withdraw_btn");
        final Activity pwd = nextScreen();
        ((EditText) view(pwd, "pwd_input")).setText("654321");
        StandIn.idleUntil(() -> view(pwd, "error_layout").getVisibility() == View.VISIBLE, 5000);
        assertTrue(((TextView) view(pwd, "error_tip")).getText().toString().contains("支付密码错误"));
        assertEquals(100000, user.balance);

        ((EditText) view(pwd, "pwd_input")).setText(user.payPassword);
        Activity result = nextScreen();
        assertTrue(texts(result).contains("预计2小时内到账"));
        assertEquals(70000, user.balance);
        WalletServer.Request sent = standIn.server.lastRequest("/_u/wireless/balance/withdraw_application");
        assertEquals("30000", sent.param("amount"));
        assertEquals("6222020200000001234", sent.decrypted("bank_card_num"));
    }

    @Test
    public void withdrawLimitIsTheQuotaWhenTheBalanceIsLarger() {
        addCard();
        user.balance = 500000;
        Activity page = openBalance("5000.00");
        click(page, "bd_wallet_fetchcash_to_bankcard_item_layout");
        final Activity withdraw = nextScreen();
        final EditText amount = (EditText) view(withdraw, "bd_wallet_withdraw_how_much");
        // The other side of the limit: today's quota (2000 yuan) is smaller than the balance.
        StandIn.idleUntil(() -> amount.getHint() != null
                && amount.getHint().toString().contains("2000.00"), 5000);
    }

    @Test
    public void withdrawWithoutCardLeadsToBinding() {
        Activity page = openBalance("1000.00");
        click(page, "bd_wallet_fetchcash_to_bankcard_item_layout");
        FeatureHost.idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView())
                .contains(ResUtils.getString(page, "bd_wallet_withdraw_no_card")));
        dialog.findViewById(ResUtils.id(page, "positive_btn")).performClick();
        FeatureHost.typePwd(page, user.payPassword);
        FeatureHost.bindDebitCard(wallet, user, "6222020200000000014");
        StandIn.idleUntil(() -> wallet.cardsOf(user).size() == 1, 10000);
    }

    @Test
    public void historyPagesThroughTheBalanceRecords() {
        for (int i = 0; i < 13; i++) {
            wallet.balanceCharged(user, 100 + i);
        }
        Activity page = openBalance("1013.78");
        click(page, "bd_wallet_balance_history");
        final Activity history = nextScreen();
        final ListView list = ((PullToRefreshListView) view(history, "bd_wallet_pull_up_view")).getRefreshableView();
        StandIn.idleUntil(() -> count(list) == 10, 5000);
        assertEquals("0", standIn.server.lastRequest("/_u/wireless/account_list").param("pn"));
        list.setSelection(9);
        FeatureHost.idle();
        ((PullToRefreshListView) view(history, "bd_wallet_pull_up_view"))
                .onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        StandIn.idleUntil(() -> count(list) == 13, 5000);
        assertEquals("1", standIn.server.lastRequest("/_u/wireless/account_list").param("pn"));

        // Pulling down reloads page 0, which replaces the list (the newest record first).
        wallet.balanceCharged(user, 999);
        list.setSelection(0);
        FeatureHost.idle();
        pullDown((PullToRefreshListView) view(history, "bd_wallet_pull_up_view"));
        StandIn.idleUntil(() -> count(list) == 10 && texts(history).contains("+9.99"), 5000);
        assertEquals("0", standIn.server.lastRequest("/_u/wireless/account_list").param("pn"));
    }

    /** A finger drag from the top of the list far down, and release. */
    private static void pullDown(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        for (int y = 100; y <= 1500; y += 700) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 1500, 0));
    }

    @Test
    public void emptyHistoryShowsNoRecord() {
        Activity page = openBalance("1000.00");
        click(page, "bd_wallet_balance_history");
        final Activity history = nextScreen();
        StandIn.idleUntil(() -> texts(history).contains(ResUtils.getString(history, "bd_wallet_no_record")), 5000);
    }

    private static int count(ListView list) {
        if (list.getAdapter() == null) {
            return -1;
        }
        return list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount()
                : list.getAdapter().getCount();
    }

    @Test
    public void checkCashBackShowsTotalAndRecords() {
        for (int i = 0; i < 10; i++) {
            wallet.addBonus(user, "cashback", "返现" + i, 100, 2);
        }
        wallet.addBonus(user, "cashback", "购物返现", 500, 2);
        wallet.addBonus(user, "cashback", "返现提取", 150, 1);
        BaiduWallet.getInstance().checkCashBack(app());
        FeatureHost.next();
        final Activity page = FeatureHost.next();
        StandIn.idleUntil(() -> texts(page).contains("购物返现"), 5000);
        assertTrue(texts(page).contains("13.50"));
        assertTrue(texts(page).contains("返现提取"));

        // The second page (index 10 sent as pn 1) is appended at the end of the list.
        PullToRefreshListView pull = (PullToRefreshListView) view(page, "bd_wallet_pull_up_view");
        final ListView list = pull.getRefreshableView();
        assertEquals(10, count(list));
        list.setSelection(9);
        FeatureHost.idle();
        pull.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        StandIn.idleUntil(() -> count(list) == 12, 5000);
        assertEquals("1", standIn.server.lastRequest("/_u/wap/cashback_query").param("pn"));
    }

    @Test
    public void service256ShowsThePoints() {
        wallet.addBonus(user, "points", "消费奖励", 120, 2);
        BaiduWallet.getInstance().accessWalletService(app(), 256, "");
        FeatureHost.next();
        final Activity page = FeatureHost.next();
        StandIn.idleUntil(() -> texts(page).contains("消费奖励"), 5000);
        assertTrue(texts(page).contains("120"));
    }

    @Test
    public void hasNewBalanceComparesWithTheLastSeenTime() {
        wallet.balanceCharged(user, 100);
        final Map[] got = new Map[1];
        BaiduWallet.IHasBalanceCallback callback = new BaiduWallet.IHasBalanceCallback() {
            @Override
            public void onResult(Map map) {
                got[0] = map;
            }
        };
        BaiduWallet.getInstance().hasNewBalance(app(), callback);
        StandIn.idleUntil(() -> got[0] != null, 5000);
        assertEquals(Boolean.TRUE, got[0].get("hasNewBalance"));

        WalletBannerCache.saveRecvCreateTime(app(), (String) got[0].get("createTime"));
        got[0] = null;
        BaiduWallet.getInstance().hasNewBalance(app(), callback);
        StandIn.idleUntil(() -> got[0] != null, 5000);
        assertEquals(Boolean.FALSE, got[0].get("hasNewBalance"));
    }
}
