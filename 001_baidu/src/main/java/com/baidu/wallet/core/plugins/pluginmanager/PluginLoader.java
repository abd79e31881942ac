/*
 * Keeps one process-wide PluginLoader that tracks two things for each plugin name: a PluginEntry
 * used for loading, and a PluginStateMachine that drives the init, download, copy and load upgrade
 * flow. loadPlugin reuses an existing entry or creates and registers one, then either calls
 * entry.load or reports success straight to the listener. initPlugin builds the name's state
 * machine on first use with createPluginFsm and fires EVENT_INIT into it; resetPlugin puts it back
 * to ORIGINAL so a later initPlugin starts over. deletePlugin removes the plugin's apk and
 * extracted files under the app files directory, then clears its installed flag in shared
 * preferences.
 */
package com.baidu.wallet.core.plugins.pluginmanager;

import android.content.Context;

import com.baidu.wallet.core.fsm.PluginStateMachine;
import com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers.PluginCopyHandler;
import com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers.PluginDownloadHandler2;
import com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers.EventEnum;
import com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers.PluginUpdateDialogHandler;
import com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers.PluginLoadHandler;
import com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers.PluginLoadHandler2;
import com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers.PluginStartHandler;
import com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers.PluginDownloadHandler;
import com.baidu.wallet.core.plugins.pluginupgrade.fsmhandlers.StatusEnum;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.SharedPreferencesUtils;

import java.io.File;
import java.util.HashMap;

/**
 * 专门用于插件加载和升级的类
 */
public final class PluginLoader {
	private static String logTag = PluginLoader.class.getSimpleName();

	public static PluginLoader instance;
	
	/**
	 * Maps plugin name to PluginEntry and is filled by createAndLoadPlugin; because the map is a
	 * raw type, every lookup casts its value to PluginEntry.
	 */
	private HashMap pluginEntries = null;
	/**
	 * Maps plugin name to its PluginStateMachine, created on the first initPlugin for that name
	 * and kept for as long as the loader lives.
	 */
	private HashMap pluginFsms;
	
	private PluginLoader()
	{
		pluginEntries = new HashMap();
		pluginFsms = new HashMap();
	}
	
	/**
	 * Synchronized so that two threads calling this for the first time cannot each build a loader,
	 * which would leave one of them holding maps the other never sees.
	 */
	public static synchronized PluginLoader getInstance()
	{
		if (instance == null)
		{
			instance = new PluginLoader();
		}
		return instance;
	}
	
	/**
	 * There are three outcomes. An unknown name goes to createAndLoadPlugin. A known entry whose
	 * plugin is not yet loaded, or any call without a listener, calls entry.load again. A known,
	 * loaded entry with a listener only receives onLoadSuccess, without reloading.
	 */
	public void loadPlugin(boolean oneOff, Context ctx, String pluginName, boolean bForceInstall, boolean isPreload, PluginLoadListener lis)
	{
		PluginEntry entry = (PluginEntry) getInstance().getPluginEntries().get(pluginName);
		if (entry == null)
		{
			createAndLoadPlugin(oneOff, ctx, pluginName, bForceInstall, isPreload, lis);				
		}
		else
		{
			if (entry.getPlugin() == null || lis == null)
			{
				entry.load(oneOff, lis, bForceInstall, isPreload);
			}
			else
			{
				lis.onLoadSuccess(pluginName, bForceInstall, isPreload);
			}
		}		
	}	
	
	/**
	 * The entry is put in the map before load starts, so a repeated loadPlugin for the same name
	 * finds it instead of creating a second one; the listener hears onLoadOngoing before anything
	 * else.
	 */
	public void createAndLoadPlugin(boolean oneOff, Context ctx, String pluginName, boolean bForceInstall, boolean isPreload, PluginLoadListener lis)
	{
		if (lis != null)
		{
			lis.onLoadOngoing(pluginName, bForceInstall);
		}
		PluginEntry entry = new PluginEntry(ctx, pluginName);
		getInstance().getPluginEntries().put(pluginName, entry);
		entry.load(oneOff, lis, bForceInstall, isPreload);
	}
	
	public void initPlugin(Context ctx, String pluginName)
	{
		PluginStateMachine pfsm = (PluginStateMachine) pluginFsms.get(pluginName);
		
		if (pfsm == null)
		{
			pfsm = createPluginFsm(ctx, pluginName);
			pluginFsms.put(pluginName, pfsm);
		}
		// Every call fires EVENT_INIT, and its effect depends on the current state under the table
		// in createPluginFsm: from ORIGINAL it runs PluginLoadHandler and moves to INIT, while
		// from DOWNLOADING it runs PluginDownloadHandler2 and stays in DOWNLOADING.
		pfsm.handleEvent(EventEnum.EVENT_INIT.getValue());
	}
	
	/**
	 * Returns the machine to ORIGINAL so the next initPlugin runs PluginLoadHandler again. Unknown
	 * names are ignored.
	 */
	public void resetPlugin(String pluginName)
	{
		PluginStateMachine pfsm = (PluginStateMachine) pluginFsms.get(pluginName);
		if (pfsm != null)	
		{
			pfsm.setState(StatusEnum.ORIGINAL.getValue());
		}
	}
	
	/**
	 * Transitions, written as from state on event to state: ORIGINAL on INIT to INIT; INIT on
	 * SLIENTDOWNLOAD to DOWNLOADING; INIT on LOAD to LOAD; INIT on FORCEDOWNLOAD to DOWNLOADING
	 * through the update dialog handler; DOWNLOADING on INIT back to itself; DOWNLOADING on
	 * DOWNLOADCOMPLETE to DOWNLOADCOMPLETE through the copy handler; DOWNLOADCOMPLETE on LOAD to
	 * LOAD. No transition leaves LOAD, so only resetPlugin moves a machine out of it.
	 */
	private PluginStateMachine createPluginFsm(Context ctx, String pluginName)
	{
		PluginStateMachine fsm = new PluginStateMachine(StatusEnum.ORIGINAL.getValue());
		
		fsm.addTransition(fsm.new Transition(StatusEnum.ORIGINAL.getValue(), StatusEnum.INIT.getValue(), EventEnum.EVENT_INIT.getValue(), 
    				new PluginLoadHandler(ctx, pluginName, fsm)));
    		fsm.addTransition(fsm.new Transition(StatusEnum.INIT.getValue(), StatusEnum.DOWNLOADING.getValue(), EventEnum.EVENT_SLIENTDOWNLOAD.getValue(), 
    				new PluginDownloadHandler(ctx, pluginName, fsm)));
    		fsm.addTransition(fsm.new Transition(StatusEnum.INIT.getValue(), StatusEnum.LOAD.getValue(), EventEnum.EVENT_LOAD.getValue(), 
    				new PluginStartHandler(ctx, pluginName, fsm)));
    		fsm.addTransition(fsm.new Transition(StatusEnum.INIT.getValue(), StatusEnum.DOWNLOADING.getValue(), EventEnum.EVENT_FORCEDOWNLOAD.getValue(), 
    				new PluginUpdateDialogHandler(ctx, pluginName, fsm)));
    		fsm.addTransition(fsm.new Transition(StatusEnum.DOWNLOADING.getValue(), StatusEnum.DOWNLOADING.getValue(), EventEnum.EVENT_INIT.getValue(), 
    				new PluginDownloadHandler2(ctx, pluginName, fsm)));
    		fsm.addTransition(fsm.new Transition(StatusEnum.DOWNLOADING.getValue(), StatusEnum.DOWNLOADCOMPLETE.getValue(), EventEnum.EVENT_DOWNLOADCOMPLETE.getValue(), 
    				new PluginCopyHandler(ctx, pluginName, fsm)));
    		fsm.addTransition(fsm.new Transition(StatusEnum.DOWNLOADCOMPLETE.getValue(), StatusEnum.LOAD.getValue(), EventEnum.EVENT_LOAD.getValue(), 
    				new PluginLoadHandler2(ctx, pluginName)));
    		
		
		return fsm;
	}
	
	public HashMap getPluginEntries()
	{
		if (pluginEntries == null)
		{
			pluginEntries = new HashMap();
		}
		return pluginEntries;
	}	
	
	/**
	 * Works on two paths: the file <filesDir>/plugins/<name>.apk and the directory
	 * <filesDir>/plugins/<name>, whose direct children are deleted before the directory itself.
	 */
	public static void deletePlugin(Context context, String pluginName)
	{
		String pluginsDir = context.getFilesDir() + "/" + "plugins" + "/";
    	File pluginFile = new File(pluginsDir + pluginName + ".apk");
    	if (pluginFile.exists())
    	{
    		pluginFile.delete();
    	}
    	File extractedFile = new File(pluginsDir + pluginName);
    	if (extractedFile.isDirectory() && extractedFile.exists())
    	{
    		for (File f : extractedFile.listFiles())
    		{
    			f.delete();
    		}
    	}
    	LogUtil.d(logTag, "+++ now delete " + pluginsDir + pluginName);
    	extractedFile.delete();

		// Runs even when no files were found, so the installed flag is cleared in every case.
		markPluginUninstalled(context, pluginName);
	}
	
	public static void markPluginUninstalled(Context context, String pluginName)
	{
		// Stores false under the plugin's name in the wallet preferences file.
		SharedPreferencesUtils.setParam(context, "com.baidu.wallet.preferences_name", pluginName, false);
	}	
}
