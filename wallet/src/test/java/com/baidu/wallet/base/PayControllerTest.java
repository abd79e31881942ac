package com.baidu.wallet.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.datamodel.CalcPaymentResponse;
import com.baidu.paysdk.datamodel.DirectPayContentResponse;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.ui.BindCardNoActivity;
import com.baidu.paysdk.ui.ConfirmPayOrderActivity;
import com.baidu.paysdk.ui.OrderHomeActivity;
import com.baidu.paysdk.ui.PayResultActivity;
import com.baidu.paysdk.ui.PwdPayActivity;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.base.datamodel.PayData;
import com.baidu.wallet.base.datamodel.UserData;
import com.baidu.wallet.core.beans.BeanRequestCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PayController picks the first pay screen by the rules of the cashier (paysdk.md 2.1 step 4). */
@RunWith(RobolectricTestRunner.class)
public class PayControllerTest {

    private Activity activity;

    private DirectPayContentResponse cashier;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        cashier = new DirectPayContentResponse();
        cashier.pay = new DirectPayContentResponse.Pay();
        cashier.pay.easypay = new DirectPayContentResponse.EasyPay();
        cashier.user = new UserData.UserModel();
        PayDataCache.getInstance().setPayResponse(cashier);
        PayDataCache.getInstance().setIsRemotePay(false);
        BeanRequestCache.getInstance().clearPaySdkRequestCache();
    }

    @After
    public void tearDown() {
        PayDataCache.getInstance().setPayResponse(null);
        PayDataCache.getInstance().setIsRemotePay(false);
        BeanRequestCache.getInstance().clearPaySdkRequestCache();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A mobile password and one usable card: one-key pay is possible. */
    private void oneKeyPayPossible() {
        cashier.user.has_mobile_pwd = "1";
        CardData.BondCard card = new CardData.BondCard();
        card.card_state = "1";
        cashier.pay.easypay.bind_card_arr = new CardData.BondCard[] { card };
    }

    @Test
    public void remoteOrderIsConfirmedFirst() {
        oneKeyPayPossible();
        PayDataCache.getInstance().setIsRemotePay(true);
        PayController.getInstance().startPay(activity);
        assertEquals(ConfirmPayOrderActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void discountsAreChosenBeforePaying() {
        oneKeyPayPossible();
        cashier.pay.composite = new CalcPaymentResponse();
        cashier.pay.composite.activity_list = new PayData.BaseDiscount[] { new PayData.BaseDiscount() };
        PayController.getInstance().startPay(activity);
        assertEquals(OrderHomeActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void oneKeyPayGoesToThePasswordScreen() {
        oneKeyPayPossible();
        PayController.getInstance().startPay(activity);
        assertEquals(PwdPayActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void withoutOneKeyPayANewCardIsBound() {
        PayController.getInstance().startPay(activity);
        Intent intent = started();
        assertEquals(BindCardNoActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("bind_is_first", false));
        BindFastRequest bind = (BindFastRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("key_bind_card_request");
        assertEquals(0, bind.mBindFrom);
        assertEquals(!PayDataCache.getInstance().hasMobilePwd(), bind.needSetPwd);
    }

    @Test
    public void paySuccessStoresTheResultAndShowsIt() {
        PayResultActivity.PayResultContent content = new PayResultActivity.PayResultContent();
        PayController.getInstance().paySucess(activity, content, false);
        assertTrue(content.isPaySuccess);
        assertSame(content, PayDataCache.getInstance().getPayStateContent());
        assertEquals(PayResultActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void completingACardKeepsTheCard() {
        CardData.BondCard card = new CardData.BondCard();
        PayController.getInstance().completeCardPay(activity, card);
        Intent intent = started();
        assertEquals(BindCardNoActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("bind_is_first", true));
        BindFastRequest bind = (BindFastRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("key_bind_card_request");
        assertEquals(2, bind.mBindFrom);
        assertSame(card, bind.mBondCard);
    }
}
