/*
 * Drives the non-forced start of a plugin upgrade. On Wi-Fi, execute enqueues the update download
 * and loads the current plugin right away. Off Wi-Fi it loads the plugin directly when there is no
 * update data or updates are ignored. Otherwise it posts an init-condition event with the force
 * flag false and waits for the dialog's positive or negative key over EventBus. A positive answer
 * drops any tracked download, enqueues a fresh one and loads the plugin. A negative answer stores
 * the choice to ignore updates and loads the plugin. The download observer sends
 * EVENT_DOWNLOADCOMPLETE on success and shows a toast on success or failure.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.download.DownloadHelper;
import com.baidu.wallet.core.download.DownloadInfo;
import com.baidu.wallet.core.eventbus.EventBus;
import com.baidu.wallet.core.fsm.StateMachine;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginData;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;
import com.baidu.wallet.core.utils.NetworkUtils;
import com.baidu.wallet.core.utils.ResUtils;

public class InitSlientHandlerAction implements NoProguard, StateMachine.Action {
    private static final String TAG = InitSlientHandlerAction.class.getSimpleName();
    private StateMachine stateMachine;
    private String pluginName;
    private Context context;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This observer ignores intermediate statuses and reports only the two terminal states,
     * through toasts.
     */
    private DownloadHelper.DownloadObserver downloadObserver = new DownloadHelper.DownloadObserver() {
        @Override
        public void onChanged(final DownloadInfo info) {
            PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(InitSlientHandlerAction.this.pluginName);
            long downloadId = pluginData != null ? pluginData.pluginDownloadId : -1L;
            // status 8: download finished, status 16: download failed
            if (info.getStatus() == 8) {
                DownloadHelper.getInstance(InitSlientHandlerAction.this.context).unregisterObserver(InitSlientHandlerAction.this.context, downloadId, this);
                // The stored id is reset to -1 with null as the last argument, where the forced
                // path passes "2".
                PluginUpgradeUtils.getInstance().updateDownloadId(InitSlientHandlerAction.this.pluginName, -1L, InitSlientHandlerAction.this.context, null);
                InitSlientHandlerAction.this.stateMachine.sendEvent(EventEnum.EVENT_DOWNLOADCOMPLETE.getValue());
                // The toast uses the application context, and the trailing 1 is Toast.LENGTH_LONG.
                Toast.makeText(InitSlientHandlerAction.this.context.getApplicationContext(), ResUtils.getString(InitSlientHandlerAction.this.context, "bd_wallet_load_complete_tips"), 1).show();
            } else if (info.getStatus() == 16) {
                PluginUpgradeUtils.getInstance().updateDownloadId(InitSlientHandlerAction.this.pluginName, -1L, InitSlientHandlerAction.this.context, null);
                DownloadHelper.getInstance(InitSlientHandlerAction.this.context).removeDownload(downloadId);
                Toast.makeText(InitSlientHandlerAction.this.context.getApplicationContext(), ResUtils.getString(InitSlientHandlerAction.this.context, "bd_wallet_load_fail_tips"), 1).show();
                DownloadHelper.getInstance(InitSlientHandlerAction.this.context).unregisterObserver(InitSlientHandlerAction.this.context, downloadId, this);
                // Failure posts a download-fail event but leaves the state machine where it is.
                PluginUpgradeUtils.getInstance().postDownLoadFialEvent(InitSlientHandlerAction.this.pluginName);
            }
        }
    };

    public InitSlientHandlerAction(Context context, String pluginName, StateMachine stateMachine) {
        this.stateMachine = stateMachine;
        this.pluginName = pluginName;
        this.context = context;
    }

    @Override
    public void execute() {
        checkNetworkAndStart();
    }

    /**
     * Wi-Fi skips the dialog entirely. Example: on mobile data, with update data present and no
     * ignore flag set, nothing is loaded here and loading waits for the dialog answer.
     */
    private void checkNetworkAndStart() {
        PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(this.pluginName);
        if (NetworkUtils.isWifiNetworkAvailable(this.context)) {
            // true is passed through as enqueue's last argument. The plugin is then loaded
            // immediately, without waiting for the download.
            startDownload(true);
            PluginLoader.getInstance().loadPlugin(false, this.context, this.pluginName, true);
            return;
        }
        // pluginData is read before the Wi-Fi check but is only used on this non-Wi-Fi path.
        if (pluginData == null || PluginUpgradeUtils.getInstance().isIgnorePluginUpdate(this.context, this.pluginName)) {
            PluginLoader.getInstance().loadPlugin(false, this.context, this.pluginName, true);
        } else {
            PluginUpgradeUtils.getInstance().postInitContionEvent(this.pluginName, true, false);
            // Registers for both dialog answers, keyed by the non-forced prefixes plus the plugin
            // name. onPositiveEvent and onNegativeEvent unregister both keys again.
            EventBus.getInstance().register(this, "ev_plugin_grade_showgradedialog_positivelistener_prefix" + this.pluginName, 0, EventBus.ThreadMode.MainThread);
            EventBus.getInstance().register(this, "ev_plugin_grade_showgradedialog_negativeListener_prefix" + this.pluginName, 0, EventBus.ThreadMode.MainThread);
        }
    }

    /**
     * First drops any download still tracked for this plugin, then enqueues a new one with the
     * Wi-Fi flag false.
     */
    private void resumeOrDownload() {
        retryDownload(this.pluginName);
        startDownload(false);
    }

    private void retryDownload(String name) {
        PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(name);
        long downloadId = pluginData != null ? pluginData.pluginDownloadId : -1L;
        // Only a positive id counts as tracked; -1, from a reset or from missing plugin data,
        // leaves nothing to remove.
        if (downloadId > 0) {
            restartDownload(name, downloadId);
        }
    }

    /**
     * Enqueues with the fourth argument true and the last taken from the caller, then stores the
     * id before registering the observer. If enqueue returns -1 the method returns silently; only
     * missing plugin data posts a load-fail event.
     */
    private void startDownload(boolean wifiAvailable) {
        PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(this.pluginName);
        if (pluginData != null) {
            PluginUpgradeUtils.getInstance().postDownLoadStartEvent(this.pluginName, false);
            long downloadId = DownloadHelper.getInstance(this.context).enqueue(this.pluginName, pluginData.url, false, true, wifiAvailable);
            if (downloadId != -1) {
                PluginUpgradeUtils.getInstance().updateDownloadId(this.pluginName, downloadId, this.context, null);
                DownloadHelper.getInstance(this.context).registerObserver(this.context, downloadId, this.downloadObserver);
                return;
            }
            return;
        }
        PluginUpgradeUtils.getInstance().postLoadFailEvent(this.pluginName, false);
    }

    /**
     * Clears the stored id, removes the download entry and detaches the observer. Nothing is
     * re-enqueued here; resumeOrDownload does that next.
     */
    private void restartDownload(String name, long downloadId) {
        PluginUpgradeUtils.getInstance().updateDownloadId(name, -1L, this.context, null);
        DownloadHelper.getInstance(this.context).removeDownload(downloadId);
        DownloadHelper.getInstance(this.context).unregisterObserver(this.context, downloadId, this.downloadObserver);
    }

    private void onPositiveEvent() {
        // Both keys are unregistered so that later dialog events for this plugin are no longer
        // received.
        EventBus.getInstance().unregister(this, "ev_plugin_grade_showgradedialog_positivelistener_prefix" + this.pluginName);
        EventBus.getInstance().unregister(this, "ev_plugin_grade_showgradedialog_negativeListener_prefix" + this.pluginName);
        resumeOrDownload();
        PluginLoader.getInstance().loadPlugin(false, this.context, this.pluginName, true);
    }

    private void onNegativeEvent() {
        EventBus.getInstance().unregister(this, "ev_plugin_grade_showgradedialog_negativeListener_prefix" + this.pluginName);
        EventBus.getInstance().unregister(this, "ev_plugin_grade_showgradedialog_positivelistener_prefix" + this.pluginName);
        // Persists the ignore flag that checkNetworkAndStart tests off Wi-Fi, so later non-Wi-Fi
        // starts load the plugin without asking.
        PluginUpgradeUtils.getInstance().setIgnorePluginUpdate(this.context, this.pluginName, true);
        PluginLoader.getInstance().loadPlugin(false, this.context, this.pluginName, true);
    }

    /**
     * Same dispatch as the forced variant but against the non-forced key prefixes: matching
     * ignores case and the handler runs on the main looper.
     */
    public void onModuleEvent(EventBus.Event event) {
        if (("ev_plugin_grade_showgradedialog_positivelistener_prefix" + this.pluginName).equalsIgnoreCase(event.mEventKey)) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    InitSlientHandlerAction.this.onPositiveEvent();
                }
            });
        } else if (("ev_plugin_grade_showgradedialog_negativeListener_prefix" + this.pluginName).equalsIgnoreCase(event.mEventKey)) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    InitSlientHandlerAction.this.onNegativeEvent();
                }
            });
        }
    }
}
