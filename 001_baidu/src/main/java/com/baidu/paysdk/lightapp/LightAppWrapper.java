package com.baidu.paysdk.lightapp;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.paysdk.datamodel.LightAppShareModel;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginValidateListener;

/** Sharing and login hand-over for the in-wallet browser. */
public class LightAppWrapper {

    private static LightAppWrapper sInstance;

    private LightAppWrapper() {
    }

    public static synchronized LightAppWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new LightAppWrapper();
        }
        return sInstance;
    }

    /** Shares through an ACTION_SEND chooser. */
    public void callShare(Activity activity, LightAppShareModel model) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, model.title);
        String text = model.content == null ? "" : model.content;
        if (!TextUtils.isEmpty(model.url)) {
            text = text + " " + model.url;
        }
        send.putExtra(Intent.EXTRA_TEXT, text.trim());
        activity.startActivity(Intent.createChooser(send, model.title));
    }

    /** True when the wallet's own login is in use, so a page login is copied to it. */
    public boolean shouldSyncToNative() {
        return BaiduWallet.getInstance().isInnerPassLogin();
    }

    /** Reports a non-empty page BDUSS as the validated login (pass_bduss, loginType "0"). */
    public void syncLoginStatus(Context ctx, String bduss, ILoginValidateListener listener) {
        if (TextUtils.isEmpty(bduss) || listener == null) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("pass_bduss", bduss);
        map.put("loginType", "0");
        listener.onValidateSuccess(map);
    }
}
