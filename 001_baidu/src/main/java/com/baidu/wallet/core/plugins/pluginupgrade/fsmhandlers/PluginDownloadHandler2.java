/*
 * Drives the download step of the plugin upgrade state machine. When the plugin's config does not
 * demand a forced update, it loads the installed plugin right away. Otherwise it restarts a paused
 * system download and tells the current context the download has started. It then checks local
 * state to decide between firing the download-complete event, loading a package from internal
 * storage, reporting failure, or waiting on the listener. The listener forwards progress, and on
 * success or failure it clears the stored download id.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;

import com.baidu.wallet.core.download.DownloadInfo;
import com.baidu.wallet.core.download.PluginDownloader;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginData;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;
import com.baidu.wallet.core.fsm.PluginStateMachine;
import com.baidu.wallet.core.utils.NetworkUtils;

import java.io.File;

public class PluginDownloadHandler2 implements PluginStateMachine.StateHandler {
	
	public static final String TAG = PluginDownloadHandler2.class.getSimpleName();
	
	private Context context;
	private PluginStateMachine fsm;
	private String pluginId;
	private String pluginDir = "";
	
	public PluginDownloadHandler2(Context context, String pluginId, PluginStateMachine fsm) {
		this.fsm = fsm;
		this.pluginId = pluginId;
		this.context = context;
		// Internal files directory plus "plugins/"; checkLocalPlugin looks here for
		// "<pluginId>.apk".
		this.pluginDir = this.context.getFilesDir() + "/" + "plugins" + "/";
	}
	
	@Override
	public void handle() {
		if (!PluginUpgradeUtils.getInstance().isConfigInfoForceUpdate(this.pluginId)) {
			// Non-forced path: nothing is downloaded, and the current context is passed as the
			// load listener.
			PluginLoader.getInstance().loadPlugin(false, this.context, this.pluginId, false, true, PluginUpgradeUtils.getInstance().getCurrentContext());
		} else {
			// startDownload runs before checkLocalPlugin, so a paused download has already been
			// replaced and its listener registered by the time local state is examined.
			startDownload(this.pluginId);
			PluginUpgradeUtils.getInstance().getCurrentContext().onDownLoadStart(this.pluginId, true);
			checkLocalPlugin();
		}
	}

	private void checkLocalPlugin() {
		// 0 means a matching apk is already in public Downloads, so download-complete fires at
		// once. 1 means no download is pending, so the internal copy is tried. 2 means a download
		// id exists and the listener is registered, so nothing happens here and the result arrives
		// through downloadListener.
		int i = queryDownloadState(this.pluginId, downloadListener);
        if (i == 0) {
            this.fsm.fireEvent(EventEnum.EVENT_DOWNLOADCOMPLETE.getValue());
        } else if (i == 1) {
            String sdCardPath = this.pluginDir + this.pluginId + ".apk";
            File sdcardFile = new File(sdCardPath);
            boolean isForceUpdate = PluginUpgradeUtils.getInstance().isConfigInfoForceUpdate(this.pluginId);
            if (sdcardFile.exists()) {
                // dex optimisation is requested exactly when the update is not forced.
                boolean doDexOpt = !isForceUpdate ? true : false;
                PluginLoader.getInstance().createAndLoadPlugin(false, this.context, this.pluginId, isForceUpdate, doDexOpt, PluginUpgradeUtils.getInstance().getCurrentContext());
            } else {
                // With no pending download and no internal copy, there is nothing to load, so
                // failure is reported.
                PluginUpgradeUtils.getInstance().getCurrentContext().onDownloadFailure(this.pluginId, isForceUpdate);
            }
        }
	}

	/**
	 * Returns 0, 1 or 2 and never -1. For example, with no PluginData the version is "0" and the
	 * id is -1; if the public apk is also absent, the result is 1.
	 */
	private int queryDownloadState(String pluginName, PluginDownloader.DownloadListener li) {
        int state = -1;
        String sdCardPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + pluginName + ".apk";
        // 检查sdcard上有无安装包，如果有，直接下载安装
        File sdcardFile = new File(sdCardPath);
        PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(pluginName);
        String oldPluginVer = "0";
        long downloadId = -1;
        if (pluginData != null) {
            oldPluginVer = pluginData.version;
            downloadId = pluginData.pluginDownloadId;
        }
        if (sdcardFile.exists() 
        		&& PluginUpgradeUtils.getInstance().equalsIgnoreCase(PluginUpgradeUtils.getVersionName(context, sdCardPath), oldPluginVer)) {
            state = 0; // can update
        } else if (downloadId > 0) {
            PluginDownloader downloader = PluginDownloader.getInstance(context);
            // Side effect: state 2 also attaches the given listener to that download id.
            downloader.registerListener(context, downloadId, li);
            state = 2; // downloadId
        } else {
            state = 1; // download from plugin file from server
        }
        return state;
    }

	/**
	 * Acts only when the stored download is paused and the network is available. It then drops
	 * that download, enqueues a fresh one and stores the new id. A running or finished download is
	 * left untouched.
	 */
	private void startDownload(String pluginName) {
        long downloadId;
        PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(pluginName);
        downloadId = -1;
        if (pluginData != null) {
            downloadId = pluginData.pluginDownloadId;
        }
        DownloadInfo dbi = new DownloadInfo(downloadId);
        PluginDownloader downloader = PluginDownloader.getInstance(this.context);
        downloader.query(dbi);
        if (dbi.getStatus() == DownloadManager.STATUS_PAUSED) {
        	if (NetworkUtils.isNetworkAvailable(this.context)) {
        		// The stored id is cleared before re-enqueueing, so a failed enqueue leaves -1
        		// recorded rather than the removed id.
        		PluginUpgradeUtils.getInstance().updateDownloadId(pluginId, -1, context, pluginData.update);
                downloader.remove(downloadId);
                downloader.unregisterListener(this.context, downloadId, this.downloadListener);
                downloadId = downloader.enqueue(pluginId, pluginData.url, false, false, false);
                downloader.registerListener(this.context, downloadId, this.downloadListener);
                // enqueue returns -1 on failure. The stored id then stays at the -1 written above.
                if (downloadId != -1) {
                	PluginUpgradeUtils.getInstance().updateDownloadId(pluginId, downloadId, context, pluginData.update);
                } else {
                    return;
                }
        	}
        }
	}

	private PluginDownloader.DownloadListener downloadListener = new PluginDownloader.DownloadListener() {

        @Override
        public void onStatusChanged(DownloadInfo info) {
            final PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(pluginId);
            long downloadId = -1;
            if (pluginData != null) {
            	downloadId = pluginData.pluginDownloadId;
            }
            // Success detaches this listener, clears the stored id and advances the state machine.
            if (info.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
            	PluginDownloader.getInstance(context).unregisterListener(context, downloadId, this);
            	PluginUpgradeUtils.getInstance().updateDownloadId(pluginId, -1, context, pluginData.update);
            	fsm.fireEvent(EventEnum.EVENT_DOWNLOADCOMPLETE.getValue());
            } else if (info.getStatus() == DownloadManager.STATUS_FAILED) {
            	PluginUpgradeUtils.getInstance().updateDownloadId(pluginId, -1, context, pluginData.update);
                PluginDownloader.getInstance(context).remove(downloadId);
                PluginDownloader.getInstance(context).unregisterListener(context, downloadId, this);
                PluginUpgradeUtils.getInstance().getCurrentContext().onDownloadFailure(pluginId, PluginUpgradeUtils.getInstance().isConfigInfoForceUpdate(pluginId));
            } else {
            	// Every other status is forwarded as progress.
            	PluginUpgradeUtils.getInstance().getCurrentContext().onDownloadOngoing(pluginId, info, PluginUpgradeUtils.getInstance().isConfigInfoForceUpdate(pluginId));
            }
        };
        
    };
}
