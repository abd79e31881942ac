/*
 * Turns on crash capture once. The first openExceptionAnalysis call sets the flag and initializes
 * CrashHandler with the given context; later calls only log.
 */
package com.baidu.wallet.base.stastics;

import android.content.Context;

import com.baidu.wallet.core.utils.LogUtil;

/**
 * MTJ 异常统计专用工具类
 *
 */
class ExceptionAnalysis {
    private static ExceptionAnalysis INSTANCE = new ExceptionAnalysis();

    private boolean exceptionAnalysisOpened = false;

    private ExceptionAnalysis() {
    }

    public static ExceptionAnalysis getInstance() {
        return INSTANCE;
    }

    public void openExceptionAnalysis(Context context) {
        LogUtil.d("sdkstat", "openExceptonAnalysis");
        if (!exceptionAnalysisOpened) {
            exceptionAnalysisOpened = true;
            CrashHandler.getInstance().init(context);
        }
    }
}
