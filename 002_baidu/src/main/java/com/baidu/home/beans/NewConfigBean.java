/*
 * Builds the home configuration request for a second set of categories (banner, paycode, assets,
 * sdk_life). It goes to the same config path but is registered under its own bean id and uses
 * HomeCfgResponseNew as the response class. It inherits from HomeConfigBean yet overrides every
 * request hook, so from the parent it takes only the constructor and the inherited setters.
 */
package com.baidu.home.beans;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.home.datamodel.HomeCfgResponseNew;
import com.baidu.wallet.core.DebugConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NewConfigBean extends HomeConfigBean {

    /**
     * All four start empty, so an unset category is sent with an empty value.
     */
    private String banner = "";
    private String paycode = "";
    private String assets = "";
    private String sdkLife = "";

    NewConfigBean(Context ctx) {
        super(ctx);
    }

    @Override
    public int getBeanId() {
        return WalletHomeBeanFactory.BEAN_ID_HOME_CFG_NEW;
    }

    @Override
    public List generateRequestParam() {
        // Built without calling the parent method, so values passed to inherited setters such as
        // setTopBanner are not included; the list holds these four categories and _app, five
        // entries in all.
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        if (TextUtils.isEmpty(banner)) {
            banner = "";
        }
        params.add(new BasicNameValuePair("cate[banner]", banner));

        if (TextUtils.isEmpty(paycode)) {
            paycode = "";
        }
        params.add(new BasicNameValuePair("cate[paycode]", paycode));

        if (TextUtils.isEmpty(assets)) {
            assets = "";
        }
        params.add(new BasicNameValuePair("cate[assets]", assets));

        if (TextUtils.isEmpty(sdkLife)) {
            sdkLife = "";
        }
        params.add(new BasicNameValuePair("cate[sdk_life]", sdkLife));
        params.add(new BasicNameValuePair("_app", "wallet"));
        return params;
    }

    @Override
    public String getUrl() {

        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/wireless/0/config";
    }

    @Override
    public int getHttpMethod() {
        return 0;
    }

    @Override
    public void execBean() {
        super.execBean(HomeCfgResponseNew.class);
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setPaycode(String paycode) {
        this.paycode = paycode;
    }

    public void setAssets(String assets) {
        this.assets = assets;
    }

    public void setSdkLife(String sdkLife) {
        this.sdkLife = sdkLife;
    }
}
