/*
 * Host activity that stands in for a plugin's PluginFakeActivity: it reads the target package and
 * component names from intent extras, obtains the plugin object, and forwards lifecycle, key,
 * touch, dialog and result callbacks to it. With load flag 2 the class is found by name through
 * this class's own class loader and created directly in onCreate. With any other flag it is
 * fetched from PluginManager, either in onCreate for restored state or in onAttachedToWindow;
 * after that, getResources, getTheme, getClassLoader and getAssets answer from the PluginEntry.
 * startActivity and the startActivityForResult variants catch ActivityNotFoundException and retry
 * with the component name split into extras.
 */
package com.baidu.wallet.core.plugins.pluginproxy;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.plugins.pluginfake.Plugin;
import com.baidu.wallet.core.plugins.pluginfake.PluginFakeActivity;
import com.baidu.wallet.core.plugins.pluginmanager.PluginEntry;
import com.baidu.wallet.core.plugins.pluginmanager.PluginManager;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginActivity;
import com.baidu.wallet.core.utils.LogUtil;

import java.lang.reflect.Field;
import java.util.List;

public abstract class BaseWalletProxyActivity extends BaseActivity {
	private static final String logTag = BaseWalletProxyActivity.class.getSimpleName();

	/**
	 * Simple class name of the plugin component; launchPluginActivity joins it with packageName to
	 * form the full class name.
	 */
	private String componentName;
	/**
	 * Plugin package name, which is also the key passed to PluginManager and the value
	 * getPluginName returns.
	 */
	private String packageName;
	
	private PluginFakeActivity pluginActivity;
	
	private PluginEntry pluginEntry = null;
	
	private Bundle savedState = null;
	/**
	 * Copied from the PLUGIN_LOAD_FLAG extra; the value 2 selects direct instantiation, and any
	 * other value selects the PluginManager path.
	 */
	private int loadFlag = 0;
	
	public String getPluginName() {
		return packageName;
	}
	
	/**
	 * True when the manufacturer string matches exactly and the model starts with one of three
	 * prefixes; onCreate and onAttachedToWindow use it to change how the saved bundle is handled.
	 */
	private boolean isSamsungDevice()
	{
		if ((Build.MODEL.startsWith("SM-N") || Build.MODEL.startsWith("GT-I9") || Build.MODEL.startsWith("SM-G"))
				&& Build.MANUFACTURER.equals("samsung"))
		{
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		componentName = getIntent().getStringExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME");
		packageName = getIntent().getStringExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME");
		loadFlag = getIntent().getIntExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 0);
		
		// Kept so that the plugin's onCreate, which may run later from loadPluginActivity,
		// receives the same bundle.
		savedState = savedInstanceState;
		
		// Called before the base onCreate because window features must be requested before any
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Without a component name there is nothing to proxy, so the base onCreate still runs, as
		// Android requires, and the activity then closes.
		if (TextUtils.isEmpty(componentName))
		{
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		
		// On matched devices the base class gets null and restores nothing; savedState still holds
		// the bundle for the plugin.
		if (isSamsungDevice())
		{
			super.onCreate(null);
		}
		else
		{
			super.onCreate(savedInstanceState);
		}
		
		// Flag 2 creates the plugin synchronously through this class's own class loader, so
		// pluginEntry stays null and the host's resources remain in use.
		if (loadFlag == 0x2)
		{			
			launchPluginActivity();
		}
		else
		{
			// For a restored activity, this starts an async load with PluginManager and, except on
			// matched devices, wraps the component now without replaying start and resume. Fresh
			// launches and matched devices are handled in onAttachedToWindow instead.
			if (savedState != null)
			{
				PluginManager.getInstance(getApplicationContext()).loadPluginAsync(true, getApplicationContext(), packageName);
				if (!isSamsungDevice())
				{
					loadPluginActivity(true, false);
				}
			}
		}
	}
	
	/**
	 * Builds package.component, loads the class without initializing it, and accepts it only if it
	 * is a PluginFakeActivity subclass; the proxy is attached before the plugin's onCreate. A
	 * failed lookup or construction finishes this activity, while a class of the wrong type just
	 * leaves pluginActivity null.
	 */
	private void launchPluginActivity()
	{
		String componentClsName = "";
		Class activityClass = null;
		try {
			componentClsName = packageName + "." + componentName;			
			activityClass = Class.forName(componentClsName, false, BaseWalletProxyActivity.class.getClassLoader());
			if (activityClass != null && PluginFakeActivity.class.isAssignableFrom(activityClass))
			{
				Object activityInstance = activityClass.newInstance();
				if (activityInstance instanceof PluginFakeActivity)
				{
					pluginActivity = (PluginFakeActivity) activityInstance;
					
					if (pluginActivity instanceof Plugin)
					{
						((Plugin) pluginActivity).setActivity(BaseWalletProxyActivity.this);
					}
					pluginActivity.setActivityProxy(BaseWalletProxyActivity.this);
					pluginActivity.onCreate(savedState);
				}					
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			finish();
		} catch (InstantiationException e) {
			e.printStackTrace();
			finish();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			finish();
		}		
	}
	
	/**
	 * needFactory decides whether the plugin is started at all: with false the component is
	 * wrapped and pluginEntry is set, but onCreate never runs. needStart additionally replays
	 * onStart, onRestoreInstanceState and onResume for the case where the host has already passed
	 * those steps.
	 */
	private void loadPluginActivity(boolean needFactory, final boolean needStart)
	{
		pluginActivity = (PluginFakeActivity) PluginManager
				.getInstance(getApplicationContext())
				.getComponentWrapper(
						packageName,
						componentName);
		if (this != null)
		{
			if (null != pluginActivity)
			{
				if (pluginActivity instanceof Plugin)
				{
					((Plugin) pluginActivity).setActivity(BaseWalletProxyActivity.this);
				}				
				pluginActivity.setActivityProxy(BaseWalletProxyActivity.this);
				
				// Setting pluginEntry switches getResources, getTheme, getClassLoader and
				// getAssets over to the plugin from this point on.
				pluginEntry = PluginManager.getInstance(getApplicationContext()).getPluginEntry(packageName);				

				if (needFactory)
				{
		            try {
		                // LayoutInflater accepts setFactory only once per instance, so clearing
		                // its private mFactorySet flag lets this factory be installed even if one
		                // was already set. If the field cannot be reached, the plugin is dropped
		                // and never started.
		                Field mFactorySet = LayoutInflater.class.getDeclaredField("mFactorySet");
		                mFactorySet.setAccessible(true);
		                mFactorySet.setBoolean(getLayoutInflater(), false);
		            } 
		            catch(Exception e) {
		                pluginActivity = null;
		                return;
		            }
					
					// Views are created by full class name through getClassLoader, which now
					// returns the plugin's loader, using the (Context, AttributeSet) constructor;
					// any failure returns null, and the inflater then falls back to its own
					// creation, as it does for short names such as TextView.
					getLayoutInflater()
					.setFactory(new LayoutInflater.Factory() {
						public View onCreateView(String name, Context context, AttributeSet attributeSet) {
							try
							{
								return BaseWalletProxyActivity.this.getClassLoader().loadClass(name)
										.asSubclass(View.class)
										.getConstructor(pluginViewConstructorParams)
										.newInstance(context, attributeSet);
							}
							catch (ClassNotFoundException e)
							{
							}
							catch (NoSuchMethodException e)
							{
							}
							catch (Exception e)
							{
								
							}
							return null;
						}
					});					
					
					/* plugin onCreate runs after the factory is set */
					runOnUiThread(new Runnable()
					{

						@Override
						public void run() {							
							// Exceptions from the plugin's lifecycle calls are swallowed, so the
							// host stays open even if the plugin fails partway through.
							try
							{							
								pluginActivity.onCreate(savedState);
								
								// The replay follows the platform's own order: start, then restore
								// state, then resume.
								if (needStart)
								{
									pluginActivity.onStart();
									pluginActivity.onRestoreInstanceState(savedState);
									pluginActivity.onResume();
								}
							}
							catch (Exception e)
							{
							}							
						}
						
					});
				}	
			}
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Fresh launches, and matched devices in every case, load the plugin here with a full
		// start replay, because by the time the window is attached the host's onStart and onResume
		// have already run.
		if (loadFlag != 0x2 && (savedState == null || isSamsungDevice()))
		{
			loadPluginActivity(true, true);
		}
	}
	
	/**
	 * Argument types of the two-argument View constructor that inflation calls.
	 */
	private static final Class[] pluginViewConstructorParams =
		    new Class[] { Context.class, AttributeSet.class };
	
	/* use plugin Resources */
	@Override
	public Resources getResources() {
		// Stays null until loadPluginActivity resolves an entry, and never becomes non-null for
		// flag 2, so until then the host's own resources are returned; the theme, class loader and
		// asset overrides below follow the same rule.
		if (pluginEntry != null)
		{
			return pluginEntry.getResources();
		}
		return super.getResources();
	}	
	
	/* use plugin Theme */
	@Override
	public Resources.Theme getTheme() {
		if (pluginEntry != null)
		{
			return pluginEntry.getTheme(super.getTheme());
		}
		return super.getTheme();
	}		
	
	/* use plugin ClassLoader */
	@Override
	public ClassLoader getClassLoader() {
		if (pluginEntry != null)
		{
			return pluginEntry.getClassLoader();
		}
		return super.getClassLoader();
	}			
	
	/* use plugin AssetManager */
	@Override
	public AssetManager getAssets() {
		if (pluginEntry != null)
		{
			return pluginEntry.getAssets();
		}
		return super.getAssets();
	}
	
	@Override
	protected void onStart() {
		try
		{
			super.onStart();
			if (pluginActivity != null)
			{
				pluginActivity.onStart();
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pluginActivity != null)
			pluginActivity.onResume();
	}


	@Override
	public void onPause() {
		super.onPause();
		if (pluginActivity != null)
			pluginActivity.onPause();
	}


	@Override
	public void onStop() {
		super.onStop();
		if (pluginActivity != null)
			pluginActivity.onStop();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (pluginActivity != null)
		{
			pluginActivity.onDestroy();
			PluginManager.getInstance(getApplicationContext())
			.removeComponent(packageName, componentName);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pluginActivity != null)
			pluginActivity.onSaveInstanceState(outState);
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (pluginActivity != null)
			pluginActivity.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touch and key events go to the host first; the plugin sees an event only when the host's
		// views did not consume it.
		if (super.dispatchTouchEvent(ev))
		{
			return true;
		}
		else
		{
			if (pluginActivity != null)
			{
				if (pluginActivity.dispatchTouchEvent(ev))
				{
					return true;
				}
			}
			return false;
		} 
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		if (super.dispatchKeyEvent(ev))
		{
			return true;
		}
		else
		{
			if (pluginActivity != null)
			{
				if (pluginActivity.dispatchKeyEvent(ev))
				{
					return true;
				}
			}
			
			return false;
		} 		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key up, key down and back work the other way round: the plugin may consume them before
		// the host does.
		if (pluginActivity != null)
		{
			if (pluginActivity.onKeyUp(keyCode, event))
			{
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (pluginActivity != null)
		{
			if (pluginActivity.onKeyDown(keyCode, event))
			{
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);		
	}
	
	@Override
	public void onBackPressed() {
		if (pluginActivity != null)
		{
			if (pluginActivity.onBackPressed())
			{
				return;
			}
		}
		super.onBackPressed();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When a plugin exists, results go only to it and never to the base class.
		if (pluginActivity != null)
		{
			pluginActivity.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		LogUtil.d(logTag, "onCreateDalog. id = " + id + ", component = " + pluginActivity);
		if (pluginActivity != null)
		{
			return pluginActivity.onCreateDialog(id);
		}
		return super.onCreateDialog(id);
	}

	public FragmentManager getPluginSupportFragmentManager() {
		FragmentActivity hostActivity = (FragmentActivity) getActivity();
		return hostActivity.getSupportFragmentManager();
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		LogUtil.d(logTag, "onPrepareDialog. id = " + id + ", component = " + pluginActivity);

		if (pluginActivity != null)
		{
			pluginActivity.onPrepareDialog(id, dialog);
		}
		else
		{
			super.onPrepareDialog(id, dialog);			
		}
	}	
	
	@Override
	public void startActivity(Intent intent) {
		try	{
			super.startActivity(intent);
		} 
		catch (ActivityNotFoundException e)
		{
			/* 容错 */
			String clsName = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			// For example, a.b.C splits at the last dot into component C and package a.b, the same
			// two extras that onCreate reads.
			if (!TextUtils.isEmpty(clsName))
			{
				int p = clsName.lastIndexOf(".");
				String cName = clsName.substring(p+1, clsName.length());
				String pName = clsName.substring(0, p);
				
				intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", cName);
				intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", pName);	
				
				final Class<?> proxyClass = getProxyActivityClass(intent.getIntExtra("key_activity_theme", 0));
				intent.setClass(getActivity(), proxyClass);
				startPluginActivity(intent, -1);
			}
		}		
	}
	
	/**
	 * Retargets the intent to WalletPluginActivity and records whether a result is expected:
	 * requestCode -1 means a plain start, and any other code means a for-result start.
	 */
	private void startPluginActivity(Intent intent, int requestCode)
	{
		intent.setClass(this, WalletPluginActivity.class);
		
		if (requestCode == -1)
		{
			intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_IS_FOR_RESULT", false);
		}
		else
		{
			intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_IS_FOR_RESULT", true);
		}
		
		// Calls the base method directly so that this class's own ActivityNotFoundException
		// fallback is not entered again.
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Starts the service normally, then checks up to 30 running services by class name; if the
	 * target is not among them, the name is split into extras and the intent goes to
	 * startPluginActivity. Returns null in every case.
	 */
	@Override
	public ComponentName startService(Intent service) {
		ComponentName result = null;
		super.startService(service);
		
		String clsName = service.getComponent().getClassName();
		if (!TextUtils.isEmpty(clsName))
		{
			
			boolean isServiceRunning = false;
			ActivityManager manager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> runningServiceInfoList = manager.getRunningServices(30);
			if (runningServiceInfoList.size() > 0)
			{
				for (int i = 0; i < runningServiceInfoList.size(); i++)
				{
					if (runningServiceInfoList.get(i).service.getClassName().equals(clsName))
					{
						isServiceRunning = true;
						break;
					}
				}
			}
			
			if (!isServiceRunning)
			{
				int p = clsName.lastIndexOf(".");
				String cName = clsName.substring(p+1, clsName.length());
				String pName = clsName.substring(0, p);			
				
				service.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", cName);
				service.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", pName);
				
				startPluginActivity(service, -1);
			}			
		}
		return result;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			String clsName = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			if (!TextUtils.isEmpty(clsName)) {
				int p = clsName.lastIndexOf(".");
				String cName = clsName.substring(p + 1, clsName.length());
				String pName = clsName.substring(0, p);
				intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", cName);
				intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", pName);
				// The request code is also stored under the extra key "start activity request id
				// ", including its trailing space.
				intent.putExtra("start activity request id ", requestCode);
				startPluginActivity(intent, requestCode);
			}
		}
	}
	
	@Override
	public void startActivityForResultWithoutAnim(Intent intent, int requestCode) {
		try {
			super.startActivityForResultWithoutAnim(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			String clsName = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			if (!TextUtils.isEmpty(clsName)) {
				
				// A load flag already on the intent wins; otherwise this activity's own flag is
				// passed on, or -1 if this activity had none.
				if (!intent.hasExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG")) {
					intent.putExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", getIntent().getIntExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", -1));
				}

				int p = clsName.lastIndexOf(".");
				String cName = clsName.substring(p + 1, clsName.length());
				String pName = clsName.substring(0, p);
				intent.putExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME", cName);
				intent.putExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME", pName);
				
				final Class<?> proxyClass = getProxyActivityClass(intent.getIntExtra("key_activity_theme", 0));				
				intent.setClass(getActivity(), proxyClass);
				// Unlike startActivityForResult, this retry sends the intent to the chosen proxy
				// class through the base method rather than to WalletPluginActivity.
				super.startActivityForResultWithoutAnim(intent, requestCode);
			}
		}
	}
	
	/**
	 * True for every flag except 2, that is, whenever the plugin was obtained through
	 * PluginManager.
	 */
	public boolean isLoadAsPlugin() {
		return loadFlag != 0x2;
	}
	
	/**
	 * Theme flag 1 selects WalletProxyActivity2; an absent flag, 0 or any other value selects
	 * WalletProxyActivity.
	 */
	private Class<?> getProxyActivityClass(int flag) {
		if (flag == 1) {
			return WalletProxyActivity2.class;
		} else {
			return WalletProxyActivity.class;
		}
	}
}
