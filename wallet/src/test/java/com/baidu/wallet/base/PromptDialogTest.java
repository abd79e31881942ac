package com.baidu.wallet.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.core.utils.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PromptDialog shows its message and buttons and runs their listeners. */
@RunWith(RobolectricTestRunner.class)
public class PromptDialogTest {

    @Test
    public void showsMessageAndRunsButtons() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PromptDialog dialog = new PromptDialog(activity);
        final boolean[] clicked = new boolean[1];
        dialog.setMessage("Abandon the payment?");
        dialog.setPositiveBtn("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        });
        dialog.setNegativeBtn(ResUtils.string(activity, "ebpay_cancel"), null);
        dialog.show();

        TextView msg = (TextView) dialog.findViewById(ResUtils.id(activity, "dialog_msg"));
        Button positive = (Button) dialog.findViewById(ResUtils.id(activity, "positive_btn"));
        Button negative = (Button) dialog.findViewById(ResUtils.id(activity, "negative_btn"));
        assertEquals("Abandon the payment?", msg.getText().toString());
        assertEquals("Yes", positive.getText().toString());
        assertEquals(ResUtils.getString(activity, "ebpay_cancel"), negative.getText().toString());

        positive.performClick();
        assertTrue(clicked[0]);
        assertTrue(dialog.isShowing());
        // A null listener dismisses.
        negative.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void hiddenButtonTakesTheDividerAlong() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PromptDialog dialog = new PromptDialog(activity);
        dialog.hideNegativeButton();
        assertEquals(View.GONE, dialog.findViewById(ResUtils.id(activity, "negative_btn")).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(ResUtils.id(activity, "dialog_btn_divider")).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(ResUtils.id(activity, "positive_btn")).getVisibility());
    }
}
