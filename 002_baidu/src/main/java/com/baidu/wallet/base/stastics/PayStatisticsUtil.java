/*
 * Guards StatService calls for app code. Each page and event method here returns early on a null
 * context, most also drop an empty eventId and turn a null label into "", and every StatService
 * call sits in a try that discards exceptions. initMTJForOnce sets the user agent, the send
 * strategy and exception logging the first time it gets a non-null context. The other helpers
 * build timestamped group strings, store order ids through BasicStoreTools, and split delimited
 * text into a JSON array string, which EventHandler uses to format timed-event values.
 */
package com.baidu.wallet.base.stastics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.baidu.wallet.core.utils.PhoneUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;

/**
 * 百度钱包 统计入口类
 * 页面统计使用onPageStart和onPageEnd，自定义事件使用onEvent系列方法。
 * 所有调用都会吞掉异常，不影响业务流程。
 */
public final class PayStatisticsUtil {
    /**
     * Public mutable flag; nothing in this class reads or writes it.
     */
    public static boolean fromGroup = false;
    private static boolean mtjInitialized = false;

    private PayStatisticsUtil() {
    }

    /**
     *
     * 初始化MTJ的数据，只执行一次
     *
     * @param context 上下文
     */
    public static void initMTJForOnce(Context context) {
        if (context == null) {
            return;
        }
        try {
            if (!mtjInitialized) {
                // The flag is set before the calls. If any call throws, the remaining steps are
                // skipped, and later calls never retry them.
                mtjInitialized = true;
                StatService.setAppUa(context,
                        PhoneUtils.getUA(context));
                StatService.setSendLogStrategy(context,
                        10, true);
                // StatService.setOn throws SecurityException unless an Activity's onCreate frame
                // is on the stack. The catch below swallows it, so called from elsewhere this step
                // is skipped without notice.
                StatService.setOn(context, StatService.EXCEPTION_LOG);
            }
        } catch (Exception e) {
        }
    }

    /**
     * @param context  ：activity.getApplicationContext()
     * @param pageName ：页面名称
     */
    public static void onPageStart(Context context, String pageName) {
        if (context == null) {
            return;
        }
        try {
            StatService.onPageStart(context, pageName);
        } catch (Exception e) {
        }
    }

    /**
     * Page start of a plugin screen, recorded as "pluginName_pageName".
     */
    public static void onPageStart(Context context, String pluginName, String pageName) {
        // The context check happens in the two-argument overload. A null pluginName concatenates
        // as "null", so (null, "home") gives "null_home".
        onPageStart(context, pluginName + "_" + pageName);
    }

    /**
     * @param context  ：activity.getApplicationContext()
     * @param pageName ：页面名称
     */
    public static void onPageEnd(Context context, String pageName) {
        if (context == null) {
            return;
        }
        try {
            StatService.onPageEnd(context, pageName);
        } catch (Exception e) {
        }
    }

    /**
     * 自定义事件，label为空串。
     *
     * @param context ：activity.getApplicationContext()
     * @param eventId :
     */
    public static void onEvent(Context context, String eventId) {
        // Goes through the three-argument overload, so its null-context and empty-eventId checks
        // still apply.
        onEvent(context, eventId, "");
    }

    /**
     * 自定义事件，按照<eventId, label, value>的Pattern来进行。
     *
     * @param context ：activity.getApplicationContext()
     * @param eventId :
     * @param label   :
     * @param value   :
     */
    public static void onEvent(Context context, String eventId, String label,
                               String value) {
        if (context == null) {
            return;
        }
        // eventId是必须要传的不能为空
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        if (null == label) {
            label = "";
        }
        try {
            // value is passed on unchanged and may be null.
            StatService.onEvent(context, eventId, label, value);
        } catch (Exception e) {
        }
    }

    /**
     * 将values转为JSON数组字符串后上报
     */
    public static void onEvent(Context context, String eventId, String label,
                               Collection values) {
        JSONArray json = new JSONArray();
        // values must be non-null and hold only Strings. This loop runs outside the try, so a null
        // collection throws NullPointerException to the caller, and any other element type throws
        // ClassCastException. There is no context or eventId check here; StatService.onEvent does
        // its own.
        for (String v : (Collection<String>) values) {
            json.put(v);
        }
        try {
            StatService.onEvent(context, eventId, label, json
                    .toString());
        } catch (Exception e) {
        }
    }

    /**
     * 自定义事件，按照<eventId, label>的Pattern来进行。
     *
     * @param context ：activity.getApplicationContext()
     * @param eventId :
     * @param label   :
     */
    public static void onEvent(Context context, String eventId, String label) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        if (null == label) {
            label = "";
        }
        try {
            StatService.onEvent(context, eventId, label);
        } catch (Exception e) {
        }
    }

    public static void onEventStart(Context context, String eventId,
                                    String label) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        if (null == label) {
            label = "";
        }
        try {
            // EventHandler keys the timing by eventId only, so two open timings with the same
            // eventId and different labels overwrite each other.
            StatService.onEventStart(context, eventId, label);
        } catch (Exception e) {
        }
    }

    public static void onEventEnd(Context context, String eventId,
                                  String label, String value) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        if (null == label) {
            label = "";
        }
        try {
            // value is expected to be "|"-separated. EventHandler appends the link string, splits
            // the result into a JSON array, and only ends a timing whose start had the same
            // eventId and label.
            StatService.onEventEnd(context, eventId, label, value);
        } catch (Exception e) {
        }
    }

    /**
     * 用"_"连接各参数，并在末尾附加当前时间
     */
    public static final String getGroupStr(String... vargs) {
        // Each argument adds a segment followed by "_", and null or empty arguments add an empty
        // segment. ("a", null, "b") gives "a__b_" plus the 14-digit time from getTime(); no
        // arguments gives just the time.
        if (null == vargs) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String p = "_";
        for (int i = 0; i < vargs.length; i++) {
            if (!TextUtils.isEmpty(vargs[i])) {
                sb.append(vargs[i]);
            } else {
                sb.append("");
            }
            sb.append(p);
        }
        sb.append(getTime());
        return sb.toString();
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTime() {
        Date date = new Date();
        // A new formatter is made per call in the device's default time zone, so no
        // SimpleDateFormat instance is shared between threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String ret = df.format(date);
        return ret;
    }

    /**
     *
     * 保存外部订单ID
     *
     * @param extOrderId 外部订单ID
     */
    public static void setExtOrder(Context ctx, String extOrderId) {
        BasicStoreTools.getInstance().setOrderID(ctx, extOrderId);
    }

    /**
     *
     * 保存内部订单ID
     *
     * @param iterOrderId 内部订单ID
     */
    public static void setIterOrder(Context ctx, String iterOrderId) {
        BasicStoreTools.getInstance().setInternalID(ctx, iterOrderId);
    }

    /**
     *
     * 按分隔符（正则）拆分字符串，转化成JSON数组字符串
     *
     * @param separator 分隔符正则
     * @param value     待拆分字符串
     * @return JSON数组字符串，参数为空时返回空串
     */
    public static String transToJsonArrayString(String separator, String value) {
        // separator is a regex, so "|" must be passed as "\\|". A null or empty value or separator
        // returns "".
        String result = "";
        if (null != value && value.length() > 0 && null != separator
                && separator.length() > 0) {
            String[] arrary = value.split(separator);
            // split drops trailing empty strings, so a value made only of separators, such as
            // "||", yields an empty array and "" is returned. "a|b" with "\\|" gives ["a","b"].
            if (arrary.length > 0) {
                JSONArray ja = new JSONArray();
                for (int i = 0; i < arrary.length; i++) {
                    ja.put(arrary[i]);
                }
                result = ja.toString();
            }
        }
        return result;
    }
}
