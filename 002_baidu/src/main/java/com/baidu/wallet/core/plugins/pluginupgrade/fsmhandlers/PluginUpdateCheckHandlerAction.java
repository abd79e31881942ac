/*
 * Finalizes a plugin's update state. For a forced config, a missing plugin entry triggers a
 * reload, while an existing entry posts a load-success event and has its need-update flag cleared.
 * For a non-forced config only the flag is cleared. In every case the update record is cleared and
 * the stored download id reset to -1 with "0".
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.content.Context;

import com.baidu.wallet.core.fsm.StateMachine;
import com.baidu.wallet.core.plugins.pluginmanager.PluginEntry;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.plugins.pluginmanager.PluginUpdateRecorder;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;

public class PluginUpdateCheckHandlerAction implements StateMachine.Action {
    private final Context context;
    private final String pluginName;

    public PluginUpdateCheckHandlerAction(Context context, String pluginName) {
        this.context = context;
        this.pluginName = pluginName;
    }

    @Override
    public void execute() {
        applyUpdateState();
    }

    public void applyUpdateState() {
        if (PluginUpgradeUtils.getInstance().isConfigInfoForceUpdate(this.pluginName)) {
            PluginEntry pluginEntry = (PluginEntry) PluginLoader.getInstance().getPluginEntries().get(this.pluginName);
            if (pluginEntry == null) {
                // remove runs even though get returned null, which also drops a key mapped to null
                // before the reload.
                PluginLoader.getInstance().getPluginEntries().remove(this.pluginName);
                PluginLoader.getInstance().reloadPlugin(false, this.context, this.pluginName);
            } else {
                PluginUpgradeUtils.getInstance().postLoadSucessEvent(this.pluginName);
                pluginEntry.setNeedUpdate(false);
            }
        } else {
            PluginEntry pluginEntry2 = (PluginEntry) PluginLoader.getInstance().getPluginEntries().get(this.pluginName);
            if (pluginEntry2 != null) {
                pluginEntry2.setNeedUpdate(false);
            }
        }
        PluginUpdateRecorder.getInstance().clearRecord(this.pluginName);
        PluginUpgradeUtils.getInstance().updateDownloadId(this.pluginName, -1L, this.context, "0");
    }
}
