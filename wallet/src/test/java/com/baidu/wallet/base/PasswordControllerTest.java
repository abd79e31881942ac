/*
 * Drives PasswordController's six-digit password dialog in a Robolectric activity against the
 * StandIn server. It covers checking an existing password, setting a new one and cancelling. setUp
 * logs in the server's default user and saves its bduss in AccountManager, then clears the pay
 * request cache; tearDown logs out and clears the cache again, so no login or cached request
 * carries into the next test. Each test opens the dialog, fetches it with
 * ShadowDialog.getLatestDialog and types into its pwd_input field. It then waits with
 * StandIn.idleUntil until the tip view or the listener's result slot changes.
 */
package com.baidu.wallet.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.beans.BeanRequestCache;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Wallet;

/** PasswordController against the stand-in server: checking and setting the six-digit password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordControllerTest {

    @Rule
    public StandIn standIn = new StandIn();

    private Activity activity;

    private Wallet.User user;

    /**
     * One-slot holder that the listener's onSucceed writes into, because the anonymous class can
     * only capture an effectively final reference; it stays null until a check or set succeeds,
     * which is the condition the idle loops poll.
     */
    private final String[] succeeded = new String[1];

    /**
     * Shared listener for the success paths: onFail throws AssertionError instead of recording
     * anything, so an unexpected failure is not mistaken for a slow success.
     */
    private final PasswordController.IPwdListener listener = new PasswordController.IPwdListener() {
        @Override
        public void onSucceed(String pwd) {
            succeeded[0] = pwd;
        }

        @Override
        public void onFail(int errorCode, String errorMsg) {
            throw new AssertionError("failed: " + errorCode + " " + errorMsg);
        }
    };

    @Before
    public void setUp() {
        user = standIn.server.wallet.login(standIn.server.wallet.defaultUser().uid);
        activity = Robolectric.setupActivity(Activity.class);
        AccountManager.getInstance(activity).saveBduss(user.bduss);
        BeanRequestCache.getInstance().clearPaySdkRequestCache();
    }

    @After
    public void tearDown() {
        AccountManager.getInstance(activity).logout();
        BeanRequestCache.getInstance().clearPaySdkRequestCache();
    }

    /**
     * Both helpers resolve view ids by name through ResUtils against the activity, so they depend
     * on the dialog inflating views with exactly these names.
     */
    private EditText input(Dialog dialog) {
        return (EditText) dialog.findViewById(ResUtils.id(activity, "pwd_input"));
    }

    private TextView tip(Dialog dialog) {
        return (TextView) dialog.findViewById(ResUtils.id(activity, "pwd_dialog_tip"));
    }

    @Test
    public void wrongPasswordMayBeRetriedThenTheRightOneSucceeds() {
        PasswordController.getPassWordInstance().checkPwd(activity, listener);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // No button is pressed, so the test expects the dialog to react to the sixth digit itself.
        // The wrong attempt must show the error tip, clear the field and leave the dialog open for
        // a retry.
        input(dialog).setText("111111");
        StandIn.idleUntil(() -> tip(dialog).getVisibility() == View.VISIBLE, 5000);
        assertTrue(tip(dialog).getText().toString().contains("支付密码错误"));
        assertEquals("", input(dialog).getText().toString());
        assertTrue(dialog.isShowing());

        // The second attempt uses the user's real password from the StandIn server; the dialog
        // must close and pass the plain password to onSucceed.
        input(dialog).setText(user.payPassword);
        StandIn.idleUntil(() -> succeeded[0] != null, 5000);
        assertEquals(user.payPassword, succeeded[0]);
        assertFalse(dialog.isShowing());
        // The password travels hashed with a seed, never in clear.
        assertNotEquals(user.payPassword,
                standIn.server.lastRequest("/_u/paysdk/check_password").param("pay_password"));
    }

    @Test
    public void newPasswordMustBeTypedTwiceTheSame() {
        PasswordController.getPassWordInstance().setPwd(activity, false, listener);
        final Dialog dialog = ShadowDialog.getLatestDialog();

        // In set mode the password is typed twice. A first entry followed by a different second
        // one must show the not-match tip and send no set_password request at all, so lastRequest
        // returns null.
        input(dialog).setText("654321");
        input(dialog).setText("111111");
        assertEquals(ResUtils.getString(activity, "wallet_base_pwd_not_match"), tip(dialog).getText().toString());
        assertNull(standIn.server.lastRequest("/_u/paysdk/set_password"));

        // After the mismatch the test expects two matching entries to succeed, and the server's
        // user record then holds the new password.
        input(dialog).setText("654321");
        input(dialog).setText("654321");
        StandIn.idleUntil(() -> succeeded[0] != null, 5000);
        assertEquals("654321", succeeded[0]);
        assertEquals("654321", user.payPassword);
    }

    @Test
    public void closingTheDialogFailsWithCancel() {
        // Array slot so the anonymous listener can store the code; it starts at 0 so the later -1
        // assertion proves onFail actually ran.
        final int[] failed = {0};
        PasswordController.getPassWordInstance().checkPwd(activity, new PasswordController.IPwdListener() {
            @Override
            public void onSucceed(String pwd) {
                throw new AssertionError("succeeded: " + pwd);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                failed[0] = errorCode;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The cancel view is clicked directly, then the main looper is idled so the dismissal and
        // the failure callback run before the assertions.
        dialog.findViewById(ResUtils.id(activity, "pwd_dialog_cancel")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(-1, failed[0]);
    }
}
