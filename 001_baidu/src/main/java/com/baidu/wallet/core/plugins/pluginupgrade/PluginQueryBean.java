/*
 * Builds the plugin query request: it sends the device CPU path and the name and version of each
 * locally held plugin to the wallet plugin host. It then asks the base bean to parse the reply as
 * a PluginQueryResponse. The local plugin JSON must be set before execBean, or only the CPU field
 * is sent.
 */
package com.baidu.wallet.core.plugins.pluginupgrade;

import android.content.Context;

import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * plugin server data.
 */
public class PluginQueryBean extends BaseBean {

    private String localPluginInfo = "";

    public PluginQueryBean(Context pContext) {
        super(pContext);
    }

    public void setLocalPluginInfo(String localPluginInfo) {
        this.localPluginInfo = localPluginInfo;
    }

    @Override
    public int getBeanId() {
        return 0;
    }

    @Override
    public List generateRequestParam() {
        List paramList = new ArrayList();

        String cpuInfo = "";
        // When the CPU info is null, the cpuinfo parameter is still sent, with an empty value.
        if (null != PhoneUtils.getSystemCPUInfo()) {
            cpuInfo = PhoneUtils.getSystemCPUInfo().getCpuPath();
        }
        paramList.add(new BasicNameValuePair("cpuinfo", cpuInfo));

        // An empty or malformed string throws here and is swallowed, which leaves only the cpuinfo
        // pair. For example, [{"name":"a.apk","version":"1.2"}] adds plugin_info[a.apk]=1.2.
        try {
            JSONArray vPluginJson = new JSONArray(localPluginInfo);
            for (int i = 0; i < vPluginJson.length(); i++) {
                JSONObject item = vPluginJson.optJSONObject(i);
                paramList.add(new BasicNameValuePair("plugin_info[" + item.optString("name") + "]", item.optString("version")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paramList;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletPluginHost();
    }

    @Override
    public void execBean() {
        super.execBean(PluginQueryResponse.class);
    }

    @Override
    public int getHttpMethod() {
        return 0;
    }

}
