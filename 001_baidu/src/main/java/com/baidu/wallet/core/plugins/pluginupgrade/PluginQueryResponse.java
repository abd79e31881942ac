package com.baidu.wallet.core.plugins.pluginupgrade;

import android.content.Context;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * The server's plugin list: {"plugin":{"data":[PluginData, ...]}}.
 */
public class PluginQueryResponse implements IBeanResponse, NoProguard {

    public PluginList plugin;

    /** The list wrapper. */
    public static class PluginList implements NoProguard {
        public PluginData[] data;
    }

    @Override
    public boolean checkResponseValidity() {
        return plugin != null;
    }

    /**
     * Nothing to store: PluginUpgradeUtils persists the merged config.
     */
    @Override
    public void storeResponse(Context context) {
    }
}
