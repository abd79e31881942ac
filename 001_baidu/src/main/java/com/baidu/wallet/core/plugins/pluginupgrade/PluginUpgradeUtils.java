/*
 * Process-wide singleton holding the plugin upgrade records, keyed by plugin name, which the
 * state-machine handlers share. A server query reports the local APK versions and merges the reply
 * into the map. The map is then saved as a JSON array in shared preferences, reloaded from there,
 * and the loaded plugin entries that need an update are marked. Download handlers record their
 * download ids through updateDownloadId. The per-version ignore flag and the current plugin
 * activity are also kept here. The map is filled only by these merges, reloads and download-id
 * updates, so it stays empty until one of them runs.
 */
package com.baidu.wallet.core.plugins.pluginupgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.plugins.pluginmanager.PluginEntry;
import com.baidu.wallet.core.plugins.pluginmanager.WalletPluginActivity;
import com.baidu.wallet.core.plugins.pluginmanager.PluginLoader;
import com.baidu.wallet.core.utils.JsonUtils;
import com.baidu.wallet.core.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for plugin upgrade.
 */
public final class PluginUpgradeUtils implements NoProguard {
    public static final String TAG = PluginUpgradeUtils.class.getSimpleName();
    /**
     * Created lazily by getInstance; every handler reaches the shared map and the current activity
     * through it.
     */
    public static PluginUpgradeUtils mInstance;

    public static final int DOWNLOAD_PLUGIN_DOWNLOAD_DONE = 0;

    public static final int DOWNLOAD_PLUGIN_DOWNLOAD_FAIL = 1;

    public static final int DOWNLOAD_PLUGIN_DOWNLOAD_START = 2;

    public static final String PLUGIN_DIR = "plugins";

    /**
     * Cached plugin directory path ending in a slash; getLocalPluginInfo also uses it to build
     * each APK path.
     */
    private String rootPluginPath = "";
    /**
     * Maps a plugin key to its PluginData record; callers cast the raw values themselves.
     */
    private HashMap pluginDatas = null;
     // hashmap(string, object)

    private boolean requestConfigInfo = false;

    /**
     * Activity of the plugin being loaded. Handlers call dialog, toast and load callbacks on it
     * without a null check, so it should be set before they run.
     */
    private WalletPluginActivity currentContext;

    private PluginUpgradeUtils() {
    	pluginDatas = new HashMap();
        requestConfigInfo = false;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PluginUpgradeUtils getInstance() {
        if (null == mInstance) {
            mInstance = new PluginUpgradeUtils();
        }
        return mInstance;
    }

    /**
     * True only when a record exists and its update flag is "2"; a missing record or any other
     * flag gives false.
     */
    public boolean isConfigInfoForceUpdate(String key) {
        // check this plugin is force update.
        PluginData vData = (PluginData) getmUpdatePluginDatas().get(key);

        if (null == vData) {
            return false;
        }

        if ("2".equalsIgnoreCase(vData.update)) {
            return true;
        }

        return false;
    }

    /**
     * Get apk's version name.
     *
     * @param pContext : Context
     * @param path     : String
     * @return String
     */
    public static String getVersionName(Context pContext, String path) {
        // Reads the version name from the APK file without installing it. A missing or unreadable
        // file gives "0", which the version checks then compare like any other version string.
        PackageInfo pi = pContext.getPackageManager().getPackageArchiveInfo(path,
                PackageManager.GET_ACTIVITIES);
        if (pi != null) {
            return pi.versionName;
        }
        return "0";
    }

    /**
     * Null-tolerant wrapper: a null first argument counts as unequal, even when the second is also
     * null.
     */
    public boolean equalsIgnoreCase(String p1, String p2) {
        if (p1 == null) {
            return false;
        }
        return p1.equalsIgnoreCase(p2);
    }

    /**
     * Compares as text, not as numbers: "1.2" against "1.10" is positive because '2' sorts after
     * '1'. A null on either side yields -1, so a null never counts as newer.
     */
    public int compareToIgnoreCase(String p1, String p2) {
        if (p1 == null || p2 == null) {
            return -1;
        }
        return p1.compareToIgnoreCase(p2);
    }

    /**
     * Rebuilds map entries from the stored JSON array. Each stored record replaces the in-memory
     * object with the same key, and keys absent from storage stay in the map.
     */
    private void loadPluginConfig(Context pContext) {
        String vPluginJson = (String) SharedPreferencesUtils.getParam(pContext,
                "com.baidu.wallet.preferences_name", "plugin_config", "");
        if (!TextUtils.isEmpty(vPluginJson)) {
            // analysis jsonobject
            try {
                PluginData[] vPDatas = JsonUtils.fromJson(vPluginJson, PluginData[].class);

                if (null != vPDatas) {
                    int vCount = vPDatas.length;
                    if (vCount > 0) {
                        for (int i = 0; i < vCount; i++) {
                            PluginData vData = vPDatas[i];
                            pluginDatas.put(vData.key, vData);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the live field itself, so handlers read and cast its values directly.
     */
    public HashMap getmUpdatePluginDatas() {
        return pluginDatas;
    }

    /**
     * Records a download id for a plugin and saves the whole map; an unknown plugin gets a
     * placeholder record with version "0". An empty or null update flag is stored as "0", so the
     * download handlers' null calls also clear any pending update flag. The handlers pass -1 to
     * mark that no download is active.
     */
    public void updateDownloadId(String pKey, long pDownloadID, Context pContext, String pUpdate) {
        PluginData vData = (PluginData) pluginDatas.get(pKey);
        if (vData == null) {
            vData = new PluginData();
            vData.key = pKey;
            vData.version = "0";
            vData.pluginDownloadId = pDownloadID;
            vData.update = TextUtils.isEmpty(pUpdate) ? "0" : pUpdate;
            pluginDatas.put(pKey, vData);
        }
        else {
            vData.key = pKey;
            vData.pluginDownloadId = pDownloadID;
            vData.update = TextUtils.isEmpty(pUpdate) ? "0" : pUpdate;
        }
        savePluginConfig(pContext);
    }

    /**
     * Save plugin config.
     *
     * @param pContext
     *            : Context
     */
    private void savePluginConfig(Context pContext) {
        // Nothing is written when the map is empty, so the previously stored config stays in
        // place.
        if (null != pluginDatas && pluginDatas.size() > 0) {
            JSONArray vPluginJson = new JSONArray();
            Set vSet = pluginDatas.keySet();
            Iterator it = vSet.iterator();
            String vKey = "";
            try {
                while (it.hasNext()) {
                    vKey = (String) it.next();
                    PluginData vData = (PluginData) pluginDatas.get(vKey);
                    JSONObject item = new JSONObject();
                    item.put("name", vData.name);
                    // The map key is written as the record key so that loadPluginConfig restores
                    // entries under the same keys.
                    item.put("key", vKey);
                    item.put("version", vData.version);
                    item.put("url", vData.url);
                    item.put("info", vData.info);
                    item.put("update", vData.update);
                    item.put("size", vData.size);
                    item.put("pluginDownloadId", vData.pluginDownloadId);
                    item.put("icon_url", vData.icon_url);
                    vPluginJson.put(item);
                }
                // The whole array replaces the stored value; a JSON failure on any entry skips the
                // write entirely.
                SharedPreferencesUtils.setParam(pContext,
                        "com.baidu.wallet.preferences_name", "plugin_config", vPluginJson
                                .toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the server's update decision on to the plugin's loader entry. If the loader has no
     * entry for that key, nothing is set.
     */
    private void setPluginNeedUpdate(String pKey, boolean pUpdate) {
        PluginEntry vEntry = (PluginEntry) PluginLoader.getInstance().getPluginEntries().get(
                pKey);
        if (vEntry != null) {
            vEntry.setNeedUpdate(pUpdate);
        }
    }

    /**
     * Lists the .apk files in the plugin directory as a JSON array of file name and version, such
     * as [{"name":"x.apk","version":"1.0"}]. It returns an empty string when the directory is
     * missing or holds no APKs.
     */
    private String getLocalPluginInfo(Context pContext) {
        String dirPath = getRootPluginDirectory(pContext);
        File dirFile = new File(dirPath);
        if (dirFile.isDirectory() && dirFile.exists()) {
            File[] files = dirFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.endsWith(".apk")) {
                        return true;
                    }
                    return false;
                }
            });
            try {
                if (files.length > 0) {
                    JSONArray vPluginJson = new JSONArray();
                    for (File file : files) {
                        JSONObject item = new JSONObject();
                        // rootPluginPath was filled by the getRootPluginDirectory call above, so
                        // this path points inside the plugin directory.
                        String versionName = getVersionName(pContext, rootPluginPath + file.getName());
                        item.put("name", file.getName());
                        item.put("version", versionName);
                        vPluginJson.put(item);
                    }
                    return vPluginJson.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Computes "<filesDir>/plugins/" once and caches it; later calls ignore their context.
     */
    public String getRootPluginDirectory(Context pContext) {
        if (TextUtils.isEmpty(rootPluginPath)) {
            rootPluginPath = pContext.getFilesDir() + "/" + PLUGIN_DIR + "/";
        }
        return rootPluginPath;
    }

    /**
     * Starts an asynchronous query carrying the current local plugin list. On a valid reply the
     * data is merged and saved, the fetched flag is set, and the map is reloaded before the
     * caller's callback runs. A reply of the wrong type, or one that fails the validity check, is
     * reported as failure code 0 with an empty message. The caller's callback may be null.
     */
    public void getPluginConfigFromServer(final Context pContext, final IBeanResponseCallback callback) {
        PluginQueryBean vPluginQueryBean = new PluginQueryBean(pContext);
        vPluginQueryBean.setLocalPluginInfo(getLocalPluginInfo(pContext));
        vPluginQueryBean.setResponseCallback(new IBeanResponseCallback() {

            @Override
            public void onBeanExecSuccess(int pBeanId, Object pResponse, String pErrorMsg) {
                if (!(pResponse instanceof PluginQueryResponse)) {
                    if (callback != null) {
                        callback.onBeanExecFailure(pBeanId, 0, "");
                    }
                    return;
                }

                PluginQueryResponse pluginQueryResponse = (PluginQueryResponse) pResponse;
                if (null != pluginQueryResponse && pluginQueryResponse.checkResponseValidity()) {
                    mergeQueryResponse(pluginQueryResponse, pContext);
                    // Set only after the merge, so a handler that sees it true finds the server
                    // data already in the map.
                    requestConfigInfo = true;
                    loadPluginConfig(pContext);
                    if (callback != null) {
                        callback.onBeanExecSuccess(pBeanId, pResponse, pErrorMsg);
                    }
                }
                else {
                    if (callback != null) {
                        callback.onBeanExecFailure(pBeanId, 0, "");
                    }
                }
            }

            @Override
            public void onBeanExecFailure(int pBeanId, int pErrCode, String pErrMsg) {
                if (callback != null) {
                    callback.onBeanExecFailure(pBeanId, pErrCode, pErrMsg);
                }
                // A request failure clears the fetched flag; an invalid reply leaves the flag as
                // it was.
                requestConfigInfo = false;
            }
        });
        vPluginQueryBean.execBean();
    }

    /**
     * A new key stores the server record as it is. A known key has only url, version and update
     * replaced, keeping the local download id and the other fields. Any flag other than "0" marks
     * the loader entry as needing an update: "1" or "2" set it, and "0" clears it.
     */
    private void mergeQueryResponse(PluginQueryResponse pResponse, Context pContext) {
        PluginData[] vPDatas = pResponse.plugin.data;
        if (null != vPDatas) {
            int vCount = vPDatas.length;
            if (vCount > 0) {
                for (int i = 0; i < vCount; i++) {
                    PluginData vData = vPDatas[i];
                    // 检查是否更新plugin
                    PluginData vPD = (PluginData) pluginDatas.get(vData.key);
                    if (null == vPD) {
                        pluginDatas.put(vData.key, vData);
                    }
                    else {
                        vPD.url = vData.url;
                        vPD.version = vData.version;
                        vPD.update = vData.update;
                    }
                    // 设置这个插件是否需要下载
                    setPluginNeedUpdate(vData.key, !"0".equalsIgnoreCase(vData.update));
                }
            }
        }
        // Runs even when the reply carries no data, which rewrites the stored config from the
        // current map if the map is not empty.
        savePluginConfig(pContext);
    }

    /**
     * The ignore flag is keyed by name plus current version, so "wallet" with version "1.3" gives
     * "wallet1.3". Ignoring one version therefore does not silence a later one. With no record,
     * the key is the bare name.
     */
    public boolean isIgnorePluginUpdate(Context pContext, String pPluginName) {
        return (Boolean) SharedPreferencesUtils.getParam(pContext,
                "Wallet_plugin_version_is_ignore", pPluginName
                        + (null == pluginDatas.get(pPluginName) ? "" : ((PluginData) pluginDatas
                                .get(pPluginName)).version), false);
    }

    public void setIgnorePluginUpdate(Context pContext, String pPluginName, boolean ignore) {
        SharedPreferencesUtils.setParam(pContext,
                "Wallet_plugin_version_is_ignore", pPluginName
                        + (null == pluginDatas.get(pPluginName) ? "" : ((PluginData) pluginDatas
                                .get(pPluginName)).version), ignore);
    }

    /**
     * True once a server query has succeeded and been merged in this process; false at start and
     * after a failed request.
     */
    public boolean ismIsRequestConfigInfo() {
        return requestConfigInfo;
    }

    public void setCurrentContext(WalletPluginActivity pContext) {
        currentContext = pContext;
    }

    public WalletPluginActivity getCurrentContext() {
        return currentContext;
    }

}
