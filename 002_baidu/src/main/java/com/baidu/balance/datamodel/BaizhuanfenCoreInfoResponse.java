package com.baidu.balance.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * Answer of the points log (core_info): the user's points and one page of the log.
 */
public class BaizhuanfenCoreInfoResponse implements IBeanResponse {

    /** Current points. */
    public String total_score;

    /** Number of all log entries. */
    public int total_count;

    /** One page of the log, newest first. */
    public CoreLog[] log;

    /**
     * One change of the points.
     */
    public static class CoreLog {

        public String desc;

        /** Signed points text. */
        public String score;

        /** Display time. */
        public String time;
    }

    /**
     * Valid whenever parsed.
     */
    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {

    }
}
