package com.baidu.wallet.api;

import android.content.Context;

import java.util.Map;

/**
 * The host app's login bridge. Login data keys: "pass_uid", "pass_user_name", "pass_bduss",
 * "loginType". Error 5003 means the session expired.
 */
public interface IWalletListener {
    boolean isLogin();

    String getLoginToken();

    int getLoginType();

    /** The login data; BaiduWallet also reaches it by reflection, so implementers declare it. */
    Map getLoginData();

    void login(ILoginBackListener listener);

    void startPage(String url);

    void handlerWalletError(int errorCode);

    /** The login changed; data may be null (the web session is gone). */
    void onLoginChanaged(Context context, Map data);
}
