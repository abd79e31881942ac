/*
 * Schedules and performs statistics uploads on a dedicated HandlerThread. onSend posts a task
 * that, for crash logs, checks the persisted exception switch. For normal logs the task reloads
 * the interval and Wi-Fi setting and restarts a repeating Timer. Either way it then posts
 * sendLogData after delaySeconds. sendLogData checks the Wi-Fi rule and emptiness, takes the
 * payload from DataCore.getSendData, and uploadData posts it to "/mobile_stat" once shouldSend
 * passes its minimum-gap and duplicate checks.
 */
package com.baidu.wallet.base.stastics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.Md5Utils;
import com.baidu.wallet.core.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LogSender {
    /**
     * Assigned by the private constructor, which runs once for the single static instance; all
     * onSend work runs on this handler's thread.
     */
    static Handler handler;
    private static HandlerThread handlerThread = new HandlerThread(
            "LogSenderThread");
    private static LogSender instance = new LogSender();
    Timer timer;
    boolean onlyWifi = false;
    /**
     * Stored interval in units of Config.SENDING_LOG_TIMER_PERIOD. It is overwritten from
     * BasicStoreTools on each normal-log onSend, and the Timer thread reads it.
     */
    int sendInterval = 1;
    int delaySeconds = 0;
    boolean exceptionTurnOn = false;
    /**
     * Holds only the first non-null context passed in, weakly, as a fallback for onSend.
     */
    private WeakReference contextRef;

    private LogSender() {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static LogSender getInstance() {
        return instance;
    }

    /**
     * 记住context对象
     */
    private void rememberContext(Context context) {

        if (context == null) {
            LogUtil.d("LogSender", "initContext context=" + context);
        }

        if (contextRef == null && context != null)
            contextRef = new WeakReference(context);
    }

    public void setLogSenderDelayed(int seconds) {
        // Values from 0 to 30 inclusive are accepted; anything else keeps the previous delay.
        if (seconds < 0 || seconds > 30)// 最大不能大于30秒
            return;
        delaySeconds = seconds;
    }

    public void setSendLogStrategy(Context context, int sendInterval,
                                   boolean onlyWifi) {
        // The interval is only persisted here; the field picks it up on the next normal-log
        // onSend.
        BasicStoreTools.getInstance()
                .setSendStrategyTime(context, sendInterval);
        this.onlyWifi = onlyWifi;
        BasicStoreTools.getInstance().setOnlyWifi(context, this.onlyWifi);
        LogUtil.d("LogSender", "sstype is: And timeInterval is:" + this.sendInterval
                + " And mOnlyWifi:" + this.onlyWifi);
    }

    public void saveExceptionAnalysis(boolean open, Context context) {
        rememberContext(context);
        exceptionTurnOn = open;
        LogUtil.d("LogSender", "APP_ANALYSIS_EXCEPTION is:" + exceptionTurnOn);
        BasicStoreTools.getInstance().setExceptionTurn(context,
                exceptionTurnOn);
    }

    public void onSend(Context context, final String logType) {
        rememberContext(context);
        // A null context falls back to the remembered one, if it has not been collected.
        if (context == null && contextRef != null && contextRef.get() != null) {
            context = (Context) contextRef.get();

        }
        if (context == null) {
            LogUtil.d("LogSender", "LogSender.onSend no context, logType: " + logType);
            return;
        }

        final Context sendContext = context;

        LogUtil.d("LogSender", "LogSender.onSend  logType: " + logType);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (logType.equals("crash_log")) {
                    // 这里从配置获取值
                    exceptionTurnOn = BasicStoreTools.getInstance()
                            .getExceptionTurn(sendContext);
                    if (!exceptionTurnOn) {
                        return;
                    }
                } else {// 常规日志才在这里进行设置
                    // Cancelling the old timer first leaves at most one repeating timer running
                    // for normal logs.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    sendInterval = BasicStoreTools.getInstance()
                            .getSendStrategyTime(sendContext);
                    onlyWifi = BasicStoreTools.getInstance().getOnlyWifi(
                            sendContext);
                    setSendingLogTimer(sendContext, logType);
                }
                // Runs after delaySeconds × 1000 ms, so 5 gives 5000 ms. It reads onlyWifi when it
                // runs, not when it is posted.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendLogData(sendContext, onlyWifi, logType);
                    }
                }, delaySeconds * 1000);
            }
        });

    }

    public void logSendSuccessRemind(Context context) {
        BasicStoreTools.getInstance().setLastSendTime(context,
                System.currentTimeMillis());
    }

    /**
     * Both the first run and the period are sendInterval × Config.SENDING_LOG_TIMER_PERIOD ms. The
     * task runs on the Timer's own thread, not the handler thread, and holds the application
     * context.
     */
    public void setSendingLogTimer(Context aContext, final String logType) {
        final Context appContext = aContext.getApplicationContext();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.d("samelog", "timer");
                sendLogData(appContext, onlyWifi, logType);
            }

        }, sendInterval * Config.SENDING_LOG_TIMER_PERIOD, sendInterval * Config.SENDING_LOG_TIMER_PERIOD);
    }

    protected void sendLogData(Context context, boolean isOnlyWifi,
                               String logType) {
        try {
            // An exception while checking Wi-Fi is treated like "not on Wi-Fi" and nothing is
            // sent.
            if (isOnlyWifi && !NetworkUtils.isWifiNetworkAvailable(context)) {
                LogUtil.d("LogSender",
                        "sendLogData() does not send because of only_wifi setting");
                return;
            }
        } catch (Exception e) {
            LogUtil.d("LogSender", "sendLogData exception when get wifimanager");
            return;
        }

        LogUtil.d("LogSender", "LogSender.sendLogData  logType: " + logType);

        // Only the cache matching the log type is checked for emptiness.
        if (logType.equals("crash_log")) {
            if (DataCore.getInstance().isExceptionLogEmpty()) {

                LogUtil.d("LogSender", "本地缓存的崩溃信息为空，不发送，返回");
                return;
            }
        } else {
            if (DataCore.getInstance().isNormalLogEmpty()) {
                LogUtil.d("LogSender", "本地缓存的常规信息为空，不发送，返回");
                return;
            }
        }

        JSONObject sendObject = DataCore.getInstance().getSendData(context,
                logType);
        uploadData(context, sendObject, logType);
    }

    private boolean uploadData(Context context, JSONObject stringObject,
                               String logType) {
        String data = null;
        boolean sendFlag = false;

        // The text is taken before shouldSend removes the device header keys, so the upload still
        // contains them while the duplicate check compares without them.
        data = stringObject.toString();
        if (!shouldSend(context, stringObject)) {
            return false;
        }
        LogUtil.d("LogSender", "---Send Data Is:" + data + "data.getBytes :"
                + data.getBytes().length);
        try {
            String url = DebugConfig.getInstance(context)
                    .getWalletHttpsHost()
                    + "/mobile_stat";
            // Any exception from the post counts as failure; sendLogData ignores the returned
            // flag.
            AdUtil.postToRcv(context, url, data, logType);
            sendFlag = true;
        } catch (Exception e) {
            sendFlag = false;
            LogUtil.d("LogSender", "send error++++++" + e);
        }

        LogUtil.d("LogSender", "send log data over. result=" + sendFlag + "data=" + data);
        return sendFlag;
    }

    // 距上次发送不足会话时长或与上次数据相同时不发送
    private boolean shouldSend(Context context, JSONObject jsData) {
        // Example: with a session timeout of 30000 ms and a last send 10000 ms ago, the send is
        // skipped.
        long last = BasicStoreTools.getInstance().getLastSendTime(context);
        long current = System.currentTimeMillis();
        LogUtil.d("LogSender", "currentTime - lastTime" + (current - last));
        if (((current - last) < SessionTracker.getInstance()
                .getSessionTimeout())) {
            LogUtil.d("LogSender", "time little than session time"
                    + SessionTracker.getInstance().getSessionTimeout());
            return false;
        }

        // This check looks at the normal-log arrays, so it also applies when a crash log is being
        // sent.
        if (!DataCore.getInstance().isNormalLogEmpty()) {
            // Device-specific header fields are removed so that only the content is compared with
            // the last stored data.
            jsData.remove("head_mac");
            jsData.remove("head_cuid");
            jsData.remove("head_ua");
            jsData.remove("head_operator");
            jsData.remove("head_linked_way");

            LogUtil.d("LogSender",
                    "any part is not null and can check same, jsData is "
                            + jsData);
            if (isSameAsLastData(context, jsData)) {
                LogUtil.d("LogSender", "same log and clear the cache");
                // Identical data is discarded: the normal cache is cleared and flushed, and the
                // send time is recorded as if a send had succeeded.
                DataCore.getInstance().clearCacheAndFlush(context,
                        "normal_log");
                return false;
            }
        }
        return true;
    }

    private synchronized boolean isSameAsLastData(Context context,
                                                  JSONObject jsData) {
        LogUtil.d("LogSender", "jsData" + jsData);
        if (jsData == null) {
            return false;
        }
        String last = BasicStoreTools.getInstance().getLastData(context);
        if (last != null) {

            LogUtil.d("LogSender", "checkDataSameWithLast come in thisStr:"
                    + jsData.toString().length());
            // Lengths are compared first as a cheap filter; only equal lengths go on to the MD5
            // comparison of the two texts.
            if (last.length() == jsData.toString().length()) {
                LogUtil.d("LogSender", "****************same:" + Md5Utils.toMD5(last));
                LogUtil.d("LogSender", "*****samenew:" + Md5Utils.toMD5(jsData.toString()));
                if (Md5Utils.toMD5(last).equals(
                        Md5Utils.toMD5(jsData.toString()))) {
                    return true;
                }
            }
        }
        LogUtil.d("LogSender", "checkDataSameWithLast come out not same");
        return false;
    }
}
