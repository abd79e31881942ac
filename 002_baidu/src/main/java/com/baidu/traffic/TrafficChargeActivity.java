/*
 * Hosts the mobile-data top-up page inside a plugin activity. onCreate builds a FrameLayout
 * container and adds TrafficFragment under TAG_ROOT, unless the fragment manager restored one
 * already. Activity results, dialog creation and preparation, and back presses go to whichever
 * ChargeCallback was last passed to the static setter. With no callback set, they fall back to
 * Plugin's own handling. The callback is static, so it is shared by every instance of this
 * activity and stays in force until it is replaced or set to null.
 */
package com.baidu.traffic;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import com.baidu.traffic.ui.TrafficFragment;
import com.baidu.wallet.core.plugins.pluginfake.Plugin;

/**
 * The mobile-data top-up screen: hosts TrafficFragment as its only page and hands the page the
 * activity calls it needs (results, dialogs, back).
 */
public class TrafficChargeActivity extends Plugin {

    private static final String TAG_ROOT = "traffic_root";

    /** Id of the view the page lives in. */
    private static final int CONTAINER_ID = 0x7e0b0001;

    /** The calls the activity forwards to its page. */
    public interface ChargeCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);

        Dialog onCreateDialog(int id);

        void onPrepareDialog(int id, Dialog dialog);

        boolean onBackPressed();
    }

    private static ChargeCallback sCallback;

    /** Sets the page the calls go to (null clears). */
    public static void setCurrentActivityCallback(ChargeCallback callback) {
        // The callback is held in a static field rather than per instance, so a page registered by
        // one activity instance also receives calls sent to any later instance.
        sCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getActivity().getPluginSupportFragmentManager();
        FrameLayout container = new FrameLayout(getActivity());
        // The container gets its fixed id before the early return below, so a fragment the manager
        // restores can attach to the view with the same id.
        container.setId(CONTAINER_ID);
        setContentView(container);
        // On recreation the fragment manager brings back the tagged page itself, and adding
        // another here would stack a second page in the container.
        if (savedInstanceState != null && fm.findFragmentByTag(TAG_ROOT) != null) {
            return;
        }
        TrafficFragment root = new TrafficFragment();
        root.setActivity(getActivity());
        fm.beginTransaction().add(CONTAINER_ID, root, TAG_ROOT).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sCallback != null) {
            // When a page is registered, the super call is skipped, so the page alone handles the
            // result.
            sCallback.onActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        if (sCallback != null) {
            return sCallback.onCreateDialog(id);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        if (sCallback != null) {
            sCallback.onPrepareDialog(id, dialog);
            return;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onBackPressed() {
        if (sCallback != null) {
            // The page's return value is passed back as is; Plugin's back handling does not run
            // while a callback is set.
            return sCallback.onBackPressed();
        }
        return super.onBackPressed();
    }
}
