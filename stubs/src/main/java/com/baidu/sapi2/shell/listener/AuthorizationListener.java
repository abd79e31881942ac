/*
 * Stand-in for the account SDK (com.baidu.sapi2, not the real one): the login outcome callback.
 */
package com.baidu.sapi2.shell.listener;

/** Outcome of a login on the SapiWebView. */
public abstract class AuthorizationListener {
    public abstract void onSuccess();

    public abstract void onFailed(int errorCode, String errorMsg);

    /** The user asked for the forgotten-password page; true when the host handles it. */
    public boolean onForgetPwd() {
        return false;
    }
}
