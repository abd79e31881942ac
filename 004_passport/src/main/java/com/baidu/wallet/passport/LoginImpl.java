/*
 * Answers the wallet's login questions from two sources: the account SDK session and a preferences
 * file that onLoginChanaged fills. The token prefers the session and falls back to the stored
 * value, while getLoginData takes each stored value before the session's. login clears the stored
 * data and hands the listener to PassLoginActivity through a static field before starting it.
 * Error 5003 and a null login change both clear the stored data and log out of the SDK.
 */
package com.baidu.wallet.passport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.paysdk.ui.WebViewActivity;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.api.IWalletListener;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The built-in login listener: logs in through the account SDK (PassLoginActivity) and answers
 * from its session. Login data reported by onLoginChanaged is kept in the "pass_login" prefs and
 * wins over the session.
 */
public class LoginImpl implements IWalletListener {
    private static final String PREFS = "pass_login";
    private final Context mContext;

    public LoginImpl(Context context) {
        // The application context, when there is one, keeps the listener from holding a screen;
        // since it is not an Activity, each startActivity here needs FLAG_ACTIVITY_NEW_TASK.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public boolean isLogin() {
        // True when the session or the stored prefs hold a non-empty BDUSS.
        return !TextUtils.isEmpty(getLoginToken());
    }

    @Override
    public String getLoginToken() {
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        if (TextUtils.isEmpty(bduss)) {
            // Covers a login reported only through onLoginChanaged; an empty stored value gives
            // "".
            bduss = prefs().getString("pass_bduss", "");
        }
        return bduss == null ? "" : bduss;
    }

    @Override
    public int getLoginType() {
        return AccountManager.LOGIN_TYPE_BDUSS;
    }

    @Override
    public Map getLoginData() {
        SharedPreferences p = prefs();
        SapiAccountManager sapi = SapiAccountManager.getInstance();
        Map<String, String> data = new HashMap<String, String>();
        // A value is null when neither source has it; loginType is always "0".
        data.put("pass_bduss", pick(p.getString("pass_bduss", null), sapi.getSession("bduss")));
        data.put("pass_uid", pick(p.getString("pass_uid", null), sapi.getSession("uid")));
        data.put("pass_user_name", pick(p.getString("pass_user_name", null), sapi.getSession("displayname")));
        data.put("loginType", "0");
        return data;
    }

    @Override
    public void login(ILoginBackListener listener) {
        // A new login replaces what an earlier onLoginChanaged stored.
        prefs().edit().clear().commit();
        // The listener travels through a static field, not the Intent, so a second login started
        // before the first ends overwrites it.
        PassLoginActivity.listner = listener;
        Intent intent = new Intent(mContext, PassLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @Override
    public void startPage(String url) {
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("jump_url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @Override
    public void handlerWalletError(int errorCode) {
        LogUtil.logd("handlerWalletError=" + errorCode);
        // 5003 marks an expired session, so the SDK session, the stored login and the wallet's own
        // account are all cleared.
        if (errorCode == 5003) {
            SapiAccountManager.getInstance().logout();
            prefs().edit().clear().commit();
            AccountManager.getInstance(mContext).logout();
        }
    }

    @Override
    public void onLoginChanaged(Context context, Map data) {
        if (data == null) {
            // The web session is gone while natively logged in: log out here too.
            prefs().edit().clear().commit();
            SapiAccountManager.getInstance().logout();
            return;
        }
        Object bduss = data.get("pass_bduss");
        // Data without a non-empty BDUSS is ignored and leaves the stored login unchanged.
        if (bduss != null && !TextUtils.isEmpty(bduss.toString())) {
            SharedPreferences.Editor editor = prefs().edit();
            editor.putString("pass_bduss", bduss.toString());
            // A missing uid or name is removed rather than kept, so values from an earlier account
            // never sit next to the new BDUSS.
            putOrRemove(editor, "pass_uid", data.get("pass_uid"));
            putOrRemove(editor, "pass_user_name", data.get("pass_user_name"));
            editor.commit();
        }
    }

    private static void putOrRemove(SharedPreferences.Editor editor, String key, Object value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
    }

    private static String pick(String stored, String session) {
        // An empty stored value counts as absent, so the session value is used, and that value may
        // itself be null.
        return !TextUtils.isEmpty(stored) ? stored : session;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
