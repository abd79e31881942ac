package com.baidu.wallet.core.plugins.pluginfake;

import android.app.Activity;

/**
 * The entry class type of a plugin: each plugin package has a &lt;package&gt;.WalletPlugin of
 * this type. It can also be hosted as a component (component name "WalletPlugin").
 */
public class Plugin extends PluginFakeActivity {

    /**
     * The activity hosting this plugin, recorded before setActivityProxy and onCreate.
     */
    private Activity mHostActivity;

    public Plugin() {
        super();
    }

    public void setActivity(Activity activity) {
        mHostActivity = activity;
    }
}
