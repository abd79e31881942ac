/*
 * Runs custom-event recording and event timing on one dedicated HandlerThread. postEvent,
 * startEvent and endEvent only queue a Runnable. Each Runnable first blocks on the
 * StatUploadThread instance until it reports finished, then writes through DataCore. startEvent
 * stores a start record in durations under a key built from eventId alone; endEvent looks that
 * record up, removes it and reports the elapsed time. All tasks run on the same looper, so they
 * run in the order they were posted.
 */
package com.baidu.wallet.base.stastics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.PhoneUtils;

import java.util.HashMap;

/**
 * 在独立线程中处理自定义事件及事件计时
 */
class EventHandler {

    /**
     * Must stay declared before instance, because static fields initialize in text order and the
     * constructor run for instance calls start() on this thread.
     */
    private static HandlerThread handlerThread = new HandlerThread(
            "EventHandleThread");
    private static Handler handler;
    private static EventHandler instance = new EventHandler();

    /**
     * Raw map from buildKey's key to EventDuration. Within this class it is read and written only
     * inside Runnables on the handler thread, so it needs no lock.
     */
    HashMap durations = new HashMap();

    public final String separator = "$|$";

    private EventHandler() {
        // getLooper() below waits until the started thread has prepared its looper, so the thread
        // must be started first.
        handlerThread.start();
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handler = new Handler(handlerThread.getLooper());

    }

    public static EventHandler getInstance() {

        return instance;
    }

    public void postEvent(final Context context, final String eventId,
                          final String label, final String values, final long now) {

        handler.post(new Runnable() {

            public void run() {

                // Waits on the StatUploadThread instance's monitor until isFinished() is true,
                // which needs that thread to notify on the same object. While one task waits here,
                // every later queued task waits too. An interrupt is only logged, and the event is
                // still written.
                synchronized (StatUploadThread.getInstance()) {

                    try {
                        while (!StatUploadThread.getInstance().isFinished()) {
                            StatUploadThread.getInstance().wait();
                        }
                    } catch (InterruptedException e) {
                        LogUtil.d("wallet_stastics", e.toString());
                    }
                }
                // now was read on the caller's thread, so queue delay does not shift it. The
                // duration is 0 for a plain count event.
                DataCore.getInstance().putEventWithFlush(context, eventId, label,
                        values, now, 0L);
            }
        });
    }

    public void startEvent(final Context context, final String eventId,
                           final String label, final long startTime) {

        handler.post(new Runnable() {

            public void run() {

                synchronized (StatUploadThread.getInstance()) {

                    try {
                        while (!StatUploadThread.getInstance().isFinished()) {
                            StatUploadThread.getInstance().wait();
                        }
                    } catch (InterruptedException e) {
                        LogUtil.d("wallet_stastics", e.toString());
                    }
                }

                // A repeated start for the same eventId replaces the earlier record, even with
                // another label, so only the latest start time is kept.
                EventDuration ed = new EventDuration();
                ed.startTime = startTime;
                ed.eventId = eventId;
                ed.label = label;
                String key = buildKey(eventId, label);
                durations.put(key, ed);
                LogUtil.d("wallet_stastics", "put a keyword[" + key
                        + "] into durationlist");
            }
        });
    }

    public void endEvent(final Context context, final String eventId,
                         final String label, final String values, final long now) {

        handler.post(new Runnable() {

            public void run() {
                LogUtil.d("wallet_stastics", "onEventEnd is runned ");
                synchronized (StatUploadThread.getInstance()) {

                    try {
                        while (!StatUploadThread.getInstance().isFinished()) {
                            StatUploadThread.getInstance().wait();
                        }
                    } catch (InterruptedException e) {
                        LogUtil.d("wallet_stastics", e.toString());
                    }
                }

                String key = buildKey(eventId, label);
                // When there is no record, for example an end without a start or a second end, the
                // task returns without logging.
                EventDuration ed = (EventDuration) durations.get(key);

                if (ed != null) {
                    // The key ignores the label, so labels are compared here. start("pay","a")
                    // followed by end("pay","b") finds the record but returns, and the record
                    // stays in the map.
                    if (eventId.equals(ed.eventId) && label.equals(ed.label)) {
                        durations.remove(key);
                    } else {
                        LogUtil.d("wallet_stastics",
                                "EventStat: Wrong Case, eventId/label pair not match");
                        return;
                    }

                    // Start 1000 and end 1000 gives a duration of 0. That result is dropped below,
                    // although the record is already removed.
                    long duration = now - ed.startTime;
                    LogUtil.d("wallet_stastics", "onEventEnd, duration is "
                            + duration);
                    if (duration <= 0) {
                        LogUtil.d("wallet_stastics",
                                "EventStat: Wrong Case, Duration must be positive");
                    } else {
                        String linked = PhoneUtils
                                .getLinkedWay(context);
                        // Example: values "a|b" and link "x" give "a|b|x", which is split on the
                        // regex \\| into ["a","b","x"]. A null values becomes the text "null". An
                        // empty link leaves a trailing empty piece, which split drops.
                        String values2 = values + "|" + linked;
                        DataCore.getInstance().putEventWithFlush(context, eventId,
                                label, PayStatisticsUtil.transToJsonArrayString("\\|", values2),
                                ed.startTime, duration);
                    }

                }
            }
        });

    }

    /**
     * 计时用的key只由eventId组成，label不参与
     */
    public String buildKey(String eventId, String label) {

        // Example: eventId "timePay" gives the key "wallet_stastics_timePay$|$".
        StringBuilder keyString = new StringBuilder("wallet_stastics");
        keyString.append("_");
        keyString.append(eventId).append(separator);
        return keyString.toString();
    }

    /**
     * Holds one open timing. The label is kept so that endEvent can check it, since the key leaves
     * the label out.
     */
    class EventDuration {
        String eventId;
        String label;
        long startTime;
    }

}
