/*
 * Background thread that loads cached statistics and exception data through DataCore, marks itself
 * finished and wakes threads waiting on its monitor. It then requests sends for normal_log and
 * crash_log. SessionTracker's first start waits on this same instance until the loading is done.
 */
package com.baidu.wallet.base.stastics;

import android.content.Context;

class StatUploadThread extends Thread {
    private static StatUploadThread instance = new StatUploadThread();
    private Context context;
    private volatile boolean started = false;
    private volatile boolean finished = false;

    private StatUploadThread() {

    }

    public static StatUploadThread getInstance() {
        return instance;
    }

    public void start2(Context _context) {
        // The thread starts at most once: a null context, or any call after the first start, does
        // nothing.
        if (_context == null || isStarted()) {
            return;
        }
        this.context = _context;
        markStarted();
        start();
    }

    public boolean isStarted() {
        return started;
    }

    private void markStarted() {
        started = true;
    }

    /**
     * Synchronized on this instance, the same monitor SessionTracker checks and waits on, so its
     * check and wait cannot miss this change.
     */
    private synchronized void markFinished() {
        finished = true;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        // The body runs once: finished is set during the first pass, so the next check breaks out.
        while (true) {
            if (finished) break;
            // 加载缓存的统计数据与异常数据
            DataCore.getInstance().loadStatData(context);
            DataCore.getInstance().loadExceptionData(context);

            // finished is set before notifyAll, so a woken waiter already sees the loading as
            // done.
            markFinished();
            synchronized (instance) {
                try {
                    this.notifyAll();
                } catch (IllegalMonitorStateException e) {
                }
            }
            LogSender.getInstance().onSend(context, "normal_log");
            LogSender.getInstance().onSend(context, "crash_log");
        }
    }
}
