/*
 * Loads one plugin APK kept in the app's files directory at plugins/<packageName>.apk. The
 * constructor builds a Resources object over the APK, and onLoad later creates a DexClassLoader
 * and instantiates the plugin's <packageName>.WalletPlugin class. If that class is not yet loaded
 * and the preference flag for the package was never set, loading is handed to WalletPluginService,
 * whose ResultReceiver retries the class load on result code 0 and records success in shared
 * preferences. Outcomes are reported as PluginUpgradeUtils success, ongoing and failure events.
 * Component instances come from the same class loader and are cached by name, so getComponent must
 * follow a successful class load.
 */
package com.baidu.wallet.core.plugins.pluginmanager;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.plugins.pluginfake.Plugin;
import com.baidu.wallet.core.plugins.pluginfake.PluginFakeComponent;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.SharedPreferencesUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

// 加载插件以及管理插件的数据结构
public class PluginEntry implements NoProguard {

    private String pluginName = "";
    private String apkPath = "";
    private Context context = null;

    private Resources resources;
    private AssetManager assets;
    private Resources.Theme theme;
    private ClassLoader classLoader;

    /**
     * Stays null until loadPluginClass succeeds; onLoad uses that null to decide whether to ask
     * the service to load the plugin.
     */
    private Plugin plugin = null;

    /**
     * Cache of component instances keyed by the name passed to getComponent, filled only by
     * successful createComponent calls.
     */
    private final HashMap components = new HashMap() ;

    /**
     * Only read and written through isNeedUpdate and setNeedUpdate.
     */
    private boolean needUpdate = false;

    // whether the host theme has already been applied
    private boolean themeApplied = false;

    private static final String TAG = PluginEntry.class.getSimpleName();

    /**
     * With loadFile true the library is loaded by absolute path from files/plugins/<packageName>/,
     * the same directory initClassLoader uses for dex output; for libraryName "pay" that is
     * libpay.so. Otherwise System.loadLibrary searches the app's own native library path.
     */
    public static void loadLibrary(boolean loadFile, Context context, String packageName, String libraryName) {
        String libPath = context.getFilesDir() + "/" + "plugins" + "/" + packageName;
        String libSOName = "lib" + libraryName + ".so";
        if (loadFile) {
            File libFile = new File(libPath, libSOName);
            String libSoAbsPath = libFile.getAbsolutePath();
            System.load(libSoAbsPath);
        } else {
            System.loadLibrary(libraryName);
        }
    }
    
    /**
     * preparePluginFile runs before createResources, which reads apkPath; if reflection fails the
     * IOException is only printed, leaving resources, assets and theme null.
     */
    public PluginEntry(Context ctx, String packageName) {
        this.context = ctx;
        this.pluginName = packageName;
        this.apkPath = context.getFilesDir() + "/" + "plugins" + "/" + pluginName + ".apk";
        PluginFileUtils.preparePluginFile(context, pluginName);
        try {
            resources = createResources(apkPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * needRemote true forces a fresh class load; after that, a null plugin triggers a service load
     * only for a package never marked as loaded, otherwise no event is posted.
     */
    protected void onLoad(boolean needRemote) {
        if(needRemote) {
            loadPluginClass();
        }
        if (plugin != null) {
            PluginUpgradeUtils.getInstance().postLoadSucessEvent(pluginName);
        } else {
            if(!isMarkedLoaded()) { // 若是从未加载过插件,则需要通过服务加载插件
                PluginUpgradeUtils.getInstance().postLoadGoingEvent(pluginName);
                requestPluginLoad();
            }
        }
    }

    /**
     * The flag is keyed by package name, defaults to false, and is set to true only after the
     * service path loads the class successfully.
     */
    private boolean isMarkedLoaded() {
        return (Boolean) SharedPreferencesUtils.getParam(context, "com.baidu.wallet.preferences_name", pluginName, false);
    }

    private void requestPluginLoad(){
        // The null Handler makes onReceiveResult run directly on the thread that sends the result,
        // not on the main thread.
        ResultReceiver receiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                // Code 0 means the service finished its work; the class load is then retried here,
                // and any other code is reported as a failure.
                case 0:
                    if (!loadPluginClass()) {
                        PluginUpgradeUtils.getInstance().postLoadFailEvent(pluginName, false);
                        break;
                    }
                    SharedPreferencesUtils.setParam(context, "com.baidu.wallet.preferences_name", pluginName, true);
                    PluginUpgradeUtils.getInstance().postLoadSucessEvent(pluginName);
                    break;
                default:
                    PluginUpgradeUtils.getInstance().postLoadFailEvent(pluginName, false);
                }
            }
        };
        // The service receives the method name, this receiver as the callback, and the package to
        // load.
        Intent i = new Intent(context, WalletPluginService.class);
        i.putExtra("com.baidu.paysdk.core.plugins.service.METHOD_EXTRA", "LOAG PLUGIN");
        i.putExtra("com.baidu.paysdk.core.plugins.service.SERVICE_CALLBACK", receiver);
        i.putExtra("com.baidu.paysdk.core.plugins.service.PACKAGE_NAME", pluginName);
        context.startService(i);
    }
    
    public void clearListener() {
    }
    
    /**
     * Only the first call copies the host theme into the plugin theme; later calls ignore the
     * argument and return the same Theme object.
     */
    public Resources.Theme getTheme(Resources.Theme arg0) {
        if (!themeApplied) {
            themeApplied = true;
            theme.setTo(arg0);
        }
        return theme;
    }
    
    public ClassLoader getClassLoader() {
        return classLoader;
    }
    
    public Resources getResources() {
        return resources;
    }

    /**
     * Dropping the cached instance makes the next getComponent with this name build a new one.
     */
    public void removeComponent(String canmonicalName){
        if (components != null) {
            if (components.size() > 0){
                components.remove(canmonicalName);
            }
        }
    }

    /**
     * A failed creation returns null and is not cached, so a later call with the same name tries
     * again.
     */
    PluginFakeComponent getComponent(String componentName) {
        PluginFakeComponent component = (PluginFakeComponent)components.get(componentName);
        if(component == null){
            component = createComponent(componentName);
        }
        return component;
    }
    
    public Plugin getPlugin() {
        return plugin;
    }
    
    public AssetManager getAssets() {
        return assets;
    }

    /**
     * The class name is the package name plus the given name, e.g. "com.pkg" and "ui.PayPage" give
     * "com.pkg.ui.PayPage", instantiated through its no-argument constructor.
     */
    private PluginFakeComponent createComponent(String canonicalName) {
        PluginFakeComponent component = null;
        try {
            component = (PluginFakeComponent) classLoader.loadClass(pluginName + "." + canonicalName).newInstance();
            components.put(canonicalName, component);
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        } catch (ClassNotFoundException e3) {
            e3.printStackTrace();
        }
        return component;
    }
    
    /**
     * Each call builds a new class loader that replaces the previous one, and returns true only
     * once WalletPlugin has been instantiated.
     */
    private boolean loadPluginClass() {
        try {
           classLoader = initClassLoader(apkPath);
           LogUtil.d(TAG, "+++ load plugin " + pluginName + "." + "WalletPlugin");
           plugin = (Plugin) classLoader.loadClass(pluginName + "." + "WalletPlugin")
              .newInstance();
            return true;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The host class loader is the parent, so shared types such as Plugin resolve to the host's
     * copies and the casts to them succeed. mkdir creates only the last path level, and any
     * failure is rethrown as an IOException carrying the original message.
     */
    public ClassLoader initClassLoader(String apkFilePath) throws IOException {
        try {
            File fileRelease = new File(context.getFilesDir(), "plugins" + "/" + pluginName);
            fileRelease.mkdir();
            return new DexClassLoader(apkFilePath, fileRelease.getAbsolutePath(), null, context.getClassLoader());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * AssetManager is built and given the APK path through reflection. The new Resources reuse the
     * host's display metrics and configuration so plugin resources resolve for the same screen and
     * locale. The theme created here stays empty until getTheme first copies the host theme into
     * it.
     */
    private Resources createResources(String apkFilePath) throws IOException {
        try {
            AssetManager asset = AssetManager.class.newInstance();
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(asset, apkFilePath);
            assets = asset;
            Resources superRes = context.getResources();
            final Resources resources = new Resources(assets, superRes.getDisplayMetrics(), superRes.getConfiguration());
            theme = resources.newTheme();
            return resources;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(ex.getMessage());
        }
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }
}
