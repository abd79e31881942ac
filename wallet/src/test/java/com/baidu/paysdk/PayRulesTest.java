/*
 * Checks the pricing and error rules of the pay flow at two levels. The first test calls
 * PayRequest.countPayAmount directly on hand-filled responses. The rest drive whole doPay runs
 * against standIn.server and check the screens shown, the code passed to the host callback, and
 * the server's balances and logged requests. Each test starts from the user that setUp logs in;
 * tests that need another payment path first add a card, set a default pay type or change the
 * balance.
 */
package com.baidu.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.baidu.paysdk.api.BaiduPay;
import com.baidu.paysdk.datamodel.CalcPaymentResponse;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.datamodel.PayRequest;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.ui.PwdPayActivity;
import com.baidu.paysdk.ui.PwdPaySmsActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.PayData;
import com.baidu.wallet.base.datamodel.UserData;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.FeatureHost;
import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import stubs.server.Wallet;

/** Rules the pay flow rests on: prices, password errors, callback codes, balance charge. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    /**
     * Gives every test a fresh server and app state; setUp and each helper below read it through
     * standIn.server.
     */
    @Rule
    public StandIn standIn = new StandIn();

    Wallet.User user;
    /**
     * Shared callback that records the last status code and description the SDK reports to the
     * host.
     */
    PayTest.Result result = new PayTest.Result();

    @Before
    public void setUp() {
        // Installs the host against this test's server and logs in; the returned user's fields are
        // the server's live account, so tests can change them and read them back.
        user = FeatureHost.install(standIn.server).login();
    }

    @Test
    public void localPriceTakesDiscountThenBalanceThenScore() {
        // Sets up the cached pay response with balance enabled, 500 available and 100 points;
        // countPayAmount reads the available amounts from this cache.
        DirectPayContentResponse resp = new DirectPayContentResponse();
        resp.pay = new DirectPayContentResponse.Pay();
        resp.pay.balance = new DirectPayContentResponse.Balance();
        resp.pay.balance.enable = "1";
        resp.user = new UserData.UserModel();
        resp.user.account = new UserData.UserModel.Account();
        resp.user.account.can_amount = "500";
        resp.user.score = new UserData.UserModel.Score();
        resp.user.score.score_num = "100";
        PayDataCache.getInstance().setPayResponse(resp);

        PayRequest req = new PayRequest();
        // Amounts are in fen: a 1000 total with one selected 200 discount leaves 800 to pay.
        req.setOrderInfo("sp_no=1&order_no=P1&total_amount=1000");
        CalcPaymentResponse calc = new CalcPaymentResponse();
        PayData.BaseDiscount act = new PayData.BaseDiscount();
        act.selected = "1";
        act.discount_amount = "200";
        calc.activity_list = new PayData.BaseDiscount[] {act};
        calc.easypay_amount = "800";
        req.setCalcPayment(calc);

        PwdPayActivity.Payment payment = new PwdPayActivity.Payment();
        payment.balanceSelected = true;
        // With only balance chosen: 800 - 500 of balance leaves 300 for the card part, while
        // creditAmount keeps the 800 after discount.
        PayRequest.PayPrice price = req.countPayAmount(FeatureHost.app(), payment);
        assertEquals("500", price.balanceTransAmount);
        assertEquals("300", price.easyPrice);
        assertEquals("800", price.creditAmount);
        assertTrue(req.isSelectedActivitys());

        // Points are taken after balance: 800 - 500 - 100 = 200 is left.
        payment.scoreSelected = true;
        assertEquals("200", req.countPayAmount(FeatureHost.app(), payment).easyPrice);

        // Without balance the 100 points come straight off the 800, leaving 700.
        payment.balanceSelected = false;
        price = req.countPayAmount(FeatureHost.app(), payment);
        assertEquals("100", price.scoreTransAmount);
        assertEquals("700", price.easyPrice);
    }

    /** The payment PwdPayActivity chose, as its payment line shows it. */
    static String chosenPayment(Activity pay) {
        // Reads the text of the view whose resource id is named "payment", which holds the chosen
        // pay type.
        return ((TextView) PayTest.view(pay, "payment")).getText().toString();
    }

    @Test
    public void defaultPaymentIsCreditWhenDefaultThenBalanceBeforeCard() {
        // With a card and 5000 of credit but no default pay type set, the first screen must still
        // offer balance.
        standIn.server.wallet.addCard(user, BindTest.DEBIT, "工商银行", "ICBC", 2, "张三",
                "110101199001011234", "13800000000");
        standIn.server.wallet.credits.put(user.uid, 5000L);
        BaiduWallet.getInstance().doPay(FeatureHost.app(), PayTest.order("F1", 100, ""), result);
        Activity pay = PayTest.nextScreen();
        assertTrue(chosenPayment(pay), chosenPayment(pay).contains("余额支付"));
        // Closes this first screen so the next doPay can open a new pay screen.
        PayTest.view(pay, "btn_close").performClick();

        // Setting credit_pay as the user's default must make the next pay screen pick credit over
        // balance.
        standIn.server.wallet.defaultPayTypes.put(user.uid, "credit_pay");
        BaiduWallet.getInstance().doPay(FeatureHost.app(), PayTest.order("F2", 100, ""), result);
        pay = PayTest.nextScreen();
        assertTrue(chosenPayment(pay), chosenPayment(pay).contains("信用支付"));
        PayTest.typePwd(pay, "123456");
        PayTest.view(PayTest.nextScreen(), "pay_success_bt").performClick();
        assertEquals(Integer.valueOf(0), result.code);
        // The 100 is taken from credit only; the balance check on the next line shows the balance
        // is untouched.
        assertEquals(Long.valueOf(5000 - 100), standIn.server.wallet.credits.get(user.uid));
        assertEquals(100000, user.balance);
    }

    @Test
    public void wrongCardPasswordSwitchesToTheSmsCode() {
        standIn.server.wallet.addCard(user, BindTest.DEBIT, "工商银行", "ICBC", 2, "张三",
                "110101199001011234", "13800000000");
        // A zero balance makes the bound card the payment used, so a wrong password here goes
        // through the card path.
        user.balance = 0;
        BaiduWallet.getInstance().doPay(FeatureHost.app(), PayTest.order("S1", 300, ""), result);
        PayTest.typePwd(PayTest.nextScreen(), "000000");

        Activity sms = PayTest.nextScreen();
        assertTrue(sms instanceof PwdPaySmsActivity);
        // The SMS screen asks the server for a code; this waits until the server has stored one
        // for the user.
        StandIn.idleUntil(() -> standIn.server.wallet.smsCodes.containsKey(user.uid), 10000);
        ((TextView) PayTest.view(sms, "ebpay_message_vcode_id")).setText(standIn.server.wallet.smsCodes.get(user.uid));
        // Clears the click guard in CheckUtils so the pay click is not dropped as a double click.
        PayTest.resetDoubleClick();
        PayTest.view(sms, "layout_pay").performClick();
        PayTest.view(PayTest.nextScreen(), "pay_success_bt").performClick();

        assertEquals(Integer.valueOf(0), result.code);
        stubs.server.WalletServer.Request paid = standIn.server.lastRequest("/_u/paysdk/card_pay");
        assertEquals("sms", paid.param("pay_mode"));
        // The final card_pay request must use the SMS mode and carry no password.
        assertEquals(null, paid.param("pay_password"));
    }

    /** Waits until the latest dialog shows this text; returns that dialog's view of it. */
    static TextView awaitDialog(String text) {
        // Polls for up to 10000 until the latest dialog is showing and contains a view with this
        // text; a dialog that is shown but lacks the text keeps the wait going.
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && FeatureHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null, 10000);
        return FeatureHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    @Test
    public void otherPayErrorsShowADialog() {
        // Balance is set to 0 so the card is used; the card is disabled only after the pay screen
        // opens, so the error comes back on the pay request.
        Wallet.Card card = standIn.server.wallet.addCard(user, BindTest.DEBIT, "工商银行", "ICBC", 2, "张三",
                "110101199001011234", "13800000000");
        user.balance = 0;
        BaiduWallet.getInstance().doPay(FeatureHost.app(), PayTest.order("O1", 300, ""), result);
        Activity pay = PayTest.nextScreen();
        card.state = "0";
        PayTest.typePwd(pay, "123456");
        // need_other_pay_method: continue with another payment or abandon.
        awaitDialog("该卡暂不可用");
        // Choosing abandon in that dialog must report status 2 to the host.
        awaitDialog(ResUtils.getString(pay, "ebpay_pwdpay_abandon_pay")).performClick();
        assertEquals(Integer.valueOf(2), result.code);

        // A balance of 1000 when the screen opens lets balance be chosen; zeroing it before the
        // password makes the server refuse the payment.
        user.balance = 1000;
        BaiduWallet.getInstance().doPay(FeatureHost.app(), PayTest.order("O2", 300, ""), result);
        pay = PayTest.nextScreen();
        user.balance = 0;
        PayTest.typePwd(pay, "123456");
        awaitDialog("余额不足");
        // While the insufficient-balance dialog shows, the password layout is hidden.
        assertEquals(View.GONE, PayTest.view(pay, "pwd_pay_layout").getVisibility());
    }

    @Test
    public void threeWrongPasswordsLockThePassword() {
        standIn.server.wallet.addCard(user, BindTest.DEBIT, "工商银行", "ICBC", 2, user.trueName,
                "110101199001011234", user.phone);
        BaiduWallet.getInstance().doPay(FeatureHost.app(), PayTest.order("W1", 100, ""), result);
        Activity pay = PayTest.nextScreen();
        // Each round waits for the nth balance_pay request, a non-empty error tip and a cleared
        // input, so the next wrong password is typed only after the previous one was answered.
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            PayTest.typePwd(pay, "000000");
            StandIn.idleUntil(() -> payRequests() == n
                    && ((TextView) PayTest.view(pay, "error_tip")).getText().length() > 0
                    && ((TextView) PayTest.view(pay, "pwd_input")).getText().length() == 0, 10000);
        }
        // After the third wrong password the tip must mention the lock, and both the error layout
        // and the forget-password link are shown.
        assertTrue(((TextView) PayTest.view(pay, "error_tip")).getText().toString().contains("锁定"));
        assertEquals(View.VISIBLE, PayTest.view(pay, "error_layout").getVisibility());
        assertEquals(View.VISIBLE, PayTest.view(pay, "forget_pwd").getVisibility());

        // Even the correct password now gets a fourth request refused with the lock message, and
        // the balance stays at 100000.
        PayTest.typePwd(pay, "123456");
        StandIn.idleUntil(() -> payRequests() == 4
                && ((TextView) PayTest.view(pay, "pwd_input")).getText().length() == 0, 10000);
        assertTrue(((TextView) PayTest.view(pay, "error_tip")).getText().toString().contains("锁定"));
        assertEquals(100000, user.balance);

        // Forgot password: the bound card, the user's own name and the SMS code let a new one be set.
        PayTest.view(pay, "forget_pwd").performClick();
        // Runs the card binding steps of the forgot-password flow, then types the new password
        // twice to confirm it.
        FeatureHost.bindDebitCard(standIn.server.wallet, user, BindTest.DEBIT);
        FeatureHost.typePwd(pay, "654321");
        FeatureHost.typePwd(pay, "654321");
        // Passes only once the server holds the new password for the user.
        StandIn.idleUntil(() -> "654321".equals(user.payPassword), 10000);
    }

    /**
     * Counts the balance_pay requests in the server's request log; the tests pay by balance, so
     * this is the number of password attempts sent.
     */
    int payRequests() {
        int n = 0;
        for (stubs.server.WalletServer.Request r : standIn.server.requests()) {
            if (r.path.equals("/_u/paysdk/balance_pay")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void transferPaymentReportsOne() {
        // Passes an explicit user type, the login token and the transfer source to BaiduPay.doPay.
        Map kargs = new HashMap();
        kargs.put("userType", "0");
        kargs.put("tokenValue", user.bduss);
        kargs.put("pay_from", "pay_from_zhuanzhang");
        BaiduPay.getInstance().doPay(FeatureHost.app(), PayTest.order("Z1", 100, ""), result, kargs);
        Activity pay = PayTest.nextScreen();
        PayTest.typePwd(pay, "123456");
        Activity done = PayTest.nextScreen();
        PayTest.view(done, "pay_success_bt").performClick();
        // A successful transfer payment reports status 1, not the 0 that ordinary payments report.
        assertEquals(Integer.valueOf(1), result.code);
    }

    @Test
    public void paidOrderIsReportedAsFailure() {
        // Marks the order as already paid before doPay, so the flow ends without a pay screen.
        standIn.server.wallet.paidOrders.add("X1");
        BaiduWallet.getInstance().doPay(FeatureHost.app(), PayTest.order("X1", 100, ""), result);
        // result.code stays null until the callback fires, which is what this wait relies on.
        StandIn.idleUntil(() -> result.code != null, 10000);
        assertEquals(Integer.valueOf(3), result.code);
        assertEquals("订单已支付", result.desc);
        // The failed flow must also clear the cached pay request.
        assertEquals(null, BeanRequestCache.getInstance().getBeanRequestFromCache("key_pay_request"));
    }

    @Test
    public void balanceChargeIsPaidByCardAndCredited() {
        standIn.server.wallet.addCard(user, BindTest.DEBIT, "工商银行", "ICBC", 2, "张三",
                "110101199001011234", "13800000000");
        Map kargs = new HashMap();
        kargs.put("userType", "0");
        kargs.put("tokenValue", user.bduss);
        kargs.put("pay_from", "pay_from_balance_charge");
        // A balance charge has an empty order string; the amount comes from pay_amount in yuan.
        kargs.put("pay_amount", "12.5");
        BaiduPay.getInstance().doPay(FeatureHost.app(), "", result, kargs);
        Activity pay = PayTest.nextScreen();
        assertTrue(pay instanceof PwdPayActivity);
        assertTrue(FeatureHost.texts(pay).contains("12.50"));
        PayTest.typePwd(pay, "123456");
        PayTest.nextScreen();
        // 12.5 yuan is 1250 fen, added to the user's starting balance of 100000.
        assertEquals(100000 + 1250, user.balance);
    }
}
