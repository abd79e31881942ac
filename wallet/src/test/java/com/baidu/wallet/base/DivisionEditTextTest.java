package com.baidu.wallet.base;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.baidu.wallet.base.widget.DivisionEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DivisionEditText groups phone (3-4-4) and card (4-4-...) numbers while typing. */
@RunWith(RobolectricTestRunner.class)
public class DivisionEditTextTest {

    private DivisionEditText field;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        field = new DivisionEditText(activity, null);
        activity.setContentView(field);
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
    }

    @Test
    public void mobileNumberIsGroupedThreeFourFour() {
        field.setViewType(13);
        field.setText("13800000000");
        // TransferAccountActivity relies on 11 digits giving 13 characters.
        assertEquals("138 0000 0000", field.getText().toString());
        assertEquals("13800000000", field.getRealText());

        // A twelfth digit does not fit.
        field.setSelection(field.length());
        type("9");
        assertEquals("138 0000 0000", field.getText().toString());
    }

    @Test
    public void cardNumberIsGroupedByFourAndCaretFollowsTheDigit() {
        field.setViewType(24);
        type("622202");
        assertEquals("6222 02", field.getText().toString());
        assertEquals(7, field.getSelectionEnd());

        // Deleting the space alone removes the digit before it.
        field.getText().delete(4, 5);
        assertEquals("6220 2", field.getText().toString());
        assertEquals("62202", field.getRealText());
    }

    @Test
    public void formatOffKeepsALabel() {
        field.setViewType(24);
        field.setFormatEnable(false);
        field.setText("bank debit 1234");
        assertEquals("bank debit 1234", field.getText().toString());
    }
}
