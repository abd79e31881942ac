/*
 * Checks that PayController.completeCardPay, given a bound card, starts BindCardNoActivity as a
 * non-first bind and leaves a BindFastRequest in BeanRequestCache under key_bind_card_request. The
 * cache is cleared before and after the test, so any request found there can only come from this
 * call.
 */
package com.baidu.wallet.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.baidu.paysdk.datamodel.BindFastRequest;
import com.baidu.paysdk.ui.BindCardNoActivity;
import com.baidu.wallet.base.controllers.PayController;
import com.baidu.wallet.base.datamodel.CardData;
import com.baidu.wallet.core.beans.BeanRequestCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * PayController's card completion, which no pay job here reaches: a bound card with missing data
 * goes through the bind screens as flow 2 and keeps that card.
 */
@RunWith(RobolectricTestRunner.class)
public class PayControllerTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        BeanRequestCache.getInstance().clearPaySdkRequestCache();
    }

    @After
    public void tearDown() {
        BeanRequestCache.getInstance().clearPaySdkRequestCache();
    }

    /**
     * Robolectric records intents started from the activity on its shadow; this returns the next
     * one, or null when nothing was started.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void completingACardKeepsTheCard() {
        // An empty BondCard is enough, because the test checks only the bind flow and that this
        // same instance is attached to the request.
        CardData.BondCard card = new CardData.BondCard();
        PayController.getInstance().completeCardPay(activity, card);
        Intent intent = started();
        assertEquals(BindCardNoActivity.class.getName(), intent.getComponent().getClassName());
        // The default of true makes the assertion fail when the extra is missing, not only when it
        // is true.
        assertFalse(intent.getBooleanExtra("bind_is_first", true));
        BindFastRequest bind = (BindFastRequest) BeanRequestCache.getInstance()
                .getBeanRequestFromCache("key_bind_card_request");
        assertEquals(2, bind.mBindFrom);
        assertSame(card, bind.mBondCard);
    }
}
