package com.baidu.wallet.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.wallet.base.datamodel.AccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AccountManager keeps, replaces and clears the wallet's login for every caller. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AccountManager.getInstance(app).logout();
    }

    @Test
    public void loginIsSharedReplacedAndCleared() {
        AccountManager.getInstance(app).saveBduss("bduss-1");
        // Another caller (an activity context) sees the same session.
        AccountManager other = AccountManager.getInstance(Robolectric.setupActivity(android.app.Activity.class));
        assertTrue(other.isLogin());
        assertEquals("bduss-1", other.getTokenValue());
        assertEquals(0, other.getLoginType());

        other.saveBdussOrToken(2, "token-2");
        other.setBfbToken("bfb");
        assertEquals("token-2", AccountManager.getInstance(app).getTokenValue());
        assertEquals(2, AccountManager.getInstance(app).getLoginType());

        AccountManager.getInstance(app).logout();
        assertFalse(other.isLogin());
        assertEquals("", other.getTokenValue());
        assertNull(other.getBfbToken());
    }

    @Test
    public void emptyTokenIsNoLogin() {
        AccountManager.getInstance(app).saveBdussOrToken(1, "");
        assertFalse(AccountManager.getInstance(app).isLogin());
    }

    @Test
    public void syncedUserIsTakenOnlyWhenNoneIsHeld() {
        AccountManager am = AccountManager.getInstance(app);
        AccountManager.User user = am.new User(0, "from-login");
        AccountManager.getInstance(app, user).sync(user);
        assertEquals("from-login", am.getTokenValue());

        AccountManager.User second = am.new User(3, "ignored");
        AccountManager.getInstance(app, second);
        assertEquals("from-login", am.getTokenValue());
    }
}
