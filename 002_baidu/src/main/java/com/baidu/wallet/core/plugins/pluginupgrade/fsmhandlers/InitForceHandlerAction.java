/*
 * Drives the forced-upgrade start of a plugin. execute makes sure update data for the plugin
 * exists, fetching the config from the server when it is absent. It then subscribes to the upgrade
 * dialog's positive and negative EventBus keys and posts an init-condition event with both flags
 * true. A positive answer enqueues the download. Its observer reports progress, and on success it
 * clears the stored download id and sends EVENT_DOWNLOADCOMPLETE to the state machine. A negative
 * answer posts a load-fail event. EventBus callbacks are re-posted to the main looper, and every
 * step reads the per-plugin update data held by PluginUpgradeUtils.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.download.DownloadHelper;
import com.baidu.wallet.core.download.DownloadInfo;
import com.baidu.wallet.core.eventbus.EventBus;
import com.baidu.wallet.core.fsm.StateMachine;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginData;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;

public class InitForceHandlerAction implements NoProguard, StateMachine.Action {
    private static final String TAG = InitForceHandlerAction.class.getSimpleName();
    private StateMachine stateMachine;
    private String pluginName;
    private Context context;

    /**
     * Main-looper handler; onModuleEvent posts both dialog handlers through it, so they run on the
     * main thread whichever thread delivered the event.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tracks the download started by startDownload. On each change the id used for unregistering
     * and removal is re-read from the stored plugin data, so it is -1 if that data is gone.
     */
    private DownloadHelper.DownloadObserver downloadObserver = new DownloadHelper.DownloadObserver() {
        @Override
        public void onChanged(DownloadInfo info) {
            PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(InitForceHandlerAction.this.pluginName);
            long downloadId = pluginData != null ? pluginData.pluginDownloadId : -1L;
            // status 8: download finished, status 16: download failed
            if (info.getStatus() == 8) {
                // The observer detaches itself first, then the stored id is reset to -1.
                // PluginDownloadHandlerAction re-attaches an observer to any positive stored id,
                // so the reset stops it treating the finished download as still tracked.
                DownloadHelper.getInstance(InitForceHandlerAction.this.context).unregisterObserver(InitForceHandlerAction.this.context, downloadId, this);
                PluginUpgradeUtils.getInstance().updateDownloadId(InitForceHandlerAction.this.pluginName, -1L, InitForceHandlerAction.this.context, "2");
                PluginUpgradeUtils.getInstance().postOnDownloadOngoingEvent(InitForceHandlerAction.this.pluginName, info, true);
                // Only success advances the state machine. The failure branch instead posts an
                // init-condition event with the first flag false.
                InitForceHandlerAction.this.stateMachine.sendEvent(EventEnum.EVENT_DOWNLOADCOMPLETE.getValue());
            } else if (info.getStatus() == 16) {
                PluginUpgradeUtils.getInstance().updateDownloadId(InitForceHandlerAction.this.pluginName, -1L, InitForceHandlerAction.this.context, "2");
                // The failed entry is removed from the download helper after the stored id was
                // already reset to -1 above.
                DownloadHelper.getInstance(InitForceHandlerAction.this.context).removeDownload(downloadId);
                DownloadHelper.getInstance(InitForceHandlerAction.this.context).unregisterObserver(InitForceHandlerAction.this.context, downloadId, this);
                PluginUpgradeUtils.getInstance().postInitContionEvent(InitForceHandlerAction.this.pluginName, false, true);
            } else {
                // Any other status, such as pending or running, is forwarded as an ongoing event
                // with the force flag true.
                PluginUpgradeUtils.getInstance().postOnDownloadOngoingEvent(InitForceHandlerAction.this.pluginName, info, true);
            }
        }
    };

    public InitForceHandlerAction(Context context, String pluginName, StateMachine stateMachine) {
        this.context = context;
        this.pluginName = pluginName;
        this.stateMachine = stateMachine;
    }

    @Override
    public void execute() {
        // The download itself starts only after the user's positive answer arrives through
        // onModuleEvent.
        loadConfig();
    }

    /**
     * Enqueues the plugin url and records the returned id. If there is no update data, or enqueue
     * returns -1, nothing is registered and a load-fail event is posted. In the -1 case the
     * download-start event has already gone out.
     */
    private void startDownload() {
        PluginData pluginData = (PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(this.pluginName);
        if (pluginData != null) {
            PluginUpgradeUtils.getInstance().postDownLoadStartEvent(this.pluginName, true);
            long downloadId = DownloadHelper.getInstance(this.context).enqueue(this.pluginName, pluginData.url, false, false, false);
            if (downloadId != -1) {
                // onChanged looks the id up from the plugin data rather than from this local,
                // which is why the id must also be stored next.
                DownloadHelper.getInstance(this.context).registerObserver(this.context, downloadId, this.downloadObserver);
                PluginUpgradeUtils.getInstance().updateDownloadId(this.pluginName, downloadId, this.context, "2");
                return;
            }
        }
        PluginUpgradeUtils.getInstance().postLoadFailEvent(this.pluginName, false);
    }

    /**
     * With update data already cached, the two keys are registered and the init event posted at
     * once. Otherwise the same three steps run in the server callback, and a failed fetch posts a
     * load-fail event instead.
     */
    private void loadConfig() {
        if ((PluginData) PluginUpgradeUtils.getInstance().getmUpdatePluginDatas().get(this.pluginName) == null) {
            PluginUpgradeUtils.getInstance().getPluginConfigFromServer(this.context, new IBeanResponseCallback() {
                @Override
                public void onBeanExecSuccess(int beanId, Object response, String message) {
                    // Each key is the forced-upgrade prefix plus the plugin name, and must match
                    // the strings built in onModuleEvent.
                    EventBus.getInstance().register(InitForceHandlerAction.this, "ev_plugin_grade_showgradedialog_forcegrade_positivelistener_prefix" + InitForceHandlerAction.this.pluginName, 0, EventBus.ThreadMode.MainThread);
                    EventBus.getInstance().register(InitForceHandlerAction.this, "ev_plugin_grade_showgradedialog_forcegrade_negativeListener_prefix" + InitForceHandlerAction.this.pluginName, 0, EventBus.ThreadMode.MainThread);
                    PluginUpgradeUtils.getInstance().postInitContionEvent(InitForceHandlerAction.this.pluginName, true, true);
                }

                @Override
                public void onBeanExecFailure(int beanId, int errorCode, String message) {
                    PluginUpgradeUtils.getInstance().postLoadFailEvent(InitForceHandlerAction.this.pluginName, false);
                }
            });
            return;
        }
        EventBus.getInstance().register(this, "ev_plugin_grade_showgradedialog_forcegrade_positivelistener_prefix" + this.pluginName, 0, EventBus.ThreadMode.MainThread);
        EventBus.getInstance().register(this, "ev_plugin_grade_showgradedialog_forcegrade_negativeListener_prefix" + this.pluginName, 0, EventBus.ThreadMode.MainThread);
        PluginUpgradeUtils.getInstance().postInitContionEvent(this.pluginName, true, true);
    }

    private void onPositiveEvent() {
        startDownload();
        // Removes the sticky positive event for this plugin's key after the download has been
        // started.
        EventBus.getInstance().removeStickyEvent("ev_plugin_grade_showgradedialog_forcegrade_positivelistener_prefix" + this.pluginName);
    }

    private void onNegativeEvent() {
        EventBus.getInstance().removeStickyEvent("ev_plugin_grade_showgradedialog_forcegrade_negativeListener_prefix" + this.pluginName);
        PluginUpgradeUtils.getInstance().postLoadFailEvent(this.pluginName, false);
    }

    /**
     * Dispatches by event key using a case-insensitive comparison. Each matched handler is posted
     * to the main looper rather than called directly, and events with other keys are ignored.
     */
    public void onModuleEvent(EventBus.Event event) {
        if (("ev_plugin_grade_showgradedialog_forcegrade_positivelistener_prefix" + this.pluginName).equalsIgnoreCase(event.mEventKey)) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    InitForceHandlerAction.this.onPositiveEvent();
                }
            });
        } else if (("ev_plugin_grade_showgradedialog_forcegrade_negativeListener_prefix" + this.pluginName).equalsIgnoreCase(event.mEventKey)) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    InitForceHandlerAction.this.onNegativeEvent();
                }
            });
        }
    }
}
