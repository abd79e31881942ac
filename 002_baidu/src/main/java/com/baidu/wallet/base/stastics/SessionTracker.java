/*
 * Tracks page start and end calls and groups the recorded pages into sessions. onPageStart2 and
 * onPageEnd2 run on the caller's thread and keep per-page timing in a static map of PageState. The
 * heavier work is posted to a single handler thread: the first-start wait, SessionFlushTask and
 * PageEndTask, which run in the order they were posted. A page shown 20 ms or more is added to the
 * shared SessionData, and the session is cached. A start coming at least the session timeout after
 * the last page end stores, resets and sends the old session.
 */
package com.baidu.wallet.base.stastics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.baidu.wallet.core.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 跟踪用户会话访问，用于产生按用户访问串联的一系列页面信息 记录用户的访问序列，每一次在前台展现了且是有意义的页面(比如info页面展现了20ms及以上) 都算做一次，只有一次
 * session访问中，只要存在有意义的页面展现，就算做一次session
 */
class SessionTracker {
    // lastSessionTime表示上一次页面退出的时间，它的初始值是0
    private long lastSessionTime = 0;
    private long lastEventTime = 0;// 最后一次页面开始的时间
    /**
     * The thread and handler are set up in the constructor; analysisThread is declared before
     * instance so that it already exists when instance's constructor runs.
     */
    private static HandlerThread analysisThread = new HandlerThread("SessionAnalysisThread");
    private WeakReference contextRef;
    private static Handler handler;
    /**
     * Changed by tasks on the handler thread and by clearSession.
     */
    private final SessionData sessionData = new SessionData();
    /**
     * Created during class initialisation; pageMap is declared later and is only initialised after
     * this constructor has run, so the constructor must not touch it.
     */
    private static SessionTracker instance = new SessionTracker();
    /**
     * -1 means not set; getSessionTimeout then falls back to Config.SESSION_PERIOD and keeps that
     * value.
     */
    private int sessionTimeout = -1;

    private boolean firstResume = true;
    private boolean isFirstResume() {
        return firstResume;
    }
    private void setFirstResume(boolean firstResume) {
        this.firstResume = firstResume;
    }

    public int getSessionTimeout() {
        if (sessionTimeout == -1) {
            sessionTimeout = Config.SESSION_PERIOD;
        }
        return sessionTimeout;
    }

    /**
     * Stores the argument times 1000, e.g. 30 becomes 30000.
     */
    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout * 1000;
    }

    /**
     * Runs once, for the static instance, so the analysis thread is started only once.
     */
    private SessionTracker() {
        // 用来记录统计日志的handler线程
        analysisThread.start();
        analysisThread.setPriority(Thread.MAX_PRIORITY);
        handler = new Handler(analysisThread.getLooper());
    }

    public static SessionTracker getInstance() {
        return instance;
    }

    public void onPageStart2(Context context, long startTime, String pageName) {
        putPage(pageName);
        LogUtil.d("SessionAnalysis", "AnalysisPageStart");

        // An open page means its previous start had no matching end; the new start overwrites its
        // times.
        if (getPageState(pageName).isOpen) {
            LogUtil.d("SessionAnalysis", "遗漏StatService.onPageEnd() || missing StatService.onPageEnd()");
        }

        getPageState(pageName).isOpen = true;
        getPageState(pageName).enterTime = startTime;
        getPageState(pageName).startTime = startTime;

        getPageState(pageName).experimentId = BasicStoreTools.getInstance().getExperimentID(context);
        getPageState(pageName).orderId = BasicStoreTools.getInstance().getOrderID(context);
        getPageState(pageName).internalId = BasicStoreTools.getInstance().getInternalID(context);

        // Links this page to the one started before it: previousTime takes the last start time,
        // which PageEndTask records as dim_prepage_id, 0 for the first page.
        getPageState(pageName).previousTime = lastEventTime;

        // 更新lastEventTime
        lastEventTime = getPageState(pageName).startTime;
        // 第一次启动时，等待上次缓存的统计数据加载完成
        if (isFirstResume()) {
            Log.w("SessionAnalysis", "is_first_resume=true");

            setFirstResume(false);

            // On the first start the handler thread blocks until StatUploadThread has loaded
            // cached data. Handler tasks run in order, so the flush task posted below and every
            // later task wait too.
            handler.post(new Runnable() {
                public void run() {
                    synchronized (StatUploadThread.getInstance()) {
                        if (!StatUploadThread.getInstance().isFinished()) {
                            try {
                                StatUploadThread.getInstance().wait();
                            } catch (InterruptedException ex) {
                                LogUtil.d("SessionAnalysis", "exception is " + ex);
                            }
                        }
                    }
                }
            });
        } else {
            LogUtil.d("SessionAnalysis", " is_first_resume=false");
        }

        // 检查上个session是否已经超时，如果是，保存上个session
        SessionFlushTask flushTask = new SessionFlushTask(lastSessionTime, startTime, context);
        handler.post(flushTask);
        // Remembers the context of the latest start; onPageEnd2 hands it to PageEndTask, which
        // checks that the page ends in the same context.
        contextRef = new WeakReference(context);
    }

    public void clearSession() {
        sessionData.clear();
    }

    public void onPageEnd2(Context context, long endTime, String pageName) {
        // getPageState creates missing entries, so this is null only when pageName is null.
        if (getPageState(pageName) == null) {
            LogUtil.d("SessionAnalysis", "Please note : " + pageName + " 没有优先调用或者遗漏，请检查确保在onPageEnd函数之前调用onPageStart函数");
            return;
        }
        if (!getPageState(pageName).isOpen) {
            LogUtil.d("SessionAnalysis", "Please check (1)遗漏StatService.onPageStart() || missing StatService.onPageStart()");
            return;
        }

        getPageState(pageName).isOpen = false;
        getPageState(pageName).exitTime = endTime;

        // The task copies this page's state now, before a later start can change it, and then runs
        // on the handler thread.
        PageEndTask pageEndTask = new PageEndTask(context, (Context) contextRef.get(), pageName);
        handler.post(pageEndTask);

        // This end time is what the next onPageStart2 compares against to decide whether the
        // session has timed out.
        lastSessionTime = endTime;
    }

    /**
     * Writes every page collected so far as one session JSON through DataCore; the time argument
     * is not used.
     */
    private void flushSession(Context context, long time) {
        LogUtil.d("SessionAnalysis", "flush current session to stat_cache.json");
        JSONObject sessionInfo = new JSONObject();
        String cacheString = "{}";
        sessionInfo = sessionData.toJson();
        cacheString = sessionInfo.toString();
        DataCore.getInstance().putSessionWithFlush(context, cacheString);
        LogUtil.d("SessionAnalysis", "flushSession cacheString=" + cacheString);
    }

    public long getLastEventTime() {
        return lastEventTime;
    }

    /**
     * Static map from page name to PageState, one entry per name, read and changed through the
     * synchronized methods of the single instance.
     */
    static HashMap pageMap = new HashMap();

    class PageState {
        String pageName;
        /**
         * volatile because it is written on the caller's thread and also read when PageEndTask
         * runs on the handler thread.
         */
        volatile boolean isOpen;
        long previousTime;
        long enterTime;
        long exitTime;
        long startTime;

        String experimentId;
        String orderId;
        String internalId;

        public PageState(String pName) {
            pageName = pName;
        }
    }

    synchronized void putPage(String pageName) {
        if (pageName == null) {
            LogUtil.d("SessionAnalysis", "page Object is null");
            return;
        }
        // An existing entry is kept, so a repeated start reuses the same PageState.
        PageState o = new PageState(pageName);
        if (pageMap.containsKey(pageName) == false) {
            pageMap.put(pageName, o);
        }
    }

    synchronized PageState getPageState(String page) {
        if (page == null) {
            LogUtil.d("SessionAnalysis", "pageName is null");
            return null;
        }
        if (pageMap.containsKey(page) == false) {
            // For a non-null name this never returns null: a missing page is created first.
            putPage(page);
        }
        return (PageState) (pageMap.get(page));
    }

    synchronized void removePage(String page) {
        if (page == null) {
            LogUtil.d("SessionAnalysis", "pageName is null");
            return;
        }
        if (pageMap.containsKey(page) == true) {
            pageMap.remove(page);
        }
    }

    class PageEndTask implements Runnable {
        private String pageName = null;

        private long previousTime;
        private long enterTime;
        private long exitTime;

        private String experimentId;
        private String orderId;
        private String internalId;

        private WeakReference contextRef;
        private WeakReference contextRef1;

        /**
         * Either context may be null, which leaves its reference null.
         */
        public PageEndTask(Context context, Context context1, String pageName) {
            if (context != null) {
                contextRef = new WeakReference(context);
            }
            if (context1 != null) {
                contextRef1 = new WeakReference(context1);
            }
            this.pageName = pageName;

            // State is read when the task is posted on the caller thread.
            PageState ps = getPageState(pageName);
            if (ps != null) {
                previousTime = ps.previousTime;
                enterTime = ps.enterTime;
                exitTime = ps.exitTime;

                experimentId = ps.experimentId;
                orderId = ps.orderId;
                internalId = ps.internalId;
            }
        }

        @SuppressLint("NewApi")
        public void run() {
            // 判断页面开始与结束时的Context是否一致
            if (contextRef1 == null || contextRef.get() != contextRef1.get()) {
                LogUtil.d("SessionAnalysis", "onPageStart() 或 onPageEnd()安放错误  || onPageStart() or onPageEnd() install error.");
                return;
            }

            Context context = (Context) contextRef.get();
            if (context == null) {
                LogUtil.d("SessionAnalysis", "onPause,WeakReference is already been released");
                return;
            }
            if (pageName == null) {
                return;
            }

            PageState ps = getPageState(pageName);

            // E.g. enter 1000 and exit 1015 give 15, below 20, so the view is dropped and its
            // state stays in pageMap.
            long pageStayTime = exitTime - enterTime;
            LogUtil.d("wallet_stastics", "pageStayTime is " + pageStayTime);
            if (pageStayTime < 20L) {
                LogUtil.d("SessionAnalysis", "==============page time little than 20 milli");
                return;
            }

            // prePageId and pageId are start times, previousTime and enterTime, and the duration
            // is passed on as computed above.
            sessionData.addPage(previousTime, enterTime, pageName, pageStayTime, enterTime, exitTime, experimentId, orderId, internalId);
            if (ps != null) {
                // Each recorded page writes the whole current session to the cache. The page's
                // state is removed unless the page was started again, so the next start begins
                // fresh.
                flushSession((Context) contextRef.get(), exitTime);
                if (!ps.isOpen) {
                    removePage(pageName);
                }
            }
        }
    }

    class SessionFlushTask implements Runnable {
        private final long startTime;
        private final long endTime;
        private final WeakReference contextRef;

        public SessionFlushTask(long startTime, long endTime, Context context) {
            this.startTime = startTime;
            this.endTime = endTime;
            contextRef = new WeakReference(context);
        }

        @SuppressLint("NewApi")
        public void run() {
            // All three conditions are needed: the gap reaches the timeout, some page has ended
            // before (startTime is lastSessionTime, which starts at 0) and the context is still
            // reachable.
            if (endTime - startTime >= getSessionTimeout() && startTime > 0 && contextRef.get() != null) {
                String sessionString;
                sessionString = sessionData.toJson().toString();


                LogUtil.d("SessionAnalysis", "new session:" + sessionString);
                Context context = (Context) contextRef.get();
                DataCore.getInstance().putSessionWithFlush(context, sessionString);

                // reset begins the next session with a fresh id taken from the current time.
                sessionData.reset();
                if (context != null) {
                    LogSender.getInstance().onSend(context, "normal_log");
                }

            }
        }
    }

}
