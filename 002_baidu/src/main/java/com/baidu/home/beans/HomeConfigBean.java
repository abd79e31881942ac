/*
 * Builds the home configuration request, sent to the config path on the wallet HTTPS host. The
 * setters store up to five category strings, and generateRequestParam turns whatever they last
 * stored into cate[...] name-value pairs plus a fixed _app=wallet pair. execBean hands
 * HomeCfgResponse to the base class as the response type. The constructor is package-private, so
 * code outside this package gets instances through WalletHomeBeanFactory.
 */
package com.baidu.home.beans;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.home.datamodel.HomeCfgResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HomeConfigBean extends BaseBean {

    /**
     * Each category value starts as an empty string, so a category that is never set is still
     * sent, with an empty value.
     */
    private String bottomBanner = "";
    private String topBanner = "";
    private String myWallet = "";
    private String recommend = "";
    private String configOrder = "";

    HomeConfigBean(Context ctx) {
        super(ctx);
    }

    @Override
    public int getBeanId() {
        return WalletHomeBeanFactory.BEAN_ID_HOME_CFG;
    }

    @Override
    public List generateRequestParam() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // A null stored by a setter is replaced with an empty string here, so every pair has a
        // non-null value; for example, setTopBanner(null) yields cate[topbanner] with an empty
        // value.
        if (TextUtils.isEmpty(topBanner)) {
            topBanner = "";
        }
        params.add(new BasicNameValuePair("cate[topbanner]", topBanner));
        if (TextUtils.isEmpty(bottomBanner)) {
            bottomBanner = "";
        }
        params.add(new BasicNameValuePair("cate[bottombanner]", bottomBanner));
        if (TextUtils.isEmpty(myWallet)) {
            myWallet = "";
        }
        params.add(new BasicNameValuePair("cate[mywallet]", myWallet));
        if (TextUtils.isEmpty(recommend)) {
            recommend = "";
        }
        params.add(new BasicNameValuePair("cate[recommend]", recommend));
        if (TextUtils.isEmpty(configOrder)) {
            configOrder = "";
        }
        params.add(new BasicNameValuePair("cate[configorder]", configOrder));
        // Pairs are added in a fixed order, five categories then _app, so every call returns six
        // entries.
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
        super.execBean(HomeCfgResponse.class);
    }

    public void setBottomBanner(String bottomBanner) {
        this.bottomBanner = bottomBanner;
    }

    public void setTopBanner(String topBanner) {
        this.topBanner = topBanner;
    }

    public void setMyWallet(String myWallet) {
        this.myWallet = myWallet;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public void setConfigOrder(String configOrder) {
        this.configOrder = configOrder;
    }
}
