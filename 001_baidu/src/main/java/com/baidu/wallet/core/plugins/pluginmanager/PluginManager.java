/*
 * Thin facade over the PluginLoader singleton's map of PluginEntry objects keyed by plugin name,
 * plus access to PluginUpgradeUtils' update data. Each lookup reads the map afresh, so entries
 * that PluginLoader adds or resets are seen on the next call.
 */
package com.baidu.wallet.core.plugins.pluginmanager;

import android.content.Context;
import android.content.ContextWrapper;

import com.baidu.wallet.core.plugins.pluginfake.Plugin;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;

import java.util.HashMap;

public final class PluginManager {

    /**
     * Created on the first getInstance call; the context argument is not stored.
     */
    private static PluginManager instance;

    /**
     * get the singleton object of this class
     */
    public static PluginManager getInstance(Context context) {
        if (null == instance) {
            instance = new PluginManager();

        }
        return instance;
    }

    public PluginEntry getPluginEntry(String pluginName) {
        final HashMap map = PluginLoader.getInstance().getPluginEntries();
        return (PluginEntry) map.get(pluginName);
    }

    /**
     * The absolute-path case goes to loadPlugin with both flags false and no listener; otherwise
     * initPlugin handles the plugin.
     */
    public void loadPluginAsync(boolean useAbsolutePath, Context context, String pluginName) {
        if (useAbsolutePath) {
            PluginLoader.getInstance().loadPlugin(useAbsolutePath, context, pluginName, false, false, null);
        } else {
            PluginLoader.getInstance().initPlugin(context, pluginName);
        }
    }

    /**
     * Returns null both for a missing entry and for one flagged for update, so callers treat a
     * stale plugin as not loaded.
     */
    public Plugin getPlugin(Context context, String pluginName) {
        final HashMap map = PluginLoader.getInstance().getPluginEntries();
        PluginEntry pluginEntry = (PluginEntry) map.get(pluginName);
        if (pluginEntry != null && !pluginEntry.isNeedUpdate()) {
            return pluginEntry.getPlugin();
        }
        return null;
    }

    public void removeComponent(String pluginName, String componentName) {
        final HashMap map = PluginLoader.getInstance().getPluginEntries();
        PluginEntry entry = (PluginEntry) map.get(pluginName);
        if (null != entry) {
            entry.removeComponent(componentName);
        }
    }

    /**
     * Returns the entry's PluginBase component, creating it on first request, or null when the
     * plugin has no entry.
     */
    public ContextWrapper getComponentWrapper(String pluginName, String componentName) {
        final HashMap map = PluginLoader.getInstance().getPluginEntries();
        PluginEntry entry = (PluginEntry) map.get(pluginName);
        if (entry != null) {
            return entry.getComponent(componentName);
        }
        return null;
    }

    public void unloadPlugin(String pluginName) {
        // Delegates to PluginLoader.resetPlugin for this plugin name.
        PluginLoader.getInstance().resetPlugin(pluginName);
    }

    public void setCurrentContext2(WalletPluginActivity activity) {
        PluginUpgradeUtils.getInstance().setCurrentContext(activity);
    }

    public HashMap getUpdatePluginDatas() {
        return PluginUpgradeUtils.getInstance().getmUpdatePluginDatas();
    }

}
