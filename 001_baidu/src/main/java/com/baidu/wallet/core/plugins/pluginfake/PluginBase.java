package com.baidu.wallet.core.plugins.pluginfake;

import android.content.Context;
import android.content.ContextWrapper;

import com.baidu.wallet.core.NoProguard;

/**
 * Common base of every hosted component (activity-like or service-like). The hosting proxy
 * becomes this wrapper's base context, so Context calls made on the component reach the real
 * Activity or Service.
 */
public class PluginBase extends ContextWrapper implements NoProguard {

    public PluginBase(Context base) {
        super(base);
    }

    /**
     * Attaches the hosting proxy as the base context. A ContextWrapper takes a base only once,
     * so a later proxy leaves the first one in place.
     */
    public void setPluginProxy(Context proxy) {
        if (getBaseContext() == null && proxy != null) {
            attachBaseContext(proxy);
        }
    }
}
