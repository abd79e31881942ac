package com.baidu.android.pay;

/** Receives a count (bound cards, waiting transfers); -1 when it is not available. */
public interface UserInfoQueryListener {

    /** Called with the count. */
    void onQueryComplete(int count);
}
