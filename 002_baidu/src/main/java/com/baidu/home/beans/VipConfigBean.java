/*
 * Builds the VIP configuration request. Five category strings with a 3 suffix become cate[...]
 * pairs, plus _app=wallet, and are sent to the shared config path on the wallet HTTPS host with
 * HomeCfgResponseVip as the response class. It extends BaseBean directly rather than
 * HomeConfigBean. Like the other config beans, it is created by WalletHomeBeanFactory through its
 * package-private constructor.
 */
package com.baidu.home.beans;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.home.datamodel.HomeCfgResponseVip;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VipConfigBean extends BaseBean {

    /**
     * Fields start empty, so a category with no value is still sent, as an empty string.
     */
    private String titleInfo3 = "";
    private String banner3 = "";
    private String paycode3 = "";
    private String assets3 = "";
    private String sdkLife3 = "";

    VipConfigBean(Context ctx) {
        super(ctx);
    }

    @Override
    public int getBeanId() {
        return WalletHomeBeanFactory.BEAN_ID_HOME_CFG_VIP;
    }

    @Override
    public List generateRequestParam() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Each null becomes an empty string before its pair is added; the result always holds six
        // pairs, in the order title_info3, banner3, paycode3, assets3, sdk_life3, _app.
        if (TextUtils.isEmpty(titleInfo3)) {
            titleInfo3 = "";
        }
        params.add(new BasicNameValuePair("cate[title_info3]", titleInfo3));

        if (TextUtils.isEmpty(banner3)) {
            banner3 = "";
        }
        params.add(new BasicNameValuePair("cate[banner3]", banner3));

        if (TextUtils.isEmpty(paycode3)) {
            paycode3 = "";
        }
        params.add(new BasicNameValuePair("cate[paycode3]", paycode3));

        if (TextUtils.isEmpty(assets3)) {
            assets3 = "";
        }
        params.add(new BasicNameValuePair("cate[assets3]", assets3));

        if (TextUtils.isEmpty(sdkLife3)) {
            sdkLife3 = "";
        }
        params.add(new BasicNameValuePair("cate[sdk_life3]", sdkLife3));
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
        super.execBean(HomeCfgResponseVip.class);
    }

    public void setTitleInfo3(String titleInfo3) {
    }

    public void setBanner3(String banner3) {
        this.banner3 = banner3;
    }

    public void setPaycode3(String paycode3) {
        this.paycode3 = paycode3;
    }

    public void setAssets3(String assets3) {
        this.assets3 = assets3;
    }

    public void setSdkLife3(String sdkLife3) {
        this.sdkLife3 = sdkLife3;
    }
}
