/*
 * State handler that prepares the installed plugin and picks the next state. It makes sure
 * <filesDir>/plugins/<name>.apk exists, preferring a newer bundled asset. It then applies any APK
 * of a different version found in external Downloads. If server config was already fetched, it
 * compares the installed version with the server record and sends a load, silent-download or
 * forced-download event. Without that config, it loads any local copy and fetches config in the
 * background, or forces a download when nothing is installed.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.content.Context;
import android.os.Environment;

import com.baidu.wallet.core.fsm.PluginStateMachine;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginData;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;
import com.baidu.wallet.core.utils.FileCopyUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prepares the local plugin and decides whether it is loaded or downloaded.
 */
public class PluginLoadHandler implements PluginStateMachine.StateHandler {

    private static final String TAG = PluginLoadHandler.class.getSimpleName();
    protected PluginStateMachine callback;
    protected Context context;
    protected String pluginName;
    private String pluginDir = "";

    public PluginLoadHandler(Context context, String pluginName, PluginStateMachine callback) {
        this.context = context;
        pluginDir = this.context.getFilesDir() + "/" + PluginUpgradeUtils.PLUGIN_DIR + "/";
        this.pluginName = pluginName;
        this.callback = callback;
    }

    @Override
    public void handle() {
        handleLoadState();
    }

    private void handleLoadState() {
        // Ends true only when a usable local plugin exists; that is what allows loading now or
        // downloading silently.
        boolean isSilentDownload = false;
        if(isPluginPresent(pluginName)){
            // An existing install is replaced only when the bundled asset has a greater version.
            // Presence is checked again because that step deletes and recopies the file.
            updateFromAssets(pluginName);
            isSilentDownload = isPluginPresent(pluginName);
        } else {
            isSilentDownload = copyFromAssets(pluginName);
        }

        // Copying from Downloads deletes the installed file first, so the flag stays true only if
        // the new file arrived.
        if (hasDownloadedUpdate(pluginName)) {
            copyFromDownloads(pluginName);
            isSilentDownload = isSilentDownload && isPluginPresent(pluginName);
        }


        // Both the fetched flag and a record for this plugin are needed before the server decision
        // is used.
        if(PluginUpgradeUtils.getInstance().ismIsRequestConfigInfo() && getPluginData(pluginName) != null){
            //request successfully now decide whether need upgrade.
            if(isPluginUpdateNeeded(pluginName) ){
                // Example: installed "1.0" with server "1.1" and update "1" gives a silent
                // download when a local copy exists. Update "2", or no local copy, gives a forced
                // download. Update "0", or equal versions, gives a plain load.
                if(PluginUpgradeUtils.getInstance().isConfigInfoForceUpdate(pluginName)
                        || !isSilentDownload ){
                    callback.sendEvent(EventEnum.EVENT_FORCEDOWNLOAD.getValue());
                } else {
                    callback.sendEvent(EventEnum.EVENT_SLIENTDOWNLOAD.getValue());
                }
            } else {
                callback.sendEvent(EventEnum.EVENT_LOAD.getValue());
            }
        } else {
            if(isSilentDownload){
                callback.sendEvent(EventEnum.EVENT_LOAD.getValue());
                //run it at background. if exception do nothing, wait next time update from server
                PluginUpgradeUtils.getInstance().getPluginConfigFromServer(context,null);
            } else {
                //asset is empty. force download
                callback.sendEvent(EventEnum.EVENT_FORCEDOWNLOAD.getValue());
            }
        }
    }
    /**
     * copy plugin from assets to the plugin dir
     */
    private boolean copyFromAssets(String pluginName) {
        // Copies assets/plugins/<name>.apk into the plugin directory. A missing asset throws on
        // open, is caught, and the method returns false.
        boolean success = false;
        String pluginPath = pluginDir + pluginName + ".apk";
        String copySource = "plugins/" + pluginName + ".apk";
        InputStream input = null;
        try {
            input = context.getAssets().open(copySource);
            File file = new File(pluginDir);
            if (input != null) {
                if (!file.exists()) {
                    file.mkdir();
                }
                success = FileCopyUtils.copyToFile(input, new File(pluginPath));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (null != input) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return success;
    }

    /**
     * Checks existence only; the file is not checked to be a readable APK.
     */
    private boolean isPluginPresent(String pluginName) {
        boolean result = true;
        String pluginPath = pluginDir + pluginName + ".apk";
        File pluginFile = new File(pluginPath);
        if (!pluginFile.exists()) {
            result = false;
        }
        return result;
    }

    /**
     * Copies the bundled asset to <name>_backup.apk and compares its version with the installed
     * one as text. If the asset is greater, it replaces the installed file. If that copy fails,
     * the partial target is deleted and the error goes to the outer catch. The backup is deleted
     * in every case.
     */
    private boolean updateFromAssets(String pluginName) {
        boolean success = true;
        String pluginPath = this.pluginDir + pluginName + "_backup" + ".apk";
        String targetPluginPath = this.pluginDir + pluginName + ".apk";
        String copySource = "plugins/" + pluginName + ".apk";
        InputStream input = null;
        File backupPlugin = new File(pluginPath);

        try {
            input = context.getAssets().open(copySource);
            File file = new File(pluginDir);
            if (input != null) {
                if (!file.exists()) {
                    file.mkdir();
                }
                success = FileCopyUtils.copyToFile(input,
                        backupPlugin);
                // An unreadable installed file reads as "0", so any bundled version that sorts
                // above "0" replaces it.
                String backupVersionName = PluginUpgradeUtils.getVersionName(context, pluginPath);
                String targetVersionName = PluginUpgradeUtils.getVersionName(context,
                        targetPluginPath);

                if (PluginUpgradeUtils.getInstance().compareToIgnoreCase(
                        backupVersionName, targetVersionName) > 0) {
                    PluginLoader.deletePlugin(context, pluginName);
                    try {
                        FileCopyUtils.copy(backupPlugin, new File(targetPluginPath));
                    } catch (IOException e) {
                        new File(targetPluginPath).delete();
                        throw e;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != input) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            backupPlugin.delete();
        }
        return success;
    }

    private PluginData getPluginData(String pluginName) {
        PluginData data  = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas()
                .get(pluginName);
        return data;
    }

    /**
     * An update is needed when the server flag is not "0" and the installed version differs from
     * the server version in either direction. Installed "1.2" against server "1.1" therefore also
     * counts. A missing installed file reads as "0".
     */
    private boolean isPluginUpdateNeeded(String pluginName) {
        boolean shouldUpdate = true;
        String pluginPath = pluginDir + pluginName + ".apk";
        String copyVersion = PluginUpgradeUtils.getVersionName(context, pluginPath);
        PluginData vData = getPluginData(pluginName);

        boolean isUpdate = true;
        String version = "";
        if(vData != null) {
            version = vData.version;
            isUpdate = !"0".equalsIgnoreCase(vData.update);
        }

        if(!isUpdate){
            return false;
        }

        if (!PluginUpgradeUtils.getInstance().equalsIgnoreCase(copyVersion, version)) {
            shouldUpdate = true;
        } else{
            shouldUpdate = false;
        }
        return shouldUpdate;
    }

    /**
     * True when Downloads holds <name>.apk with a version different from the installed one. If
     * both read as "0", as with an unreadable download and no install, it is false.
     */
    private boolean hasDownloadedUpdate(String pluginName) {
        String downloadPluginPath = Environment.getExternalStorageDirectory() + "/"
                + Environment.DIRECTORY_DOWNLOADS + "/" + pluginName + ".apk";

        File downloadFile = new File(downloadPluginPath);
        String pluginPath = pluginDir + pluginName + ".apk";
        String copyVersion = PluginUpgradeUtils.getVersionName(context, pluginPath);
        String downloadVersion = PluginUpgradeUtils.getVersionName(context, downloadPluginPath);
        // 本地download目录存在同名plugin时，
        // 检查downloads下载的plugin和当前的plugin版本是否不同
        if (downloadFile.exists()) {
            if (!PluginUpgradeUtils.getInstance().equalsIgnoreCase(downloadVersion, copyVersion)) {
                return true;
            }
        }
        return false;
    }

     /**
      * Unlike the copy handler, this deletes the downloaded file even when the copy fails, so
      * hasDownloadedUpdate will not find it again.
      */
     private void copyFromDownloads(String pluginName) {
        PluginLoader.deletePlugin(context, pluginName);
        String pluginPath = pluginDir + pluginName + ".apk";

        // copy from downloads directory.
        String downloadPluginPath = Environment.getExternalStorageDirectory() + "/"
                + Environment.DIRECTORY_DOWNLOADS + "/" + pluginName + ".apk";
        try {
            FileCopyUtils.copy(new File(downloadPluginPath), new File(pluginPath));
        } catch (IOException e) {
            e.printStackTrace();
            new File(pluginPath).delete();
        } finally {
            //delete temp file.
            new File(downloadPluginPath).delete();
        }
    }
}
