package com.baidu.wallet.core.plugins.pluginfake;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.plugins.pluginproxy.WalletProxyIntentService;

/**
 * Service-side plugin base. The proxy service is attached through setServiceProxy after
 * construction.
 */
public class PluginFakeIntentService extends PluginBase implements NoProguard {

	private WalletProxyIntentService proxyService = null;

	public PluginFakeIntentService() {
		super(null);
	}

	public void setServiceProxy(WalletProxyIntentService serviceProxy) {

		super.setPluginProxy(serviceProxy);

		proxyService = serviceProxy;
	}

	/**
	 * Returns null, so this plugin does not support binding.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onHandleIntent(Intent arg0) {

	}

	public Context getApplicationContext() {
		return proxyService.getApplicationContext();
	}
}
