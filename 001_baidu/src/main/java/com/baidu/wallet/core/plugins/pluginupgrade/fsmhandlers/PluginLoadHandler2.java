/*
 * Runs the load step of the upgrade state machine, with the current context as load listener. For
 * a forced update it creates and loads the plugin when no entry exists; otherwise it reports a
 * forced success and clears the entry's needs-update mark. Without a forced update it only clears
 * that mark and reports success.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.content.Context;

import com.baidu.wallet.core.plugins.pluginmanager.PluginEntry;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoadListener;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;
import com.baidu.wallet.core.fsm.PluginStateMachine;

public class PluginLoadHandler2 implements PluginStateMachine.StateHandler {
	
	private final String pluginName;
	private final Context context;
	
	public PluginLoadHandler2(Context context, String pluginName) {
		this.context = context;
		this.pluginName = pluginName;
	}
	
	@Override
	public void handle() {
		loadPlugin(pluginName, PluginUpgradeUtils.getInstance().getCurrentContext());
	}
	
	/**
	 * Lookups use the pluginName field, but removal and the success callbacks use the name
	 * argument; handle passes the same value for both.
	 */
	public void loadPlugin(String name, PluginLoadListener listener) {
		if (PluginUpgradeUtils.getInstance().isConfigInfoForceUpdate(pluginName)) {
			PluginEntry pluginEntry = (PluginEntry) PluginLoader.getInstance().getPluginEntries().get(pluginName);
			if (pluginEntry == null) {
				PluginLoader.getInstance().getPluginEntries().remove(name);
				PluginLoader.getInstance().createAndLoadPlugin(false, context, pluginName, true, false, listener);
			} else {
				listener.onLoadSuccess(name, true, false);
				pluginEntry.setNeedUpdate(false);
			}
		} else {
			// When the entry map is null, the listener is not notified at all.
			if (PluginLoader.getInstance().getPluginEntries() != null) {
				PluginEntry pluginEntry = (PluginEntry) PluginLoader.getInstance().getPluginEntries().get(pluginName);
				if (pluginEntry != null) {
					pluginEntry.setNeedUpdate(false);
				}
				listener.onLoadSuccess(name, false, false);
			}
		}
	}

}
