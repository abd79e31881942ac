/*
 * Final state handler: asks the plugin loader to load the plugin for the current plugin activity.
 * The two middle flags are true and false, the reverse of the download handler's calls. The
 * state-machine argument is accepted but not kept.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.content.Context;

import com.baidu.wallet.core.fsm.PluginStateMachine;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;

/**
 * Starts the plugin.
 */
public class PluginStartHandler implements PluginStateMachine.StateHandler {

    private String pluginName;
    private Context context;

    public PluginStartHandler(Context context, String pluginName, PluginStateMachine callback) {
        this.context = context;
        this.pluginName = pluginName;
    }


    @Override
    public void handle() {
       PluginLoader.getInstance().loadPlugin(false, context, pluginName, true, false, PluginUpgradeUtils.getInstance().getCurrentContext());
    }

}
