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
	
	public PluginLoadHandler2(Context paramContext, String paramString) {
		this.context = paramContext;
		this.pluginName = paramString;
	}
	
	@Override
	public void handle() {
		loadPlugin(pluginName, PluginUpgradeUtils.getInstance().getCurrentContext());
	}
	
	public void loadPlugin(String paramString, PluginLoadListener paramPluginLoadListener) {
		if (PluginUpgradeUtils.getInstance().isConfigInfoForceUpdate(pluginName)) {
			PluginEntry pluginEntry = (PluginEntry) PluginLoader.getInstance().getPluginEntries().get(pluginName);
			if (pluginEntry == null) {
				PluginLoader.getInstance().getPluginEntries().remove(paramString);
				PluginLoader.getInstance().createAndLoadPlugin(false, context, pluginName, true, false, paramPluginLoadListener);
			} else {
				paramPluginLoadListener.onLoadSuccess(paramString, true, false);
				pluginEntry.setNeedUpdate(false);
			}
		} else {
			if (PluginLoader.getInstance().getPluginEntries() != null) {
				PluginEntry pluginEntry = (PluginEntry) PluginLoader.getInstance().getPluginEntries().get(pluginName);
				if (pluginEntry != null) {
					pluginEntry.setNeedUpdate(false);
				}
				paramPluginLoadListener.onLoadSuccess(paramString, false, false);
			}
		}
	}

}
