/*
 * Stand-in for the account SDK (com.baidu.sapi2, not the real one): holds the configuration and
 * the logged-in session, kept in SharedPreferences of the configured context.
 */
package com.baidu.sapi2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/** The account SDK's entry: configuration and session ("bduss", "uid", "displayname"). */
public class SapiAccountManager {
    private static final String PREFS = "sapi_session";
    private static SapiAccountManager sInstance;

    private SapiConfiguration mConfig;
    private final Map<String, String> mSession = new HashMap<String, String>();

    private SapiAccountManager() {
    }

    public static synchronized SapiAccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new SapiAccountManager();
        }
        return sInstance;
    }

    /** Installs the configuration and loads the stored session. */
    public synchronized void init(SapiConfiguration config) {
        mConfig = config;
        mSession.clear();
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            mSession.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    public synchronized SapiConfiguration getSapiConfiguration() {
        return mConfig;
    }

    /** A value of the logged-in session, null when logged out. */
    public synchronized String getSession(String key) {
        return mSession.get(key);
    }

    /** Ends the session. */
    public synchronized void logout() {
        mSession.clear();
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().clear().commit();
        }
    }

    /** Stores the session of a finished login (SapiWebView). */
    synchronized void saveSession(Map<String, String> session) {
        mSession.clear();
        mSession.putAll(session);
        SharedPreferences p = prefs();
        if (p != null) {
            SharedPreferences.Editor ed = p.edit().clear();
            for (Map.Entry<String, String> e : session.entrySet()) {
                ed.putString(e.getKey(), e.getValue());
            }
            ed.commit();
        }
    }

    private SharedPreferences prefs() {
        return mConfig == null ? null : mConfig.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
