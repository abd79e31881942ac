package com.baidu.wallet.api;

/**
 * Result of an interactive login. The token is the BDUSS of the session; type 0 is a BDUSS login.
 * A failed or cancelled login reports onFail (type -1).
 */
public interface ILoginBackListener {
    void onSuccess(int type, String token);

    void onFail(int type, String msg);
}
