/*
 * Plugin body that puts one root page into a container frame, chosen by the function extra, and
 * finishes when the extra names no known page. A static callback set from outside gets back
 * presses, and also dialog creation and preparation when it is a DialogFragment.
 */
package com.baidu.personal;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import com.baidu.personal.ui.MyBankCardFragment;
import com.baidu.personal.ui.MyTransRecordsFragment;
import com.baidu.wallet.base.widget.DialogFragment;
import com.baidu.wallet.core.plugins.pluginfake.Plugin;

/**
 * Entry of the personal plugin: hosts "my bank cards" or "transaction records" as the root page,
 * chosen by the PLUGIN_FUNCTION extra.
 */
public class WalletPlugin extends Plugin {

    /** Extra naming the page to show. */
    private static final String EXTRA_FUNCTION = "com.baidu.paysdk.core.plugins.PLUGIN_FUNCTION";

    /**
     * Tag used to find the root page again after the activity is recreated.
     */
    private static final String TAG_ROOT = "personal_root";

    /** Id of the view the pages live in. */
    private static final int CONTAINER_ID = 0x7e0a0001;

    /**
     * The page that currently answers the back key.
     */
    public interface ActivityCallback {
        boolean onBackPressed();
    }

    /**
     * Static, so it is shared by every instance and stays set until cleared with null.
     */
    private static ActivityCallback sCallback;

    /**
     * Sets the page asked first on back (null clears).
     */
    public static void setCurrentActivityCallback(ActivityCallback callback) {
        sCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        String function = intent == null ? null : intent.getStringExtra(EXTRA_FUNCTION);
        FragmentManager fm = getActivity().getPluginSupportFragmentManager();
        FrameLayout container = new FrameLayout(getActivity());
        // A fixed id lets fragments restored by the fragment manager go back into the new
        // container.
        container.setId(CONTAINER_ID);
        setContentView(container);
        // On recreation the fragment manager restores the root page itself; adding it here again
        // would stack a second copy.
        if (savedInstanceState != null && fm.findFragmentByTag(TAG_ROOT) != null) {
            return;
        }
        DialogFragment root;
        if ("accessMyBankInfo".equals(function)) {
            root = new MyBankCardFragment();
        } else if ("accessTransRecords".equals(function)) {
            root = new MyTransRecordsFragment();
        } else {
            // No page matches the extra, so the plugin closes.
            finish();
            return;
        }
        root.setActivity(getActivity());
        fm.beginTransaction().add(CONTAINER_ID, root, TAG_ROOT).commit();
    }

    @Override
    public boolean onBackPressed() {
        if (sCallback != null) {
            return sCallback.onBackPressed();
        }
        // False when no page is set.
        return false;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Only a DialogFragment callback can build dialogs; any other callback falls back to the
        // plugin's default.
        if (sCallback instanceof DialogFragment) {
            return ((DialogFragment) sCallback).onCreateDialog(id);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        if (sCallback instanceof DialogFragment) {
            ((DialogFragment) sCallback).onPrepareDialog(id, dialog);
            return;
        }
        super.onPrepareDialog(id, dialog);
    }
}
