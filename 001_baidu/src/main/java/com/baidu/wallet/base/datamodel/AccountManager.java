package com.baidu.wallet.base.datamodel;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.paysdk.storage.PayDataCache;

/**
 * The wallet's login session: the host's login (type and token) and the bfb token of the last
 * server answer. Kept in memory only; every entry point copies the host login in again.
 */
public class AccountManager {

    /** Login type of a BDUSS; any other type carries a token. */
    public static final int LOGIN_TYPE_BDUSS = 0;

    private static AccountManager sInstance;

    private Context mContext;

    private User mUser;

    private String mBfbToken;

    /**
     * One login: its type (0 = BDUSS) and the token value.
     */
    public class User {

        public int userType;

        public String tokenValue;

        public User(int userType, String tokenValue) {
            this.userType = userType;
            this.tokenValue = tokenValue;
        }
    }

    private AccountManager(Context ctx) {
        if (ctx != null) {
            mContext = ctx.getApplicationContext();
        }
    }

    public static synchronized AccountManager getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new AccountManager(ctx);
        } else if (sInstance.mContext == null && ctx != null) {
            sInstance.mContext = ctx.getApplicationContext();
        }
        return sInstance;
    }

    /**
     * The same singleton; takes user as the session when none is held.
     */
    public static synchronized AccountManager getInstance(Context ctx, User user) {
        AccountManager am = getInstance(ctx);
        if (am.mUser == null && user != null) {
            am.mUser = am.new User(user.userType, user.tokenValue);
        }
        return am;
    }

    /**
     * Copies the user's type and token into the session.
     */
    public synchronized void sync(User user) {
        if (user == null) {
            return;
        }
        mUser = new User(user.userType, user.tokenValue);
    }

    public void saveBduss(String bduss) {
        saveBdussOrToken(LOGIN_TYPE_BDUSS, bduss);
    }

    /**
     * Replaces the current login with (type, value); another login drops the cached user data.
     */
    public synchronized void saveBdussOrToken(int type, String value) {
        if (!TextUtils.equals(getTokenValue(), value)) {
            PayDataCache.getInstance().setPayResponse(null);
        }
        mUser = new User(type, value);
    }

    /**
     * Clears the login, the bfb token and the cached data of the user.
     */
    public synchronized void logout() {
        mUser = null;
        mBfbToken = null;
        PayDataCache.getInstance().setPayResponse(null);
    }

    public synchronized boolean isLogin() {
        return mUser != null && !TextUtils.isEmpty(mUser.tokenValue);
    }

    /**
     * The current token, or "".
     */
    public synchronized String getTokenValue() {
        return (mUser == null || mUser.tokenValue == null) ? "" : mUser.tokenValue;
    }

    /**
     * The current login type, or -1 when nobody is logged in.
     */
    public synchronized int getLoginType() {
        return mUser == null ? -1 : mUser.userType;
    }

    /**
     * The token carried by the last server answer (stored by the bean layer).
     */
    public synchronized String getBfbToken() {
        return mBfbToken;
    }

    public synchronized void setBfbToken(String token) {
        mBfbToken = token;
    }
}
