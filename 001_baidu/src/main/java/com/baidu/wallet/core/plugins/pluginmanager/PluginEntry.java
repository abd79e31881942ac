/*
 * Represents one plugin APK stored at plugins/<name>.apk under the app's files directory, holding
 * the class loader, Resources, AssetManager and theme built from it and a cache of instantiated
 * components. The constructor checks the name, calls PluginLoader.markPluginUninstalled and builds
 * the resources at once. Classes load later: directly when load is called with reload, or after
 * the plugin service answers with result code 0. Loading creates a DexClassLoader and instantiates
 * <name>.WalletPlugin, and getComponent then creates <name>.<component> through that loader on
 * first use. A shared-preference flag keyed by the plugin name records a successful load through
 * the service, so later load calls skip the service.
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
import com.baidu.wallet.core.plugins.pluginfake.PluginBase;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.SharedPreferencesUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class PluginEntry implements NoProguard {
    private static final String LOG_TAG = PluginEntry.class.getSimpleName();

    /**
     * Plugin name, used three ways: as the Java package prefix for WalletPlugin and component
     * classes, as the APK and directory name, and as the preference key.
     */
    private String packageName = "";

    private String apkPath = "";

    private Context context = null;

    /**
     * Set by loadPluginClass before WalletPlugin is instantiated; loadComponent dereferences it,
     * so getComponent must come after a class load.
     */
    private ClassLoader classLoader;

    private Resources resources;

    private AssetManager assetManager;

    /**
     * Created together with resources in createResources and filled from the host theme on the
     * first getTheme call.
     */
    private Resources.Theme theme;

    /**
     * Only stored and returned here; PluginManager.getPlugin reports no plugin while it is true.
     */
    private boolean needUpdate;

    /**
     * Stays null until WalletPlugin has been instantiated; load uses null to choose between
     * reporting success at once and asking the service.
     */
    private Plugin plugin = null;

    /**
     * Last non-null listener given to load; it is read when the service result arrives, not when
     * the request is sent.
     */
    private PluginLoadListener listener = null;

    /**
     * Maps component name to its PluginBase instance; filled only by loadComponent.
     */
    private final HashMap components = new HashMap();

    /**
     * Makes getTheme copy the host theme only once.
     */
    private boolean themeApplied = false;

    public PluginEntry(Context context, String pluginName) {

        this.needUpdate = false;

        this.context = context;

        this.packageName = pluginName;

        // For a plugin named "pay" this gives <filesDir>/plugins/pay.apk.
        this.apkPath = this.context.getFilesDir() + "/" + "plugins" + "/"
                + this.packageName + ".apk";

        File pluginsDir = new File(this.context.getFilesDir(), "plugins");
        // Both the APK path and the per-plugin directory must resolve inside plugins/ after
        // canonicalisation. "../x" resolves to files/x.apk and is rejected; an empty name is
        // rejected too, because its directory resolves to plugins itself, which lacks the trailing
        // separator.
        if (!isInsideDirectory(pluginsDir, new File(this.apkPath))
                || !isInsideDirectory(pluginsDir, new File(pluginsDir, this.packageName))) {
            throw new IllegalArgumentException("invalid plugin name: " + pluginName);
        }

        PluginLoader.markPluginUninstalled(this.context, this.packageName);

        // An IOException here is only printed, so resources and theme stay null and getTheme would
        // then dereference a null theme.
        try {
            resources = createResources(apkPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Appending the separator before startsWith means the directory itself and siblings sharing
     * its prefix, such as plugins2, don't count as inside; any resolution error counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * With useAbsolutePath, libName "foo" loads <filesDir>/plugins/<pluginName>/libfoo.so by
     * absolute path; otherwise System.loadLibrary searches the standard library path for "foo".
     */
    public static void loadLibrary(boolean useAbsolutePath, Context context, String pluginName, String libName) {
        String slash = "/";
        String pluginRootEntry = context.getFilesDir() + slash + "plugins" + slash + pluginName;
        String fullLibName = "lib" + libName + ".so";
        if (useAbsolutePath) {
            System.load(new File(pluginRootEntry, fullLibName).getAbsolutePath());
        } else {
            System.loadLibrary(libName);
        }
    }

    /**
     * reload rebuilds the class loader and WalletPlugin first. A null listener returns right after
     * that step, so nothing is reported or requested. If the plugin exists, the listener gets
     * onLoadSuccess at once. If it doesn't, the service is asked only when the preference flag is
     * unset, so a set flag with no plugin leads to no callback at all.
     */
    protected void load(boolean reload, PluginLoadListener listener, boolean showDialog, boolean fromUpdate) {

        if (reload) {
            loadPluginClass();
        }

        if (null != listener) {
            this.listener = listener;
        } else {
            return;
        }

        if (plugin != null) {
            // notify plugin has been loaded
            if (this.listener != null) {
                this.listener.onLoadSuccess(this.packageName, showDialog, fromUpdate);
            }
        } else {
            if (!isPluginPreferenceSet()) {
                // plug-in not marked as loaded yet; ask the plugin service to load it
                if (this.listener != null) {
                    this.listener.onLoadOngoing(this.packageName, showDialog);
                }
                requestPluginLoad(showDialog, fromUpdate);
            }
        }

    }

    /**
     * check whether this plug-in preference is set in default shared
     * preference file
     */
    private boolean isPluginPreferenceSet() {
        // Reads the plugin's key from the shared preference file with a default of false, then
        // unboxes the result.
        return (Boolean) SharedPreferencesUtils.getParam(this.context, "com.baidu.wallet.preferences_name",
                this.packageName, false);
    }

    /**
     * request plug-in loading from WalletPluginService
     */
    private void requestPluginLoad(final boolean showDialog, final boolean fromUpdate) {
        // With a null Handler the result arrives on an arbitrary thread. The listener field is
        // read when the result arrives, so clearListener() before then suppresses the callback.
        // Code 0 loads the classes and, once they load, sets the flag that makes later load()
        // calls skip the service.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The short-circuit means the classes load only on code 0, and the flag is written
                // only if that load also succeeds; any other code or a failed load reports
                // failure.
                if (resultCode == 0 && loadPluginClass()) {
                    SharedPreferencesUtils.setParam(context, "com.baidu.wallet.preferences_name", packageName, true);
                    LogUtil.d(LOG_TAG, "+++ preference is set to true");
                    if (null != listener) {
                        listener.onLoadSuccess(packageName, showDialog, fromUpdate);
                    }
                } else {
                    if (null != listener) {
                        listener.onLoadFailure(packageName, showDialog, fromUpdate);
                    }
                }
            }
        };

        // The receiver travels inside the intent, so the service's reply comes back through
        // onReceiveResult above.
        Intent intent = new Intent(context, WalletPluginService.class);
        intent.putExtra("com.baidu.paysdk.core.plugins.service.METHOD_EXTRA", "LOAG PLUGIN");
        intent.putExtra("com.baidu.paysdk.core.plugins.service.SERVICE_CALLBACK", receiver);
        intent.putExtra("com.baidu.paysdk.core.plugins.service.PACKAGE_NAME",
                this.packageName);
        context.startService(intent);
    }

    /**
     * load a plugin component according to the given class name
     */
    private PluginBase loadComponent(String componentName) {
        PluginBase wrapper = null;

        try {
            // The class name is <packageName>.<componentName>; for plugin "a.b" and component
            // "Pay" the loader looks for a.b.Pay.
            Class<?> componentClass = classLoader.loadClass(this.packageName + "." + componentName);
            // A class that isn't a PluginBase yields null and is not cached.
            if (!PluginBase.class.isAssignableFrom(componentClass)) {
                return null;
            }
            wrapper = (PluginBase) componentClass.newInstance();
            // Only successful instances are cached; on an exception the null result isn't stored,
            // so the next getComponent tries again.
            components.put(componentName, wrapper);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return wrapper;
    }

    /**
     * Each call builds a fresh class loader and replaces any earlier plugin instance. It returns
     * true only when WalletPlugin was found and instantiated; each handled exception is printed
     * and yields false.
     */
    private boolean loadPluginClass() {
        boolean success = false;
        try {
            classLoader = initClassLoader(this.apkPath);
            LogUtil.d(LOG_TAG, "+++ load plugin " + this.packageName + "." + "WalletPlugin");

            plugin =
                    (Plugin) classLoader.loadClass(this.packageName + "." + "WalletPlugin").newInstance();
            success = true;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * The first call copies superTheme into the plugin theme. Later calls return the same object
     * and ignore their argument, so later changes to the host theme are not applied again.
     */
    public Resources.Theme getTheme(Resources.Theme superTheme) {
        if (!themeApplied) {
            themeApplied = true;
            theme.setTo(superTheme);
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
     * Dropping the cached instance makes the next getComponent create a new one.
     */
    public void removeComponent(String componentName) {
        if (components != null && components.size() > 0) {
            components.remove(componentName);
        }
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public AssetManager getAssets() {
        return assetManager;
    }

    /**
     * Returns the cached instance or creates one on a miss; a null result is never cached.
     */
    PluginBase getComponent(String componentName) {
        PluginBase comp = (PluginBase) components.get(componentName);
        if (comp == null) {
            comp = loadComponent(componentName);
        }

        return comp;
    }

    public ClassLoader initClassLoader(String pluginAPKPath) throws IOException {
        try {
            // Dex output goes to plugins/<packageName>, the directory the constructor checked;
            // mkdir's result is ignored, so an existing directory is fine.
            File optimizedDirFile = new File(this.context.getFilesDir(), "plugins/" + packageName);
            optimizedDirFile.mkdir();

            String optimizedDirectory = optimizedDirFile.getAbsolutePath();

            // The host's class loader is the parent, so plugin code can resolve host classes
            // through normal parent delegation.
            return new DexClassLoader(pluginAPKPath, optimizedDirectory, null,
                    this.context.getClassLoader());

        } catch (Exception e) {
            e.printStackTrace();
            // Every failure becomes an IOException carrying only the original message.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The AssetManager is built by reflection and pointed at the APK through addAssetPath. The new
     * Resources reuses the host's display metrics and configuration, so plugin resources resolve
     * for the same screen and locale. The theme is created from these resources.
     */
    private Resources createResources(String apkPath) throws IOException {
        try {
            AssetManager assetManager = AssetManager.class.newInstance();
            assetManager.getClass().getMethod("addAssetPath", String.class).invoke(assetManager, apkPath);
            this.assetManager = assetManager;
            Resources superRes = this.context.getResources();
            Resources resources = new Resources(assetManager, superRes.getDisplayMetrics(),
                    superRes.getConfiguration());
            theme = resources.newTheme();
            return resources;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

}
