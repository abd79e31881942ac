package com.baidu.android.pay;

/** Receives the newest "new content" time, "" when there is none or the query failed. */
public interface CheckNewListener {

    /** Called with the newest time. */
    void onCheckNew(String lastestTime);
}
