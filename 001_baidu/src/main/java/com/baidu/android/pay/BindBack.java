package com.baidu.android.pay;

/**
 * Result of a bind started by the host: 0 bound, 2 cancelled, 3 failed, -5 login failed,
 * -10 bad arguments.
 */
public interface BindBack {

    /** Reports the end of the bind. */
    void onBindResult(int statusCode, String desc);
}
