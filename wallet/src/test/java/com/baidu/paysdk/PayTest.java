/*
 * Drives the host-facing pay entry points (doPay, doRemotePay, doPreparePayForLBS) through the
 * shown activities to the result page. Each test starts a payment with an order string built by
 * order(), takes each started activity with nextScreen(), types the password with typePwd(), and
 * on success confirms the result page with confirmResult(). Then it checks the host callback and
 * the server's balances and logged requests. The static helpers are also used by PayRulesTest, and
 * typePwd and paySmsWithSentCode reset the click guard in CheckUtils before input so that fast
 * test clicks are not ignored.
 */
package com.baidu.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pay.PayCallBack;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.LBSDirectPayResponse;
import com.baidu.paysdk.ui.ConfirmPayOrderActivity;
import com.baidu.paysdk.ui.OrderHomeActivity;
import com.baidu.paysdk.ui.PayResultActivity;
import com.baidu.paysdk.ui.PwdPayActivity;
import com.baidu.paysdk.ui.PwdPaySmsActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.UserData;
import com.baidu.wallet.core.utils.CheckUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import stubs.server.Wallet;

/** The pay jobs of BaiduWallet (doPay, doRemotePay), run as a host calls them. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Gives every test a fresh server and app state.
     */
    @Rule
    public StandIn standIn = new StandIn();

    Application app;
    FeatureHost host;
    Wallet.User user;
    /**
     * A new callback for each test, so a code left over from an earlier test cannot satisfy a
     * check.
     */
    Result result;

    /** The host's pay callback: keeps the last result. */
    static class Result implements PayCallBack {
        /**
         * Stays null until onPayResult runs; tests wait for or compare against null to tell
         * whether the host was told anything.
         */
        Integer code;
        String desc;

        @Override
        public void onPayResult(int statusCode, String d) {
            code = statusCode;
            desc = d;
        }

        @Override
        public boolean isHideLoadingDialog() {
            // Returning false tells the SDK that this callback does not hide its loading dialog.
            return false;
        }
    }

    @Before
    public void setUp() {
        app = FeatureHost.app();
        host = FeatureHost.install(standIn.server);
        user = host.login();
        result = new Result();
    }

    static String order(String no, long fen, String extra) {
        // total_amount is in fen, so order("B1", 1000, "") is a 10.00 order; extra is appended as
        // is and must start with "&" to be a further field.
        return "sp_no=9000100001&order_no=" + no + "&goods_name=Book&total_amount=" + fen + extra;
    }

    /** Waits until the flow started an activity, then starts it. */
    static Activity nextScreen() {
        // Polls for up to 10000 until an activity has been started, takes it, then runs the main
        // looper so the new screen's posted work is done before the test uses it.
        StandIn.idleUntil(() -> FeatureHost.peek() != null, 10000);
        Activity a = FeatureHost.next();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static View view(Activity a, String id) {
        // Looks up the numeric id of a view by its resource name in the activity's package; a
        // wrong name makes findViewById return null.
        return a.findViewById(ResUtils.id(a, id));
    }

    /** Types six digits into the password box of the pay screen. */
    static void typePwd(Activity a, String pwd) {
        // Clears the click guard first, because the SDK may act on the typed password right away.
        resetDoubleClick();
        ((EditText) view(a, "pwd_input")).setText(pwd);
    }

    static void resetDoubleClick() {
        try {
            // Sets the private static lastClickTime to 0, as if no click had happened; the null
            // target works only because the field is static.
            java.lang.reflect.Field f = CheckUtils.class.getDeclaredField("lastClickTime");
            f.setAccessible(true);
            f.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test at once instead of leaving clicks silently
            // blocked.
            throw new AssertionError(e);
        }
    }

    /** The result page shows the success and is confirmed: the host hears the outcome. */
    void confirmResult() {
        Activity result = nextScreen();
        assertTrue(result instanceof PayResultActivity);
        // Requires the success text on the page, so a failed payment is not confirmed by mistake.
        assertTrue(FeatureHost.texts(result).contains(ResUtils.getString(result, "ebpay_pay_success")));
        view(result, "pay_success_bt").performClick();
    }

    /** Types the code the server sent into the SMS screen and pays; the result page is confirmed. */
    void paySmsWithSentCode(Activity sms) {
        // Waits for the server to store the SMS code, then runs the looper so the screen is ready
        // before the code is typed.
        StandIn.idleUntil(() -> standIn.server.wallet.smsCodes.containsKey(user.uid), 10000);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) view(sms, "ebpay_message_vcode_id")).setText(standIn.server.wallet.smsCodes.get(user.uid));
        resetDoubleClick();
        view(sms, "layout_pay").performClick();
        confirmResult();
    }

    @Test
    public void doPayByBalance() {
        BaiduWallet.getInstance().doPay(app, order("B1", 1000, ""), result);
        Activity pay = nextScreen();
        assertTrue(pay instanceof PwdPayActivity);
        // 1000 fen must be shown as 10.00.
        assertTrue(FeatureHost.texts(pay), FeatureHost.texts(pay).contains("10.00"));

        typePwd(pay, "123456");
        confirmResult();

        assertEquals(Integer.valueOf(0), result.code);
        // The success description carries the order string back to the host.
        assertTrue(result.desc.contains("order_no=B1"));
        assertEquals(100000 - 1000, user.balance);
        assertTrue(standIn.server.wallet.paidOrders.contains("B1"));
    }

    @Test
    public void doPayWithPointsLowersThePointsAndTheMoneyPaid() {
        standIn.server.wallet.addCard(user, "6222020200000000014", "工商银行", "ICBC", 2, "张三",
                "110101199001011234", "13800000000");
        // Adds 300 points; with a balance of 700, balance plus points exactly cover the 1000
        // order.
        standIn.server.wallet.addBonus(user, "points", "消费奖励", 300, 2);
        user.balance = 700;
        BaiduWallet.getInstance().doPay(app, order("S1", 1000, ""), result);
        Activity pay = nextScreen();
        // The payment choice: balance (7.00), then the 300 points for the rest.
        view(pay, "payment_layout").performClick();
        // Ticks balance, then points, then confirms in the payment dialog, running the looper
        // after each click so the dialog updates before the next row is clicked.
        for (String row : new String[] {"balance_layout", "score_layout", "confirm_layout"}) {
            ShadowDialog.getLatestDialog().findViewById(ResUtils.id(pay, row)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        typePwd(pay, "123456");
        confirmResult();
        // 700 of balance and all 300 points are used, so both end at 0.
        assertEquals(0, user.balance);
        assertEquals(0, standIn.server.wallet.bonusTotal(user, "points"));
    }

    @Test
    public void wrongPasswordShowsErrorAndAbandonReportsCancel() {
        BaiduWallet.getInstance().doPay(app, order("B2", 500, ""), result);
        Activity pay = nextScreen();

        typePwd(pay, "111111");
        // Waits for the server to refuse the wrong password; the balance of 100000 is then checked
        // to be untouched.
        StandIn.idleUntil(() -> view(pay, "error_layout").getVisibility() == View.VISIBLE, 10000);
        assertTrue(((TextView) view(pay, "error_tip")).getText().toString().contains("支付密码错误"));
        assertEquals(100000, user.balance);

        view(pay, "btn_close").performClick();
        // Closing the pay screen reports status 2 and finishes the activity.
        assertEquals(Integer.valueOf(2), result.code);
        assertTrue(pay.isFinishing());
    }

    @Test
    public void doPayByBoundCard() {
        Wallet.Card card = standIn.server.wallet.addCard(user, "6222020200000000014", "工商银行", "ICBC", 2,
                "Zhang San", "110101199001011234", "13800000000");
        // A zero balance makes the bound card the payment used; the screen identifies it by its
        // last four digits.
        user.balance = 0;
        BaiduWallet.getInstance().doPay(app, order("C1", 2000, ""), result);
        Activity pay = nextScreen();
        assertTrue(FeatureHost.texts(pay).contains("0014"));

        typePwd(pay, "123456");
        confirmResult();

        assertEquals(Integer.valueOf(0), result.code);
        assertEquals("pwd", standIn.server.lastRequest("/_u/paysdk/card_pay").param("pay_mode"));
        // The card_pay request sends the card number encrypted; decrypted it must equal the bound
        // card's number.
        assertEquals(card.cardNo, standIn.server.lastRequest("/_u/paysdk/card_pay").decrypted("card_no"));
    }

    @Test
    public void doPayByCardWithSmsStep() {
        Wallet.Card card = standIn.server.wallet.addCard(user, "6222020200000000014", "工商银行", "ICBC", 2,
                "Zhang San", "110101199001011234", "13800000000");
        // needSms makes the server ask for an SMS code after the password.
        card.needSms = true;
        user.balance = 0;
        BaiduWallet.getInstance().doPay(app, order("C2", 2000, ""), result);
        Activity pay = nextScreen();
        typePwd(pay, "123456");

        Activity sms = nextScreen();
        paySmsWithSentCode(sms);

        assertEquals(Integer.valueOf(0), result.code);
        assertEquals("sms", standIn.server.lastRequest("/_u/paysdk/card_pay").param("pay_mode"));
    }

    @Test
    public void smsScreenRecreatedFromItsSavedStateStillPays() {
        standIn.server.wallet.addCard(user, "6222020200000000014", "工商银行", "ICBC", 2,
                "Zhang San", "110101199001011234", "13800000000").needSms = true;
        user.balance = 0;
        BaiduWallet.getInstance().doPay(app, order("C3", 2000, ""), result);
        typePwd(nextScreen(), "123456");

        StandIn.idleUntil(() -> FeatureHost.peek() != null, 10000);
        // Builds the SMS activity from the started intent instead of using nextScreen, so the test
        // keeps a controller that can recreate it.
        ActivityController<PwdPaySmsActivity> screen = Robolectric.buildActivity(PwdPaySmsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        StandIn.idleUntil(() -> standIn.server.wallet.smsCodes.containsKey(user.uid), 10000);
        // Removes the first code so that paySmsWithSentCode only goes on once the recreated screen
        // has had a new code sent.
        standIn.server.wallet.smsCodes.remove(user.uid);
        // Recreated from its saved state, the screen sends a new code and pays with it.
        Activity sms = screen.recreate().get();
        // Recreating must not end the payment or report anything to the host yet.
        assertEquals(null, result.code);
        paySmsWithSentCode(sms);
        assertEquals(Integer.valueOf(0), result.code);
    }

    @Test
    public void discountOrderOpensOrderHomeFirst() {
        // A 200 discount and a 100 coupon: the home screen first shows 1000 - 200 = 800 as 8.00.
        BaiduWallet.getInstance().doPay(app, order("D1", 1000, "&discount_amount=200&coupon_amount=100"), result);
        Activity home = nextScreen();
        assertTrue(home instanceof OrderHomeActivity);
        assertTrue(FeatureHost.texts(home), FeatureHost.texts(home).contains("8.00"));

        // Ticking the coupon has the server price the order again.
        FeatureHost.click(home, "代金券");
        // Ticking the coupon takes 100 more off the re-priced order, so 7.00 is awaited, and 700
        // fen is what the balance loses.
        StandIn.idleUntil(() -> FeatureHost.texts(home).contains("7.00"), 10000);
        view(home, "ebpay_to_pay").performClick();
        Activity pay = nextScreen();
        assertTrue(pay instanceof PwdPayActivity);
        assertTrue(FeatureHost.texts(pay).contains("7.00"));
        typePwd(pay, "123456");
        confirmResult();
        assertEquals(100000 - 700, user.balance);
    }

    @Test
    public void doRemotePayShowsOrderingAccount() {
        Map kargs = new HashMap();
        // The order names the account it was placed for; the confirm screen must show that account
        // name.
        BaiduWallet.getInstance().doRemotePay(app,
                order("R1", 300, "&user_id=20002&user_account_name=alice"), result, kargs);
        Activity confirm = nextScreen();
        assertTrue(confirm instanceof ConfirmPayOrderActivity);
        assertTrue(FeatureHost.texts(confirm), FeatureHost.texts(confirm).contains("alice"));

        view(confirm, "ebpay_to_pay").performClick();
        Activity pay = nextScreen();
        assertTrue(pay instanceof PwdPayActivity);
        typePwd(pay, "123456");
        confirmResult();
        assertEquals(Integer.valueOf(0), result.code);
    }

    @Test
    public void doPreparePayForLbsUsesGivenCashier() {
        // Hands the SDK a ready pay response with balance enabled and 5000 available for a 600
        // order.
        LBSDirectPayResponse lbs = new LBSDirectPayResponse();
        lbs.pay = new DirectPayContentResponse.Pay();
        lbs.pay.easypay = new DirectPayContentResponse.EasyPay();
        lbs.pay.easypay.amount = "600";
        lbs.pay.balance = new DirectPayContentResponse.Balance();
        lbs.pay.balance.enable = "1";
        lbs.user = new UserData.UserModel();
        lbs.user.has_mobile_pwd = "1";
        lbs.user.account = new UserData.UserModel.Account();
        lbs.user.account.can_amount = "5000";

        BaiduWallet.getInstance().doPreparePayForLBS(app, order("L1", 600, ""), result, new HashMap(), lbs);
        Activity pay = nextScreen();
        assertTrue(pay instanceof PwdPayActivity);
        assertTrue(FeatureHost.texts(pay).contains("6.00"));
        // With the response supplied by the caller, the flow must not ask the server for
        // user_info.
        assertEquals(null, standIn.server.lastRequest("/_u/paysdk/user_info"));

        typePwd(pay, "123456");
        confirmResult();
        assertEquals(Integer.valueOf(0), result.code);
        assertEquals(100000 - 600, user.balance);
    }
}
