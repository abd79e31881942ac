/*
 * Builds a SixNumberPwdView inside a FrameLayout on a Robolectric activity, wires its pwd_input
 * field to the safe keyboard and sends keys straight into the keyboard's action listener. The
 * order matters: initSafeKeyBoardParams must run before requestFocus, since focus is what the test
 * expects to open the keyboard popup. A listener records every length the view reports, and only
 * the newest entry is compared after each step.
 */
package com.baidu.wallet.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.baidu.wallet.base.widget.SafeKeyBoardEditText;
import com.baidu.wallet.base.widget.SixNumberPwdView;
import com.baidu.wallet.core.utils.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The pay password as the pay screens take it: typed on the safe keyboard (the job tests set the
 * digits directly), it collects exactly six digits, deletes, and reports each length to
 * OnPwdChangedListener.
 */
@RunWith(RobolectricTestRunner.class)
public class SixNumberPwdViewTest {

    @Test
    public void payPasswordIsTypedOnTheSafeKeyboardAsSixDigits() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        SixNumberPwdView pwdView = new SixNumberPwdView(activity, null);
        root.addView(pwdView);
        activity.setContentView(root);
        // Collects every reported length in order; the asserts read only the last element.
        final List<Integer> lengths = new ArrayList<Integer>();
        pwdView.addSixNumberPwdChangedListenter(new SixNumberPwdView.OnPwdChangedListener() {
            @Override
            public void onPwdChanged(int len) {
                lengths.add(len);
            }
        });

        SafeKeyBoardEditText input = (SafeKeyBoardEditText) activity.findViewById(ResUtils.id(activity, "pwd_input"));
        input.initSafeKeyBoardParams(root, null, pwdView, false);
        input.requestFocus();

        // The keyboard lives in a PopupWindow, not under root, so it is found through the
        // application shadow's latest popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the safe keyboard shows on focus", popup);
        assertTrue(popup.isShowing());
        KeyboardView keyboardView = (KeyboardView) popup.getContentView()
                .findViewById(ResUtils.id(activity, "safekeyboard_view"));
        // KeyboardView's listener getter is not public, so reflection fetches the listener the
        // safe keyboard installed; keys can then be sent without touch events.
        Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        m.setAccessible(true);
        KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) m.invoke(keyboardView);

        // Seven digits are sent as their character codes. The seventh must be ignored, leaving
        // exactly 123456 and a last reported length of 6.
        for (char c : "1234567".toCharArray()) {
            keys.onKey(c, new int[] { c });
        }
        assertEquals("123456", pwdView.getPwd());
        assertEquals(Integer.valueOf(6), lengths.get(lengths.size() - 1));

        // Delete drops the last digit, so 123456 becomes 12345 and a length of 5 is reported.
        keys.onKey(Keyboard.KEYCODE_DELETE, new int[] { Keyboard.KEYCODE_DELETE });
        assertEquals("12345", pwdView.getPwd());
        assertEquals(Integer.valueOf(5), lengths.get(lengths.size() - 1));

        // resetPwd must clear the entry and report length 0 through the same listener.
        pwdView.resetPwd();
        assertEquals(Integer.valueOf(0), lengths.get(lengths.size() - 1));
    }
}
