package com.baidu.wallet.core.plugins.pluginupgrade;

import com.baidu.wallet.core.NoProguard;

/**
 * One plugin's server-side config, mapped from JSON by field name, plus the id of its tracked
 * download.
 */
public class PluginData implements NoProguard {

    /** Display name. */
    public String name;

    /** The plugin (package) name; the key of the config map. */
    public String key;

    /** Compared as a string with the local file's versionName. */
    public String version = "0";

    /** Download URL of the plugin file. */
    public String url;

    /** Update notes; "&" separates lines. */
    public String info;

    /** "0" no update, "2" forced, any other value optional. */
    public String update;

    /** Size in megabytes. */
    public String size;

    /** The tracked download, -1 when none. */
    public long pluginDownloadId = -1;

    public String icon_url;

    public PluginData() {
    }
}
