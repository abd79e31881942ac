/*
 * Runs the update-dialog state: shows a retry/cancel dialog on the current context. When no update
 * data exists yet, it first fetches the plugin config from the server behind a wait dialog. Retry
 * enqueues a system download, registers the listener and records the id, while cancel reports a
 * load failure. The listener forwards progress and fires download-complete on success. On failure
 * it shows a failure dialog that reuses the same retry and cancel listeners, so the user can retry
 * repeatedly.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;

import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.download.DownloadInfo;
import com.baidu.wallet.core.download.PluginDownloader;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginData;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;
import com.baidu.wallet.core.fsm.PluginStateMachine;
import com.baidu.wallet.core.utils.GlobalUtils;

public class PluginUpdateDialogHandler implements PluginStateMachine.StateHandler {
	
	private static final String TAG = PluginUpdateDialogHandler.class.getSimpleName();
	private Context context;
	private String pluginId;
	private PluginStateMachine fsm;
	
	public PluginUpdateDialogHandler(Context context, String pluginId, PluginStateMachine fsm) {
		this.context = context;
		this.pluginId = pluginId;
		this.fsm = fsm;
	}
	
	@Override
	public void handle() {
		showUpdateDialog();
	}
	
	/**
	 * Both missing update data and a failed enqueue (id -1) end in the same
	 * onLoadFailure(pluginId, true, false).
	 */
	private void startDownload() {
        PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(this.pluginId);
        if (pluginData != null) {
        	long downloadId = PluginDownloader.getInstance(this.context).enqueue(this.pluginId, pluginData.url, false, false, false);
            if (downloadId != -1) {
            	PluginDownloader.getInstance(this.context).registerListener(this.context, downloadId, this.downloadListener);
            	PluginUpgradeUtils.getInstance().getCurrentContext().onDownLoadStart(this.pluginId, true);
            	// The update value is the literal "2" here and in the listener below.
            	PluginUpgradeUtils.getInstance().updateDownloadId(this.pluginId, downloadId, this.context, "2");
            } else {
            	PluginUpgradeUtils.getInstance().getCurrentContext().onLoadFailure(pluginId, true, false);
            }
        } else {
            PluginUpgradeUtils.getInstance().getCurrentContext().onLoadFailure(pluginId, true, false);
        }
    }
	
	private void showUpdateDialog() {
		final PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(this.pluginId);
		if (pluginData == null) {
			// The wait dialog is dismissed in both server callbacks before anything else.
			GlobalUtils.safeShowDialog(PluginUpgradeUtils.getInstance().getCurrentContext(), BaseActivity.DIALOG_WAIT_S0, "");
            PluginUpgradeUtils.getInstance().getPluginConfigFromServer(context, new IBeanResponseCallback() {
                @Override
                public void onBeanExecSuccess(int code, Object bean,String msg) {
                    GlobalUtils.safeDismissDialog(PluginUpgradeUtils.getInstance().getCurrentContext(), BaseActivity.DIALOG_WAIT_S0);
                    
                    // The dialog appears whatever the response holds. If this plugin's data is
                    // still missing, retry leads to startDownload reporting a load failure.
                    PluginUpgradeUtils.getInstance().getCurrentContext().createDialog();
                    PluginUpgradeUtils.getInstance().getCurrentContext().showDialog(retryListener, cancelListener, true);
                }

                @Override
                public void onBeanExecFailure(int code,int reason, String msg) {
                    GlobalUtils.safeDismissDialog(PluginUpgradeUtils.getInstance().getCurrentContext(), BaseActivity.DIALOG_WAIT_S0);
                    PluginUpgradeUtils.getInstance().getCurrentContext().onLoadFailure(pluginId, true, false);
                }
            });
		}else{//已配置过不再进行请求
			PluginUpgradeUtils.getInstance().getCurrentContext().createDialog();
			PluginUpgradeUtils.getInstance().getCurrentContext().showDialog(retryListener, cancelListener, true);
		}
	}
	
	private View.OnClickListener retryListener = new View.OnClickListener() {
		
        public void onClick(View v) {
            // The download is started before the dialog is dismissed.
            startDownload();
            PluginUpgradeUtils.getInstance().getCurrentContext().getUpdateDialog().dismiss();
        }
        
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            PluginUpgradeUtils.getInstance().getCurrentContext().getUpdateDialog().dismiss();
            PluginUpgradeUtils.getInstance().getCurrentContext().onLoadFailure(pluginId, true, false);
        }
        
    };

    private PluginDownloader.DownloadListener downloadListener = new PluginDownloader.DownloadListener() {

        @Override
        public void onStatusChanged(DownloadInfo info) {
        	final PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(pluginId);
            long downloadId = -1;
            if (pluginData != null) {
            	downloadId = pluginData.pluginDownloadId;
            }
            if (info.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
            	PluginDownloader.getInstance(context).unregisterListener(context, downloadId, this);
            	PluginUpgradeUtils.getInstance().updateDownloadId(pluginId, -1, context, "2");
            	// The final status is forwarded as progress before the state machine advances.
            	PluginUpgradeUtils.getInstance().getCurrentContext().onDownloadOngoing(pluginId, info, true);
            	fsm.fireEvent(EventEnum.EVENT_DOWNLOADCOMPLETE.getValue());
            } else if (info.getStatus() == DownloadManager.STATUS_FAILED) {
            	PluginUpgradeUtils.getInstance().updateDownloadId(pluginId, -1, context, "2");
                PluginDownloader.getInstance(context).remove(downloadId);
                PluginDownloader.getInstance(context).unregisterListener(context, downloadId, this);
                // After cleanup, the failure dialog offers retry, which calls startDownload again
                // with a fresh enqueue.
                PluginUpgradeUtils.getInstance().getCurrentContext().showFailDialogStyle(retryListener, cancelListener, true);
            } else {
            	PluginUpgradeUtils.getInstance().getCurrentContext().onDownloadOngoing(pluginId, info, true);
            }
        };
        
    };

}
