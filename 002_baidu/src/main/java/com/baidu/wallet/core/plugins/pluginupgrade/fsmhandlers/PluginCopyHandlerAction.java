/*
 * Moves a downloaded plugin apk from the public Downloads directory into the app's private plugins
 * directory, then sends EVENT_LOAD to the state machine. The apk is first copied to a .tmp file in
 * the cache directory. Then the installed plugin is cleared and the temp file is renamed to
 * <filesDir>/plugins/<name>.apk.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.content.Context;
import android.os.Environment;

import com.baidu.wallet.core.fsm.StateMachine;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.utils.FileCopyUtils;

import java.io.File;
import java.io.IOException;

public class PluginCopyHandlerAction implements StateMachine.Action {
    private Context context;
    public final String TAG = PluginCopyHandlerAction.class.getSimpleName();
    protected StateMachine listener;
    private String pluginsDir = "";
    private String pluginName;

    public PluginCopyHandlerAction(Context context, String pluginName, StateMachine listener) {
        this.context = context;
        this.pluginsDir = this.context.getFilesDir() + "/plugins/";
        this.pluginName = pluginName;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void execute() {
        // EVENT_LOAD is sent once copyApkToPluginDir returns, whether the copy finished or
        // returned early on an IOException.
        copyApkToPluginDir(this.pluginName);
        this.listener.sendEvent(EventEnum.EVENT_LOAD.getValue());
    }

    private void copyApkToPluginDir(String name) {
        String targetPath = this.pluginsDir + name + ".apk";
        String downloadPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + name + ".apk";
        File tempFile = new File(this.context.getCacheDir(), name + ".apk.tmp");
        try {
            // Copying to a temp file first means a failed copy deletes only that temp file. The
            // installed plugin is untouched because clearPlugin runs only after a successful copy.
            FileCopyUtils.copy(new File(downloadPath), tempFile);
        } catch (IOException e1) {
            e1.printStackTrace();
            tempFile.delete();
            return;
        }
        PluginLoader.clearPlugin(this.context, name);
        File file = new File(this.pluginsDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The downloaded apk is deleted only if the rename succeeds; the temp file is deleted
        // either way.
        if (tempFile.renameTo(new File(targetPath))) {
            new File(downloadPath).delete();
        }
        tempFile.delete();
    }
}
