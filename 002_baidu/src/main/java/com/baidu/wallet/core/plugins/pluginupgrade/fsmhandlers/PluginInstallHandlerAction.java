/*
 * Loads the named plugin through PluginLoader with the last flag false; the state machine passed
 * to the constructor is not kept.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.content.Context;

import com.baidu.wallet.core.fsm.StateMachine;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;

public class PluginInstallHandlerAction implements StateMachine.Action {
    private Context context;
    private String pluginName;

    public PluginInstallHandlerAction(Context context, String pluginName, StateMachine listener) {
        this.context = context;
        this.pluginName = pluginName;
    }

    @Override
    public void execute() {
        PluginLoader.getInstance().loadPlugin(false, this.context, this.pluginName, false);
    }
}
