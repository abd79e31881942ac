/*
 * Keeps the statistics gathered at runtime as JSON arrays on one shared instance: session records,
 * events and exception records. Sessions and events come in through putSessionWithFlush and
 * putEventWithFlush. These check a byte budget against cacheSize, store the record and rewrite the
 * normal cache file through flushNormalCache. When the serialized cache reaches
 * Config.MAX_CACHE_JSON_CAPACITY, a "normal_log" send is started instead of the write.
 * loadStatData and loadExceptionData refill the arrays from their files and drop records older
 * than Config.MAX_LOG_DATA_EXSIT_TIME. getSendData builds the upload payload from the header plus
 * the arrays, and clearCacheAndFlush empties them after a send.
 */
package com.baidu.wallet.base.stastics;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pay.SafePay;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.core.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCore {
    /**
     * Filled in place by HeaderService.installHeader, and used as the lock when getSendData copies
     * it.
     */
    private static JSONObject headerJson = new JSONObject();
    private static DataCore instance = new DataCore();
    /**
     * Each array is also its own lock. putSession and clearCacheAndFlush assign new array objects,
     * so a synchronized block locks whichever instance the field holds when the block is entered.
     */
    private JSONArray exceptionArray = new JSONArray();
    private JSONArray eventArray = new JSONArray();
    private JSONArray sessionArray = new JSONArray();
    /**
     * Byte length of the last cache text written by flushNormalCache or read by loadStatData. The
     * put*WithFlush methods use it as the current size when they check a new record against the
     * capacity.
     */
    private int cacheSize = 0;

    private DataCore() {
    }

    public static DataCore getInstance() {
        return instance;
    }

    public void putSession(String session) {
        LogUtil.d("wallet_stastics", "putSession " + session + " to "
                + sessionArray);
        // Empty objects and empty text are ignored; a null session throws NullPointerException at
        // equals.
        if (session.equals("{}"))
            return;
        if (session.equals(""))
            return;
        synchronized (sessionArray) {
            try {
                // If either record lacks a numeric "dim_sess_id", getLong throws, the catch logs
                // it and sessionArray stays unchanged.
                JSONObject jsonSession = new JSONObject(session);
                JSONArray jsonArray = new JSONArray();
                boolean isSessionNeedPut = true;
                // 相同session id的记录被新数据替换
                for (int iCnt = 0; iCnt < sessionArray.length(); iCnt++) {

                    JSONObject jsonStorageSession = sessionArray
                            .getJSONObject(iCnt);

                    if (jsonStorageSession.getLong("dim_sess_id") == jsonSession
                            .getLong("dim_sess_id")) {
                        jsonArray.put(jsonSession);
                        isSessionNeedPut = false;
                    } else {
                        jsonArray.put(jsonStorageSession);
                    }
                }
                if (isSessionNeedPut) {
                    jsonArray.put(jsonSession);
                }
                // The toString round trip gives a fresh array that replaces the field.
                sessionArray = new JSONArray(jsonArray.toString());
            } catch (JSONException e) {
                LogUtil.d("wallet_stastics", e.toString());
            }
        }
        return;

    }

    public void putSessionWithFlush(Context context, String session) {
        if (session.equals("{}"))
            return;
        if (session.equals(""))
            return;
        try {
            JSONObject jsonSession = new JSONObject(session);
            if (jsonSession != null) {
                String sessionStr = jsonSession.toString();
                int sessionStrByte = sessionStr.getBytes().length;
                LogUtil.d("wallet_stastics", "putSession:addSize is:"
                        + sessionStrByte);
                // Example: with cacheSize 900, a 200-byte session and a capacity of 1000, 1100 >
                // 1000, so the session is dropped and no flush runs.
                if ((cacheSize + sessionStrByte) > Config.MAX_CACHE_JSON_CAPACITY) {
                    LogUtil.d("wallet_stastics",
                            "putSession: size is full!");
                    return;
                }
            }
            // The text is parsed again inside putSession, which merges by session id.
            putSession(session);
            LogUtil.d("wallet_stastics", "Load last session:"
                    + jsonSession);
        } catch (JSONException e) {
            LogUtil.d("wallet_stastics", "putSession()" + e);
        }
        flushNormalCache(context);
    }

    public void putEvent(JSONObject event) {
        synchronized (eventArray) {
            // Writing at index length() appends the event, so events keep arrival order and are
            // never de-duplicated.
            int eventId = eventArray.length();

            try {
                eventArray.put(eventId, event);
            } catch (JSONException e) {
                LogUtil.d("wallet_stastics", e.toString());

            }
        }
    }

    public void putEventWithFlush(Context context, String eid, String elabel,
                                  String evalue, long eventTime, long eventDur) {
        JSONObject event = new JSONObject();

        try {
            event.put("dim_event_id", eid);
            event.put("dim_event_label", elabel);
            event.put("dim_event_value", evalue);
            event.put("dim_event_st_time", eventTime);
            event.put("dim_event_dur", eventDur);
            // The page id field is filled with SessionTracker's last event time.
            event.put("dim_page_id",
                    SessionTracker.getInstance().getLastEventTime());
            // The owner is the pass uid after SafePay's encryptProxy.
            event.put(
                    "dim_event_owner",
                    SafePay.getInstance().encryptProxy(
                            BaiduWallet.getInstance().getPassUid()));

            // The size uses getBytes() with the platform default charset, the same measure
            // flushNormalCache uses for cacheSize.
            int eventSize = event.toString().getBytes().length;
            LogUtil.d("wallet_stastics", "putEvent:eventSize is:"
                    + eventSize);
            // An event over the budget is discarded and the cache file is left as it was.
            if ((cacheSize + eventSize) > Config.MAX_CACHE_JSON_CAPACITY) {
                LogUtil.d("wallet_stastics", "putEvent: size is full!");
                return;
            }
            putEvent(event);
            flushNormalCache(context);
            LogUtil.d("wallet_stastics", "put event:" + event.toString());
        } catch (JSONException e) {
            LogUtil.d("wallet_stastics", e.toString());

        }
    }

    public void putException(JSONObject event) {
        synchronized (exceptionArray) {
            int exceptionId = exceptionArray.length();

            try {
                exceptionArray.put(exceptionId, event);
            } catch (JSONException e) {
                LogUtil.d("wallet_stastics", e.toString());

            }
        }
    }

    /**
     * Locks the DataCore instance; getSendData refreshes the same header without this lock.
     */
    public synchronized void installHeader(Context context) {
        HeaderService.getInstance().installHeader(context, headerJson);
    }

    /**
     * 将数据刷新到缓存文件中
     */
    private void flushNormalCache(Context context) {
        LogUtil.d("wallet_stastics",
                "flushNormal cache to befe5b2c729481d3a0dea6748aaa7d98.json");
        // The file text is {"session":[...],"events":[...]}, built from copies taken under each
        // array's lock in turn. Exceptions are not part of this file.
        JSONObject fileBuffer = new JSONObject();
        try {
            synchronized (sessionArray) {
                JSONArray sessionArrayBuf = new JSONArray(sessionArray.toString());

                fileBuffer.put("session", sessionArrayBuf);
            }
            synchronized (eventArray) {
                JSONArray eventArrayBuf = new JSONArray(eventArray.toString());

                // 添加Events
                fileBuffer.put("events", eventArrayBuf);
            }
        } catch (JSONException e) {
            LogUtil.d("wallet_stastics",
                    "flushNormalLogWithoutHeader() construct cache error");
        }
        String cacheStr = "{}";
        cacheStr = fileBuffer.toString();
        int nCacheFileSize = cacheStr.getBytes().length;
        // At or over capacity, nothing is written and cacheSize keeps its old value. The data
        // stays in memory, and a normal-log send is requested so the arrays can be cleared after
        // upload.
        if (nCacheFileSize >= Config.MAX_CACHE_JSON_CAPACITY) {
            LogSender.getInstance().onSend(context,
                    "normal_log");
            return;
        } else {
            cacheSize = nCacheFileSize;
            LogUtil.d("wallet_stastics", "flushNormal:cacheFileSize is:"
                    + cacheSize);
        }
        AdUtil.write(true, context, "befe5b2c729481d3a0dea6748aaa7d98.json",
                cacheStr, false);
    }

    /**
     * 从本地缓存加载上次没有成功发送的常规日志
     */
    public void loadStatData(Context context) {
        // Without a context nothing is loaded.
        if (context == null)
            return;
        String cacheStr = null;
        if (!AdUtil.exists(context, true, "befe5b2c729481d3a0dea6748aaa7d98.json")) {
            return;
        }
        cacheStr = AdUtil
                .read(true, context, "befe5b2c729481d3a0dea6748aaa7d98.json");
        // Empty files and files over 409600 bytes (400 × 1024) are skipped entirely.
        if (cacheStr.equals("") || cacheStr.getBytes().length > 400 * 1024) {
            LogUtil.d("wallet_stastics", "常规日志缓存文件为空或者size过大");
            return;
        }
        LogUtil.d("wallet_stastics",
                "从本地加载上次未发送成功的常规日志，loadStatData：  " + cacheStr);
        try {
            // cacheSize is set before parsing, so it keeps the file size even when the JSON turns
            // out invalid.
            cacheSize = cacheStr.getBytes().length;
            LogUtil.d("wallet_stastics", "load Stat Data:cacheFileSize is:"
                    + cacheSize);
            JSONObject cacheObject = new JSONObject(cacheStr);
            LogUtil.d("wallet_stastics", "Load cache:" + cacheStr);
            // One "now" value is used for both loops. Sessions are aged by "dim_sess_st_time" and
            // events by "dim_event_st_time". A record missing its time field aborts the rest of
            // the load through the catch.
            long lastSessionTime = System.currentTimeMillis();
            JSONArray everySessionArray = cacheObject
                    .getJSONArray("session");
            for (int i = 0; i < everySessionArray.length(); i++) {
                JSONObject everySessionObject = everySessionArray
                        .getJSONObject(i);
                if ((lastSessionTime - everySessionObject
                        .getLong("dim_sess_st_time")) <= Config.MAX_LOG_DATA_EXSIT_TIME) {
                    // Going through putSession merges by session id with anything already in
                    // memory. Events below are appended without that check.
                    putSession(everySessionObject.toString());
                }
            }
            JSONArray everyEventArray = cacheObject
                    .getJSONArray("events");
            for (int i = 0; i < everyEventArray.length(); i++) {
                JSONObject everyEventObject = everyEventArray.getJSONObject(i);
                if (lastSessionTime
                        - everyEventObject
                        .getLong("dim_event_st_time") <= Config.MAX_LOG_DATA_EXSIT_TIME)
                    putEvent(everyEventObject);
            }
        } catch (JSONException e) {
            LogUtil.d("wallet_stastics", "Load stat data error:" + e);
        }
    }

    /**
     * 从缓存中加载上次未发送成功的异常日志
     *
     * @param context
     */
    public void loadExceptionData(Context context) {
        String cacheStr = null;

        if (!AdUtil.exists(context, true,
                "baf6dbd265b64019b20884be93e10560.json")) {
            return;
        }
        cacheStr = AdUtil.read(true, context,
                "baf6dbd265b64019b20884be93e10560.json");
        // The crash file is limited to 10240 bytes (10 × 1024); empty or larger content is
        // ignored.
        if (TextUtils.isEmpty(cacheStr)
                || (cacheStr != null && cacheStr.getBytes().length > 10 * 1024)) {
            LogUtil.d("wallet_stastics", "崩溃日志本地缓存文件内容为空或者size过大.");
            return;
        }

        // Crash entries are kept only when AdUtil.isWalletCrash accepts the text.
        if (!AdUtil.isWalletCrash(context, cacheStr)) {
            LogUtil.d("wallet_stastics", "崩溃日志不属于钱包sdk.");
            return;
        }
        try {
            if (cacheStr.getBytes().length > Config.MAX_CACHE_JSON_CAPACIT_EXCEPTION) {
                byte[] buf = new byte[Config.MAX_CACHE_JSON_CAPACIT_EXCEPTION];
                // This getBytes overload copies the low byte of each char from index 0 up to the
                // capacity.
                cacheStr.getBytes(0, Config.MAX_CACHE_JSON_CAPACIT_EXCEPTION, buf, 0);
                String cut = new String(buf);
                // The cut text is closed after the last complete entry so that it still parses.
                // Without a complete entry in it, the whole text is kept.
                int lastEntryEnd = cut.lastIndexOf("},{");
                if (lastEntryEnd > 0) {
                    // Example: cut "[{a},{b},{c" finds "},{" after b, keeps "[{a},{b}" and appends
                    // "]" to give "[{a},{b}]". Any exception in the cut is swallowed and cacheStr
                    // stays whole.
                    cacheStr = cut.substring(0, lastEntryEnd + 1) + "]";
                }
            }
        } catch (Exception e) {

        }
        LogUtil.d("wallet_stastics",
                "载入未发送成功的崩溃日志.loadExceptionData：  " + cacheStr);
        try {
            // Each entry is aged by "dim_excep_time". A JSONException stops the loop, and entries
            // added before it stay in exceptionArray.
            JSONArray jsonArray = new JSONArray(cacheStr);
            long nowTime = System.currentTimeMillis();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                if (nowTime
                        - object.getLong("dim_excep_time") <= Config.MAX_LOG_DATA_EXSIT_TIME)
                    getInstance().putException(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the header, copies it, then adds "exception" for "crash_log" or "session" plus
     * "events" for any other type. It returns null when a copy fails. Locks are taken in the order
     * headerJson, then exceptionArray or sessionArray then eventArray, which matches the
     * session-then-event order in clearCacheAndFlush.
     */
    public JSONObject getSendData(Context context, String logType) {
        LogUtil.d("wallet_stastics", "sendLogData() begin.  type: "
                + logType);
        HeaderService.getInstance().installHeader(context, headerJson);
        LogUtil.d("wallet_stastics", "constructHeader() begin."
                + headerJson + headerJson.length());
        JSONObject sendContent = new JSONObject();
        JSONObject tempContent = null;

        synchronized (headerJson) {

            try {
                tempContent = new JSONObject(headerJson.toString());
            } catch (JSONException e) {

                LogUtil.d("wallet_stastics", "exception is " + e);
                return null;
            }
            if (!TextUtils.isEmpty(logType)
                    && logType.equals("crash_log")) {
                synchronized (exceptionArray) {
                    try {
                        tempContent.put("exception",
                                new JSONArray(exceptionArray.toString()));
                    } catch (Exception e) {
                        return null;
                    }
                    // 写入到wallet_log_crash_文件
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    StringBuffer sb = new StringBuffer();
                    sb.append(sdf.format(new Date(System.currentTimeMillis())));
                    sb.append("\r\n");
                    sb.append("sendContent: ");
                    sb.append(tempContent.toString());
                    AdUtil.writeExt(
                            context,
                            "wallet_log_crash_"
                                    + sdf.format(new Date(System
                                    .currentTimeMillis())) + ".log",
                            sb.toString(), false);
                }

            } else {
                synchronized (sessionArray) {
                    LogUtil.d("wallet_stastics", "send session part is "
                            + sessionArray);
                    try {
                        tempContent.put("session",
                                new JSONArray(sessionArray.toString()));
                    } catch (JSONException e) {
                        LogUtil.d("wallet_stastics", e.toString());
                        return null;
                    }
                    synchronized (eventArray) {
                        try {
                            tempContent.put("events",
                                    new JSONArray(eventArray.toString()));
                        } catch (JSONException e) {
                            LogUtil.d("wallet_stastics", e.toString());
                            return null;
                        }
                    }
                }
            }

            sendContent = tempContent;
        }
        LogUtil.d("wallet_stastics", "sendLogData() end.");
        return sendContent;
    }

    /**
     * Reads both lengths without taking the array locks.
     */
    public boolean isNormalLogEmpty() {
        if (sessionArray.length() == 0 && eventArray.length() == 0) {
            return true;
        }
        return false;
    }

    public boolean isExceptionLogEmpty() {
        if (exceptionArray.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 首先本地缓存被清空，然后进行刷新操作
     *
     * @param context
     * @param logType
     */
    public void clearCacheAndFlush(Context context, String logType) {

        // A null logType throws at equals. The crash branch replaces exceptionArray and writes an
        // empty JSON array to the crash cache file.
        if (logType.equals("crash_log")) {
            synchronized (exceptionArray) {
                exceptionArray = new JSONArray();
            }
            AdUtil.write(true, context,
                    "baf6dbd265b64019b20884be93e10560.json",
                    (new JSONArray()).toString(), false);
        } else {
            // The normal branch clears SessionTracker's session and both arrays, taking the locks
            // in the same order as getSendData. flushNormalCache then writes
            // {"session":[],"events":[]} and resets cacheSize, and the last send time is recorded.
            SessionTracker.getInstance().clearSession();
            synchronized (sessionArray) {
                synchronized (eventArray) {
                    eventArray = new JSONArray();
                    sessionArray = new JSONArray();
                }
            }
            flushNormalCache(context);
            LogSender.getInstance().logSendSuccessRemind(context);
        }
    }
}
