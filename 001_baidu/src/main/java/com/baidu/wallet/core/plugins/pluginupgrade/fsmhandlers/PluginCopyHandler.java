/*
 * State handler that moves a finished download from external Downloads/<name>.apk into the app's
 * plugin directory, replacing the installed copy. If the file lands, it sends the load event to
 * the state machine. Otherwise it reports a load failure to the current plugin activity.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.content.Context;
import android.os.Environment;

import com.baidu.wallet.core.fsm.PluginStateMachine;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;
import com.baidu.wallet.core.utils.FileCopyUtils;

import java.io.File;
import java.io.IOException;

/**
 * Copies a downloaded plugin into the plugin directory.
 */
public class PluginCopyHandler implements PluginStateMachine.StateHandler {
    public final String TAG = PluginCopyHandler.class.getSimpleName();
    private Context context;
    private String pluginDir = "";
    private String pluginName;
    // 状态机状态接口.
    protected PluginStateMachine callback;

    public PluginCopyHandler(Context context, String pluginName, PluginStateMachine callback) {
        this.context = context;
        // Uses the same "<filesDir>/plugins/" layout that
        // PluginUpgradeUtils.getRootPluginDirectory produces, built here directly.
        pluginDir = this.context.getFilesDir() + "/" + PluginUpgradeUtils.PLUGIN_DIR + "/";
        this.pluginName = pluginName;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void handle() {
        copyFromDownloads(pluginName);
        // Success is judged only by whether the target file exists after the copy, not by the
        // copy's own result.
        if (new File(pluginDir + pluginName + ".apk").exists()) {
            callback.sendEvent(EventEnum.EVENT_LOAD.getValue());
        } else {
            PluginUpgradeUtils.getInstance().getCurrentContext().onLoadFailure(pluginName, true, false);
        }
    }

    private void copyFromDownloads(String pluginName) {
        // The installed plugin is removed first, so a failed copy leaves no plugin at all, and
        // handle then reports failure.
        PluginLoader.deletePlugin(context, pluginName);
        String pluginPath = pluginDir + pluginName + ".apk";
        // copy from downloads directory.
        String downloadPluginPath = Environment.getExternalStorageDirectory() + "/"
                + Environment.DIRECTORY_DOWNLOADS + "/" + pluginName + ".apk";
        File pluginFile = new File(pluginPath);
        File parentFile = new File(pluginDir);
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        try {
            // The downloaded file is deleted only after a successful copy. On failure it stays in
            // Downloads and the partial target is removed.
            FileCopyUtils.copy(new File(downloadPluginPath), pluginFile);
            //delete temp file.
            new File(downloadPluginPath).delete();
        } catch (IOException e) {
            e.printStackTrace();
            pluginFile.delete();
        }
    }
}
