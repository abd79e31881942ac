package com.baidu.wallet.core.plugins.pluginmanager;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * Does the slow first-time preparation of a plugin off the caller's thread: for "LOAG PLUGIN" it
 * builds the class loader of files/plugins/&lt;name&gt;.apk (which writes the optimised dex) and
 * answers the caller's ResultReceiver with 0 on success, 1 otherwise.
 */
public class WalletPluginService extends IntentService {

    public WalletPluginService() {
        super("WalletPluginService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        ResultReceiver receiver =
                intent.getParcelableExtra("com.baidu.paysdk.core.plugins.service.SERVICE_CALLBACK");
        if (receiver == null) {
            return;
        }
        String method = intent.getStringExtra("com.baidu.paysdk.core.plugins.service.METHOD_EXTRA");
        String pluginName = intent.getStringExtra("com.baidu.paysdk.core.plugins.service.PACKAGE_NAME");
        int code = 1;
        if ("LOAG PLUGIN".equals(method) && pluginName != null) {
            code = preparePlugin(pluginName) ? 0 : 1;
        }
        receiver.send(code, null);
    }

    private boolean preparePlugin(String pluginName) {
        File pluginsDir = new File(getFilesDir(), "plugins");
        File apk = new File(pluginsDir, pluginName + ".apk");
        File optimizedDir = new File(pluginsDir, pluginName);
        try {
            // Same containment rule as PluginEntry: the name must stay inside plugins/.
            String base = pluginsDir.getCanonicalPath() + File.separator;
            if (!apk.getCanonicalPath().startsWith(base) || !optimizedDir.getCanonicalPath().startsWith(base)) {
                return false;
            }
            if (!apk.isFile()) {
                return false;
            }
            optimizedDir.mkdir();
            new DexClassLoader(apk.getAbsolutePath(), optimizedDir.getAbsolutePath(), null, getClassLoader());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
