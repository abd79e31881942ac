/*
 * State handler for downloading a plugin update. On Wi-Fi it starts a silent download and loads
 * the existing plugin at once. Otherwise it shows an update dialog, unless this version was
 * ignored, in which case it simply loads the existing plugin. Download ids are stored through
 * PluginUpgradeUtils, and a listener follows the task. On success the listener clears the id and
 * sends the download-complete event; on failure it clears the id, removes the task and reports to
 * the current plugin activity.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.baidu.wallet.core.download.BDLoader;
import com.baidu.wallet.core.download.DownloadTask;
import com.baidu.wallet.core.fsm.PluginStateMachine;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginData;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;
import com.baidu.wallet.core.utils.NetworkUtils;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * plugin download process.
 */
public class PluginDownloadHandler implements PluginStateMachine.StateHandler {

    private static final String TAG = PluginDownloadHandler.class.getSimpleName();
    private PluginStateMachine callback;
    private String pluginName;
    private Context context;

    public PluginDownloadHandler( Context context, String pluginName, PluginStateMachine callback) {
        this.callback = callback;
        this.pluginName = pluginName;
        this.context = context;
    }


    @Override
    public void handle() {
       checkAndStartDownload();
    }

    /**
     * vData only gates the dialog. On Wi-Fi the download is tried even without a record;
     * startDownload then reports a load failure, and the old plugin is still loaded.
     */
    private void checkAndStartDownload() {
        PluginData vData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas()
                .get(pluginName);

        if (NetworkUtils.isWifiNetworkAvailable(context) ) {
            startDownload(true);
            //use old plugin.
            PluginLoader.getInstance().loadPlugin(false, context, pluginName, false, true, PluginUpgradeUtils.getInstance().getCurrentContext());
        } else if( vData!= null && !PluginUpgradeUtils.getInstance().isIgnorePluginUpdate(context, pluginName)){
            // Reached off Wi-Fi when a server record exists and the user has not ignored its
            // version; the two listeners below decide the next step.
            PluginUpgradeUtils.getInstance().getCurrentContext().createDialog();
            PluginUpgradeUtils.getInstance().getCurrentContext().showDialog(updateClickListener, ignoreClickListener, false);
        } else {
            PluginLoader.getInstance().loadPlugin(false, context, pluginName, false, true, PluginUpgradeUtils.getInstance().getCurrentContext());
        }
    }

    /**
     * Update choice: cancels any running download, starts a visible one, then loads the existing
     * plugin while the download runs.
     */
    private OnClickListener updateClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            resetDownloadState();  
            PluginUpgradeUtils.getInstance().getCurrentContext().getUpdateDialog().dismiss();
            PluginLoader.getInstance().loadPlugin(
                    false, context, pluginName, false, true, PluginUpgradeUtils.getInstance().getCurrentContext());
        }
    };

    /**
     * Ignore choice: stores the ignore flag for this version so the dialog is skipped until the
     * version changes, then loads the existing plugin.
     */
    private OnClickListener ignoreClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            PluginUpgradeUtils.getInstance().getCurrentContext().getUpdateDialog().dismiss();
            PluginUpgradeUtils.getInstance().setIgnorePluginUpdate(context, pluginName, true);
            PluginLoader.getInstance().loadPlugin(
                    false, context, pluginName, false, true, PluginUpgradeUtils.getInstance().getCurrentContext());
        }
    };

    //取消已经下载的任务，重置下载时间错误
    private void resetDownloadState() {
        cancelPendingDownload(pluginName);
        startDownload(false);
    }

    /**
     * Only ids above zero are aborted; -1 marks no active download, and a missing record counts as
     * none.
     */
    private void cancelPendingDownload(String pPluginName) {
        PluginData vData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas()
                .get(pPluginName);
        long vDId= -1;
        if (null != vData) {
            vDId = vData.pluginDownloadId;
        }
        if (vDId > 0) {
            abortDownload(pPluginName, vDId);
        }
    }

    /**
     * pSilent goes straight to BDLoader: the Wi-Fi path passes true and the dialog path passes
     * false. A returned id of -1 means no task was created, and then nothing is recorded or
     * listened to.
     */
    private void startDownload(boolean pSilent) {
        PluginData vData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas()
                .get(pluginName);
        if (null != vData) {
            //dwonload
            long vDownloadPluginId = -1;
            vDownloadPluginId = BDLoader.getInstance(context).download(
                pluginName, vData.url, false, true, pSilent);

            if (vDownloadPluginId != -1) {
                PluginUpgradeUtils.getInstance().getCurrentContext().onDownLoadStart(pluginName, false);
                // Storing the id lets cancelPendingDownload and the listener find this task later;
                // the null update argument resets the stored flag to "0".
                PluginUpgradeUtils.getInstance().updateDownloadId(pluginName, vDownloadPluginId, context, null);
                BDLoader.getInstance(context).registerListener(context, vDownloadPluginId, downloadListener);
            }
        } else {
            PluginUpgradeUtils.getInstance().getCurrentContext().onLoadFailure(pluginName, false, false);
        }
    }

    /**
     * Reacts only to the successful and failed states; every other status change is ignored. The
     * id used for cleanup is read from the stored record, not from the task.
     */
    private BDLoader.DownloadListener downloadListener = new BDLoader.DownloadListener() {

        @Override
        public void onStatusChanged(DownloadTask pBduTask) {
            long vDownloadId = -1;
            PluginData vData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas()
                    .get(pluginName);
            if (null != vData) {
                vDownloadId = vData.pluginDownloadId;
            }
            if (pBduTask.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                BDLoader.getInstance(context).unregisterListener(context, vDownloadId, this);
                // Clearing the id before sending the event means a later cancel finds -1 and does
                // not remove the finished download.
                PluginUpgradeUtils.getInstance().updateDownloadId(pluginName, -1, context, null);
                callback.sendEvent(EventEnum.EVENT_DOWNLOADCOMPLETE.getValue());
                Toast.makeText(PluginUpgradeUtils.getInstance().getCurrentContext().getApplicationContext(),
                        ResUtils.getString(PluginUpgradeUtils.getInstance().getCurrentContext(),
                                          "bd_wallet_load_complete_tips"),
                        Toast.LENGTH_LONG).show();
            } else if (pBduTask.getStatus() == DownloadManager.STATUS_FAILED) {
                PluginUpgradeUtils.getInstance().updateDownloadId(pluginName, -1, context, null);
                // The failed task is dropped from the loader before the user is told and the
                // activity is notified.
                BDLoader.getInstance(context).remove(vDownloadId);
                Toast.makeText(PluginUpgradeUtils.getInstance().getCurrentContext().getApplicationContext(),
                        ResUtils.getString(PluginUpgradeUtils.getInstance().getCurrentContext(),
                            "bd_wallet_load_fail_tips"),
                        Toast.LENGTH_LONG).show();
                BDLoader.getInstance(context).unregisterListener(context, vDownloadId, this);

                PluginUpgradeUtils.getInstance().getCurrentContext().onDownloadFailure(pluginName, false);
            }
        }
    };

    /**
     * Clears the stored id first, then removes the task and detaches the listener, leaving the
     * record ready for a new download.
     */
    private void abortDownload(String pKey, final long pId) {
        PluginUpgradeUtils.getInstance().updateDownloadId(pKey, -1, context, null);
        BDLoader.getInstance(context).remove(pId);
        BDLoader.getInstance(context).unregisterListener(context, pId, downloadListener);
    }
}
