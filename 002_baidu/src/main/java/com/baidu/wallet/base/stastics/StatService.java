/*
 * Receives page and event calls and routes them. Each entry point checks the context and ids, then
 * starts StatUploadThread through ensureSessionStarted if it is not running. Page calls then go to
 * SessionTracker on the caller's thread, and event calls go to EventHandler with a timestamp read
 * at call time. setOn checks the call stack for an Activity onCreate frame and enables optional
 * features on its first accepted call. The remaining setters pass configuration to
 * BasicStoreTools, LogSender and SessionTracker.
 */
package com.baidu.wallet.base.stastics;

import android.app.Activity;
import android.content.Context;

import com.baidu.wallet.core.utils.LogUtil;

/**
 * MTJ 统计专用类
 */
public class StatService {

    /**
     * 异常日志统计功能标志
     */
    public final static int EXCEPTION_LOG = 1;

    /**
     * Set by the first setOn call that passes the stack check. Later calls then return before
     * touching any features.
     */
    private static boolean initialized = false;

    private static boolean isInitialized() {

        return initialized;
    }

    private static void markInitialized() {

        initialized = true;
    }

    /**
     * Starts at index 2 to skip the frames of isCalledBy and its direct caller. For each frame
     * whose method name matches, the frame's class is loaded and its superclass chain is climbed
     * to a class whose direct superclass is c. Example: MainActivity extends BaseActivity extends
     * Activity matches through BaseActivity. A frame of c itself climbs to Object and fails. Load
     * errors are logged and that frame is skipped, and scanning continues after a match.
     */
    static boolean isCalledBy(Class c, String methodName) {

        StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();

        LogUtil.d("wallet_stastics", "isCalledBy" + stackTrace.length + c + methodName);
        boolean ret = false;

        if (stackTrace.length >= 2) {
            for (int i = 2; i < stackTrace.length; i++) {

                StackTraceElement ste = stackTrace[i];

                // A frame of that method name counts only when its class extends c.
                if (ste.getMethodName().equals(methodName)) {

                    try {
                        Class callerClass = Class.forName(ste.getClassName());

                        LogUtil.d("wallet_stastics", "isCalledBy" + callerClass);
                        while (callerClass.getSuperclass() != null
                                && callerClass.getSuperclass() != c) {
                            callerClass = callerClass.getSuperclass();
                            LogUtil.d("wallet_stastics", "isCalledBy" + callerClass);
                        }
                        if (callerClass.getSuperclass() == c) {
                            ret = true;
                        }
                    } catch (Exception e) {
                        LogUtil.d("wallet_stastics", e.toString());
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 设置appua
     *
     * @param context :
     * @param userAgent :
     */
    public static void setAppUa(Context context, String userAgent) {

        // A null or empty agent is only logged; it is still stored.
        if (userAgent == null || userAgent.equals("")) {
            LogUtil.d("wallet_stastics",
                    "设置的ua不能为空或者为null || The channel that you have been set is null or empty, please check it.");
        }

        BasicStoreTools.getInstance().setAppUa(context, userAgent);
    }

    /**
     * 统计Activity生命周期代码
     *
     * @param context  activity or the getApplication().
     * @param pageName 页面名称
     */
    public synchronized static void onPageStart(Context context, String pageName) {
        // Synchronized on StatService.class together with onPageEnd, so page start and end calls
        // reach SessionTracker one at a time. A null or empty pageName is dropped.
        if (context == null || pageName == null || pageName.equals("")) {
            LogUtil.d("wallet_stastics", "onPageStart :parame=null || empty");
            return;
        }

        LogUtil.d("wallet_stastics", "*******onPageStart=" + pageName + " context is "
                + context);
        ensureSessionStarted(context);
        SessionTracker.getInstance().onPageStart2(context, System.currentTimeMillis(),
                pageName);
    }

    /**
     * @param context  activity or the getApplication().
     * @param pageName 页面名称
     */
    public synchronized static void onPageEnd(Context context, String pageName) {
        if (context == null || pageName == null || pageName.equals("")) {
            LogUtil.d("wallet_stastics", "onPageEnd :parame=null || empty");
            return;
        }

        LogUtil.d("wallet_stastics", "*******onPageEnd=" + pageName + " context is "
                + context);
        // Unlike onPageStart, this does not start the upload thread.
        SessionTracker.getInstance().onPageEnd2(context, System.currentTimeMillis(),
                pageName);
    }

    /**
     * 开启统计功能，必须在Activity.onCreate()内调用，只生效一次
     *
     * @param context  activity的getApplicationContext()
     * @param feature:可以设定特定的统计功能，包含EXCEPTION_LOG时开启异常统计
     */
    public static void setOn(Context context, int feature) {
        if (!checkContext(context, "setOn(...)")) {
            return;
        }

        // The caller check runs before the initialized check, so every call must come from an
        // Activity's onCreate frame or it throws.
        if (!isCalledBy(Activity.class, "onCreate")) {
            throw new SecurityException(
                    "setOn()"
                            + "没有在Activity.onCreate()内被调用"
                            + "||setOn()is not called in Activity.onCreate().");
        }

        if (isInitialized()) {
            return;
        }

        // The flag is set before the feature test. A first call without EXCEPTION_LOG therefore
        // leaves exception analysis off for every later setOn call.
        markInitialized();

        // Bitmask test against EXCEPTION_LOG (1): feature 1 or 3 enables it, while 0 or 2 does
        // not.
        if ((feature & EXCEPTION_LOG) != 0) {
            enableExceptionAnalysis(context);
        }

    }

    /**
     * 设置日志发送策略
     *
     * @param context  activity的getApplicationContext()
     * @param strategy : 发送策略
     * @param start    : 是否开启
     */
    public static void setSendLogStrategy(Context context, int strategy,
                                          boolean start) {

        if (!checkContext(context, "setSendLogStrategy(...)")) {
            return;
        }
        // Starts the upload thread before the strategy reaches LogSender, which gets the
        // application context.
        ensureSessionStarted(context);
        LogSender.getInstance().setSendLogStrategy(context.getApplicationContext(),
                strategy, start);
    }

    private static void enableExceptionAnalysis(Context context) {
        if (!checkContext(context, "onError(...)")) {
            return;
        }
        // CrashHandler is initialized before LogSender records the flag. Its only caller, setOn,
        // has already checked the context.
        ExceptionAnalysis.getInstance().openExceptionAnalysis(context.getApplicationContext());
        LogSender.getInstance().saveExceptionAnalysis(true, context.getApplicationContext());
        ensureSessionStarted(context);
    }

    /**
     * 统计事件发生次数
     *
     * @param context activity or the getApplication().
     * @param eventId : String.
     * @param label   : String.识别码
     * @param values  : 附加值
     */
    public static void onEvent(Context context, String eventId, String label,
                               String values) {
        if (!checkContext(context, "onEvent(...)")) {
            return;
        }

        // label and values are not checked and may be null.
        if (eventId == null || eventId.equals("")) {
            return;
        }

        ensureSessionStarted(context);

        // The timestamp is read here on the caller's thread, so the wait before EventHandler's
        // thread runs the task does not change it.
        EventHandler.getInstance().postEvent(context.getApplicationContext(),
                eventId, label, values, System.currentTimeMillis());
    }

    /**
     * 统计事件发生次数
     *
     * @param context activity or the getApplication().
     * @param eventId id
     * @param label   标签
     */
    public static void onEvent(Context context, String eventId, String label) {

        onEvent(context, eventId, label, null);
    }

    /**
     * 从eventId开始计时
     *
     * @param context activity or the getApplication().
     * @param eventId id
     * @param label   标签
     */
    public static void onEventStart(Context context, String eventId, String label) {
        if (!checkContext(context, "onEventStart(...)")) {
            return;
        }
        if (eventId == null || eventId.equals("")) {
            return;
        }
        ensureSessionStarted(context);
        // The start time is taken now; EventHandler keys it by eventId only.
        EventHandler.getInstance().startEvent(context.getApplicationContext(),
                eventId, label, System.currentTimeMillis());
    }

    /**
     * 在调用eventStart后，调用此接口结束计时
     *
     * @param context activity or the getApplication().
     * @param eventId id
     * @param label   标签
     * @param values  以"|"分隔的附加值
     */
    public static void onEventEnd(Context context, String eventId, String label,
                                  String values) {
        if (!checkContext(context, "onEventEnd(...)")) {
            return;
        }
        if (eventId == null || eventId.equals("")) {
            return;
        }
        ensureSessionStarted(context);
        // The end time is taken now. EventHandler subtracts the matching start time and drops
        // results of 0 or less.
        EventHandler.getInstance().endEvent(context.getApplicationContext(), eventId,
                label, values, System.currentTimeMillis());
    }

    private static boolean checkContext(Context context, String methodWhoCall) {
        if (context == null) {
            LogUtil.d("wallet_stastics", methodWhoCall + ":context=null");
            return false;
        }
        return true;
    }

    /**
     * 设置统计上传时间间隔
     */
    public static void setLogSenderDelayed(int milis) {
        // Forwarded without any range check.
        LogSender.getInstance().setLogSenderDelayed(milis);
    }

    /**
     * 设置会话失效间隔
     */
    public static void setSessionTimeOut(int milis) {
        // Clamps the value into 1..600. Zero or a negative value leaves SessionTracker untouched,
        // 45 is used as is, and 900 becomes 600.
        if (milis <= 0) {
            LogUtil.w("wallet_stastics",
                    "SessionTimeOut is between 1 and 600. Default value[30] is used");
        } else if (milis <= 600) {
            SessionTracker.getInstance().setSessionTimeout(milis);
        } else {
            LogUtil.w("wallet_stastics",
                    "SessionTimeOut is between 1 and 600. Value[600] is used");
            SessionTracker.getInstance().setSessionTimeout(600);
        }
    }

    private static void ensureSessionStarted(Context context) {
        // start2 runs with the application context whenever isStarted() reports false.
        if (!StatUploadThread.getInstance().isStarted()) {
            StatUploadThread.getInstance().start2(context.getApplicationContext());
        }
    }
}
