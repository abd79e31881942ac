/*
 * Installs a process-wide handler for uncaught exceptions that records crashes for the wallet
 * statistics. init saves the earlier default handler and the application context once. On a crash,
 * uncaughtException works out a type name and the full stack trace. When AdUtil.isWalletCrash
 * accepts the trace, it stores a size-capped JSON record through DataCore and a file. It then
 * starts a crash_log send on a new thread and hands the crash to the saved handler.
 */
package com.baidu.wallet.base.stastics;

import android.content.Context;

import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.Md5Utils;
import com.baidu.wallet.core.utils.PhoneUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在此处处理系统异常
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created eagerly, so every getInstance caller shares one handler and its saved state.
     */
    private static CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler previousHandler = null;
    private Context context = null;

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Both checks make repeated init calls harmless: the first call captures the earlier
        // default handler and installs this one, and later calls replace neither the saved handler
        // nor the context.
        if (previousHandler == null) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        if (this.context == null) {
            // The application context is kept rather than the caller's, so a handler that lives
            // for the whole process does not hold on to a shorter-lived context.
            this.context = context.getApplicationContext();
        }
    }

    @Override
    public void uncaughtException(Thread _thread, final Throwable _ex) {
        // 获取所有的异常类型名
        String exception_all = _ex.toString();
        String exception_type_string = "";
        if (exception_all != null && !exception_all.equals("")) {
            try {
                // The type is the text before the first colon of toString, e.g.
                // "java.lang.IllegalStateException: boom" gives "java.lang.IllegalStateException";
                // a throwable without a message has no colon, so the whole string is kept.
                String[] ss = exception_all.split(":");
                if (exception_all.length() > 0) {
                    exception_type_string = ss[0];
                } else {
                    exception_type_string = exception_all;
                }
            } catch (Exception ex) {
                LogUtil.d("wallet_stastics", "exception is " + ex);
            }
        }
        // 如果异常为空，则直接赋值掉
        if (exception_type_string == null || exception_type_string.equals("")) {
            // This covers a toString that starts with a colon, where the first split element is
            // empty.
            exception_type_string = exception_all;
        }

        // The stack trace is rendered into one string because it is logged, checked and stored as
        // text.
        StringWriter writer = new StringWriter();
        PrintWriter pWriter = new PrintWriter(writer);
        _ex.printStackTrace(pWriter);
        pWriter.close();
        String err = writer.toString();
        LogUtil.d("wallet_stastics", err);
        // 事前判断是否是百度钱包本身引起的异常
        if (AdUtil.isWalletCrash(context, err)) {
            // Only traces that AdUtil.isWalletCrash attributes to the wallet are saved; the send
            // below is started for every crash.
            saveException(System.currentTimeMillis(), err, exception_type_string);
        }
        // The send runs on its own thread and is not awaited, so the crash goes on to the previous
        // handler right away.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogSender.getInstance().onSend(context, "crash_log");
            }
        }).start();

        // Delegation is skipped when the saved handler is this object, which keeps it from calling
        // itself; afterwards the throwable is rethrown wrapped in a RuntimeException.
        if (!previousHandler.equals(this)) {
            previousHandler.uncaughtException(_thread, _ex);
        }
        throw new RuntimeException(_ex);
    }

    private void saveException(long time, String exceptionStack, String exception_type_string) {
        // With no context, or with a blank trace, nothing is recorded.
        if (context == null || exceptionStack == null || exceptionStack.trim().equals("")) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("dim_excep_time", time);
            //若异常内容大于5K则截取成5K
            if (exceptionStack.getBytes().length > 5120) {
                byte[] buf = new byte[5120];
                System.arraycopy(exceptionStack.getBytes(), 0, buf, 0, 5120);
                String showTextMsg = new String(buf);
                obj.put("dim_excep_cont", showTextMsg);
            } else {
                obj.put("dim_excep_cont", exceptionStack);
            }
            // dim_excep_type is the MD5 of the stored, possibly shortened content, so identical
            // traces get the same type value.
            obj.put("dim_excep_type", Md5Utils.toMD5(obj.getString("dim_excep_cont")));
            try {
                // Each device field has its own try, so failing to read one still lets the record
                // be saved with the others.
                obj.put("dim_excep_line_way", HeaderService.getInstance().getLinkedWay(context));
            } catch (Exception e1) {
                LogUtil.d("wallet_stastics", "exception is " + e1);
            }
            try {
                obj.put("dim_excep_free_mem", PhoneUtils.getAvailMemory(context));
            } catch (Exception e2) {
                LogUtil.d("wallet_stastics", "exception is " + e2);
            }
            try {
                obj.put("dim_excep_total_mem", PhoneUtils.getTotalMemory(context));
            } catch (Exception e3) {
                LogUtil.d("wallet_stastics", "exception is " + e3);
            }
            //一旦发生异常,清空缓存日志
            DataCore.getInstance().clearCacheAndFlush(context, "crash_log");
            DataCore.getInstance().putException(obj);
            JSONArray array = new JSONArray();
            array.put(obj);
            // Besides DataCore, the record is written through AdUtil.write to a file with a fixed
            // name, as a JSON array holding one element.
            AdUtil.write(true, context, "baf6dbd265b64019b20884be93e10560.json", array.toString(), false);
            LogUtil.d("wallet_stastics", "Save Exception String Successlly");
        } catch (Exception e) {
            LogUtil.d("wallet_stastics", "exception is " + e);
        }
    }
}
