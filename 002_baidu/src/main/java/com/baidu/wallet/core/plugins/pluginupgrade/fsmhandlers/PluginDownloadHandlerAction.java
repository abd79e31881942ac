/*
 * Handles the download step of a plugin update; when the config is not a forced update it just
 * loads the current plugin. Otherwise it replaces a paused download if a network is available and
 * posts a download-start event. checkLocalPackage then decides the path: a Downloads apk whose
 * version name matches the config version completes at once, and a tracked download id gets the
 * observer re-attached. With neither, the already installed apk is reloaded, or a download-fail
 * event is posted if it is absent. The observer sends EVENT_DOWNLOADCOMPLETE on success and
 * forwards progress with the current force flag.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.content.Context;
import android.os.Environment;

import com.baidu.wallet.core.download.DownloadHelper;
import com.baidu.wallet.core.download.DownloadInfo;
import com.baidu.wallet.core.fsm.StateMachine;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginData;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;
import com.baidu.wallet.core.utils.NetworkUtils;

import java.io.File;

public class PluginDownloadHandlerAction implements StateMachine.Action {
    public static final String TAG = PluginDownloadHandlerAction.class.getSimpleName();
    private StateMachine listener;
    private String pluginName;
    private Context context;
    private String pluginsDir = "";
    /**
     * The id used for unregistering and removal is re-read from plugin data on each change. The
     * terminal branches also pass pluginData.update when resetting the stored id.
     */
    private DownloadHelper.DownloadObserver downloadCallback = new DownloadHelper.DownloadObserver() {
        @Override
        public void onChanged(final DownloadInfo info) {
            PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(PluginDownloadHandlerAction.this.pluginName);
            long downloadId = pluginData != null ? pluginData.pluginDownloadId : -1L;
            // status 8: download finished, status 16: download failed
            if (info.getStatus() == 8) {
                DownloadHelper.getInstance(PluginDownloadHandlerAction.this.context).unregisterObserver(PluginDownloadHandlerAction.this.context, downloadId, this);
                PluginUpgradeUtils.getInstance().updateDownloadId(PluginDownloadHandlerAction.this.pluginName, -1L, PluginDownloadHandlerAction.this.context, pluginData.update);
                // Success resets the stored id to -1 before advancing the state machine.
                PluginDownloadHandlerAction.this.listener.sendEvent(EventEnum.EVENT_DOWNLOADCOMPLETE.getValue());
            } else if (info.getStatus() == 16) {
                PluginUpgradeUtils.getInstance().updateDownloadId(PluginDownloadHandlerAction.this.pluginName, -1L, PluginDownloadHandlerAction.this.context, pluginData.update);
                DownloadHelper.getInstance(PluginDownloadHandlerAction.this.context).removeDownload(downloadId);
                DownloadHelper.getInstance(PluginDownloadHandlerAction.this.context).unregisterObserver(PluginDownloadHandlerAction.this.context, downloadId, this);
                PluginUpgradeUtils.getInstance().postDownLoadFialEvent(PluginDownloadHandlerAction.this.pluginName);
            } else {
                PluginUpgradeUtils.getInstance().postOnDownloadOngoingEvent(PluginDownloadHandlerAction.this.pluginName, info, PluginUpgradeUtils.getInstance().isConfigInfoForceUpdate(PluginDownloadHandlerAction.this.pluginName));
            }
        }
    };

    public PluginDownloadHandlerAction(Context context, String pluginName, StateMachine listener) {
        this.listener = listener;
        this.pluginName = pluginName;
        this.context = context;
        this.pluginsDir = this.context.getFilesDir() + "/plugins/";
    }

    @Override
    public void execute() {
        // A non-forced config loads the existing plugin and returns without any download handling.
        if (!PluginUpgradeUtils.getInstance().isConfigInfoForceUpdate(this.pluginName)) {
            PluginLoader.getInstance().loadPlugin(false, this.context, this.pluginName, true);
            return;
        }
        // Runs before checkAndInstall, so that when a paused download was replaced,
        // checkLocalPackage sees the id stored for the new one.
        restartDownload(this.pluginName);
        PluginUpgradeUtils.getInstance().postDownLoadStartEvent(this.pluginName, true);
        checkAndInstall();
    }

    private void checkAndInstall() {
        int checkLocalPackage = checkLocalPackage(this.pluginName, this.downloadCallback);
        // Result 2, a download still tracked, needs nothing here because its observer sends the
        // completion event later.
        if (checkLocalPackage == 0) {
            this.listener.sendEvent(EventEnum.EVENT_DOWNLOADCOMPLETE.getValue());
        } else if (checkLocalPackage == 1) {
            String apkPath = this.pluginsDir + this.pluginName + ".apk";
            // Falls back to the apk already in the private plugins directory. Example: with no
            // Downloads apk, id -1 and <filesDir>/plugins/<name>.apk present, that plugin is
            // reloaded.
            if (new File(apkPath).exists()) {
                PluginLoader.getInstance().reloadPlugin(false, this.context, this.pluginName);
            } else {
                PluginUpgradeUtils.getInstance().postDownLoadFialEvent(this.pluginName);
            }
        }
    }

    /**
     * Returns 0 if a matching apk is already downloaded, 2 if a download is still tracked
     * (the observer is re-registered), and 1 otherwise.
     */
    private int checkLocalPackage(String name, DownloadHelper.DownloadObserver observer) {
        String apkPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + name + ".apk";
        File file = new File(apkPath);
        PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(name);
        // Without plugin data the expected version stays "0", and the downloaded apk's version
        // name must equal it for result 0.
        String version = "0";
        long downloadId = pluginData != null ? pluginData.pluginDownloadId : -1L;
        if (pluginData != null) {
            version = pluginData.version;
        }
        if (file.exists() && PluginUpgradeUtils.getInstance().equalsIgnoreCase(PluginUpgradeUtils.getVersionName(this.context, apkPath), version)) {
            return 0;
        }
        // Example: with no matching file and stored id 42, the observer is registered for 42 and
        // the method returns 2.
        if (downloadId > 0) {
            DownloadHelper.getInstance(this.context).registerObserver(this.context, downloadId, observer);
            return 2;
        }
        return 1;
    }

    /**
     * Queries the stored download, and acts only when it is paused and a network is up. Then it
     * removes that download, enqueues the plugin url afresh, and stores the new id unless enqueue
     * returned -1.
     */
    private void restartDownload(String name) {
        PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(name);
        long downloadId = pluginData != null ? pluginData.pluginDownloadId : -1L;
        DownloadInfo info = new DownloadInfo(downloadId);
        DownloadHelper.getInstance(this.context).query(info);
        // status 4: download paused
        if (info.getStatus() == 4 && NetworkUtils.isNetworkAvailable(this.context)) {
            PluginUpgradeUtils.getInstance().updateDownloadId(this.pluginName, -1L, this.context, pluginData.update);
            DownloadHelper.getInstance(this.context).removeDownload(downloadId);
            DownloadHelper.getInstance(this.context).unregisterObserver(this.context, downloadId, this.downloadCallback);
            long newDownloadId = DownloadHelper.getInstance(this.context).enqueue(this.pluginName, pluginData.url, false, false, false);
            DownloadHelper.getInstance(this.context).registerObserver(this.context, newDownloadId, this.downloadCallback);
            if (newDownloadId != -1) {
                PluginUpgradeUtils.getInstance().updateDownloadId(this.pluginName, newDownloadId, this.context, pluginData.update);
            }
        }
    }
}
