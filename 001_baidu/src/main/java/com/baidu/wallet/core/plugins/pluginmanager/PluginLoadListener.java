/*
 * Callbacks a plugin load reports: ongoing when the service is asked, then success or failure with
 * the request's flags.
 */
package com.baidu.wallet.core.plugins.pluginmanager;

public interface PluginLoadListener {

    public void onLoadOngoing(String pluginName, boolean showDialog);

    public void onLoadSuccess(String pluginName, boolean showDialog, boolean fromupdate);

    public void onLoadFailure(String pluginName, boolean showDialog, boolean fromupdate);

}
