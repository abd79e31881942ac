/*
 * IntentService that hands each incoming intent to a PluginFakeIntentService named by the intent's
 * package and component extras. On the worker thread, onHandleIntent resolves the plugin object
 * and passes the intent on after attaching this service as its proxy. The object comes from
 * PluginManager unless the load flag is 2; with flag 2 it is created by name through this class's
 * own class loader. onBind delegates to the plugin service most recently resolved, or, before any
 * intent has arrived, to IntentService, which returns null.
 */
package com.baidu.wallet.core.plugins.pluginproxy;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.wallet.core.plugins.pluginfake.PluginFakeIntentService;
import com.baidu.wallet.core.plugins.pluginmanager.PluginManager;

public class WalletProxyIntentService extends IntentService {
	private static final String logTag = WalletProxyIntentService.class.getSimpleName();
	
	private String componentName;
	private String packageName;
	
	private PluginFakeIntentService pluginService;
	
	private int loadFlag = 0;
	
	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public WalletProxyIntentService() {
		this("WalletProxyIntentService");
	}

	public WalletProxyIntentService(String name) {
		super(name);
	}
	
	public Service getService() {
		return this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (pluginService != null)
		{
			return pluginService.onBind(intent);
		}
		return super.onBind(intent);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent)
		{
			return;
		}
		// These fields are overwritten for every intent, so consecutive intents may reach
		// different plugin objects.
		componentName = intent.getStringExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME");
		packageName = intent.getStringExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME");
		loadFlag = intent.getIntExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 0);
		
		if (loadFlag != 0x2)
		{
			fetchPluginService();
		}
		else
		{
			instantiatePluginService();
		}

		if (null != pluginService)
		{
			pluginService.setServiceProxy(WalletProxyIntentService.this);
			pluginService.onHandleIntent(intent);
		}
	}
	
	private void instantiatePluginService()
	{
		String componentClsName = "";
		Class serviceClass = null;
		// Cleared first so a failed lookup cannot leave a plugin from an earlier intent in place;
		// failures are only printed, and the intent is then not forwarded.
		pluginService = null;
		try {
			componentClsName = packageName + "." + componentName;			
			serviceClass = Class.forName(componentClsName, false, WalletProxyIntentService.class.getClassLoader());
			if (serviceClass != null && PluginFakeIntentService.class.isAssignableFrom(serviceClass))
			{
				Object serviceInstance = serviceClass.newInstance();
				if (serviceInstance instanceof PluginFakeIntentService)
				{
					pluginService = (PluginFakeIntentService) serviceInstance;
				}					
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Does not clear pluginService first; the PluginManager result, which may be null, replaces
	 * it.
	 */
	private void fetchPluginService()
	{
		pluginService = (PluginFakeIntentService) PluginManager
				.getInstance(getApplicationContext())
				.getComponentWrapper(
						packageName,
						componentName);		
	}
}
