/*
 * Stand-in for the account SDK (com.baidu.sapi2, not the real one): the login web view. It loads
 * the login page of the configured environment (served by the stand-in server) and, when the page
 * reaches its done address, stores the session and reports the outcome.
 */
package com.baidu.sapi2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.sapi2.shell.listener.AuthorizationListener;
import com.baidu.sapi2.utils.enums.Domain;

import java.util.HashMap;
import java.util.Map;

/** The login page. The page's done address carries bduss, uid and displayname (or errno, errmsg). */
public class SapiWebView extends WebView {

    /** Called when the user leaves the page without logging in. */
    public interface OnFinishCallback {
        void onFinish();
    }

    private AuthorizationListener mAuthorizationListener;
    private OnFinishCallback mOnFinishCallback;
    private boolean mDone;

    public SapiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url != null && url.startsWith(doneUrl())) {
                    finishLogin(Uri.parse(url));
                }
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    public void setAuthorizationListener(AuthorizationListener listener) {
        mAuthorizationListener = listener;
    }

    public void setOnFinishCallback(OnFinishCallback callback) {
        mOnFinishCallback = callback;
    }

    /** Loads the login page of the configured environment. */
    public void loadLogin() {
        mDone = false;
        SapiConfiguration config = SapiAccountManager.getInstance().getSapiConfiguration();
        Uri.Builder b = Uri.parse(base() + "/sapi/login").buildUpon();
        if (config != null) {
            b.appendQueryParameter("tpl", config.tpl).appendQueryParameter("appid", config.appId);
        }
        b.appendQueryParameter("u", doneUrl());
        loadUrl(b.toString());
    }

    /**
     * Result of an activity the page started (third-party authorization): RESULT_OK with a
     * "bduss" extra completes the login, a cancelled one fails it.
     */
    public void onAuthorizedResult(int requestCode, int resultCode, Intent data) {
        if (mDone) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && !TextUtils.isEmpty(data.getStringExtra("bduss"))) {
            Map<String, String> session = new HashMap<String, String>();
            session.put("bduss", data.getStringExtra("bduss"));
            putIfAny(session, "uid", data.getStringExtra("uid"));
            putIfAny(session, "displayname", data.getStringExtra("displayname"));
            succeed(session);
        } else if (resultCode == Activity.RESULT_CANCELED && mAuthorizationListener != null) {
            mDone = true;
            mAuthorizationListener.onFailed(-1, "cancelled");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !canGoBack()) {
            if (mOnFinishCallback != null) {
                mOnFinishCallback.onFinish();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishLogin(Uri done) {
        if (mDone) {
            return;
        }
        String bduss = done.getQueryParameter("bduss");
        if (TextUtils.isEmpty(bduss)) {
            mDone = true;
            if (mAuthorizationListener != null) {
                String errno = done.getQueryParameter("errno");
                int code = -1;
                try {
                    code = Integer.parseInt(errno);
                } catch (NumberFormatException e) {
                    // keeps -1
                }
                mAuthorizationListener.onFailed(code, done.getQueryParameter("errmsg"));
            }
            return;
        }
        Map<String, String> session = new HashMap<String, String>();
        session.put("bduss", bduss);
        putIfAny(session, "uid", done.getQueryParameter("uid"));
        putIfAny(session, "displayname", done.getQueryParameter("displayname"));
        succeed(session);
    }

    private void succeed(Map<String, String> session) {
        mDone = true;
        SapiAccountManager.getInstance().saveSession(session);
        if (mAuthorizationListener != null) {
            mAuthorizationListener.onSuccess();
        }
    }

    private static void putIfAny(Map<String, String> m, String k, String v) {
        if (v != null) {
            m.put(k, v);
        }
    }

    private static String base() {
        SapiConfiguration config = SapiAccountManager.getInstance().getSapiConfiguration();
        Domain d = config == null ? Domain.DOMAIN_ONLINE : config.environment;
        return d.getURL();
    }

    private static String doneUrl() {
        return base() + "/sapi/done";
    }
}
