/*
 * Holds the home-page configuration parsed from a server JSON reply: banners, wallet and recommend
 * item lists, their display order and a user summary. It also folds a fresh reply into the cached
 * one. combineResponse is called on the older instance with the newer one. Each section is
 * replaced when the new one has items, cleared when it is absent or has an empty array, and kept
 * when it arrives with a null item array. The recommend section also syncs each item's corner flag
 * with HomePrefs. doStoreResponse then writes every section except user as JSON to service.cfg in
 * the app cache directory, the same path the sibling response classes write to.
 */
package com.baidu.home.datamodel;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.home.prefs.HomePrefs;
import com.baidu.wallet.base.datamodel.UserData;
import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;
import com.baidu.wallet.core.utils.FileCopyUtils;
import com.baidu.wallet.core.utils.JsonUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class HomeCfgResponse implements IBeanResponse {
    public ConfigOrder configorder;
    public Banner topbanner;
    public MyWallet mywallet;
    public Banner bottombanner;
    public MyWallet recommend;
    public User user;
    /**
     * combineResponse overwrites this only when the incoming value is non-empty, so a missing or
     * empty prefix keeps the cached one.
     */
    public String android_prefix;

    public static class MyWallet implements NoProguard {
        public int index;
        public String fingerprint;
        public WalletItem[] data;

        /**
         * True only for a non-null, non-empty item array; combineResponse uses it to decide
         * whether an incoming section replaces the cached one.
         */
        public boolean hasData() {
            return data != null && data.length > 0;
        }            
    }
    
    public static class Banner implements NoProguard {
        public int index;
        public String fingerprint;
        public BannerItem[] data;

        public boolean hasData() {
            return data != null && data.length > 0;
        }            
    }
    
    public static class ConfigOrder implements NoProguard {
        public String fingerprint;
        public ConfigOrderItem[] data;

        public boolean hasData() {
            return data != null && data.length > 0;
        }            
    }    
  
    public static class BannerItem implements NoProguard {
        
        public static final String TYPE_H5_INNER = "1";
        
        public static final String TYPE_H5_OUTER = "2";
        
        public static final String TYPE_SDK = "3";
        
        public int index;
        
        public String name;
        
        //type 1：H5内跳 2：外跳H5 3:跳到钱包native路由。
        public String type;
        
        public String link_addr;
        
        public String pic_addr;
        
        public String has_corner;
        
        public String corner_addr;
    
        /**
         * Returns true only when has_corner is exactly "1"; null, empty, "0" or any other value
         * gives false.
         */
        public boolean hasCornor() {
        if(TextUtils.isEmpty(has_corner)){
            return false;
        }
        if(has_corner.equals("1")){
            return true;
        }
        return false;
        } 
    }
    
    public static class WalletItem implements NoProguard {
        
        public static final String TYPE_H5_INNER = "1";
        
        public static final String TYPE_H5_OUTER = "2";
        
        public static final String TYPE_SDK = "3";
        
        public static final String HAS_CORNER_TRUE = "1";
        
        public static final String HAS_CORNER_FALSE = "0";
        
        /**
         * combineResponse writes this value into has_corner for recommend items that have no
         * server corner and were either not in the previous list or have a stored recommend pref
         * of 0.
         */
        public static final String HAS_CORNER_NATIVE = "-1";
        
        public int index;
        
        public String name;
        
        //type 1：H5内跳 2：外跳H5 3:跳到钱包native路由。
        public String type;
        
        public String link_addr;
        
        public String logo;
        
        public String has_corner;

        public String corner_addr;
    }

    
    public static class ConfigOrderItem implements NoProguard {

        public static final String ITEM_NAME_MY_WALLET = "mywallet";
        
        public static final String ITEM_NAME_RECOMMEND = "recommend";
        
        public int order;
        
        public String name;
    }
    
    public static class User implements NoProguard {

        public static final String IS_LOGIN_YES = "1";

        public static final String IS_LOGIN_NO = "0";

        public String is_login;

        public UserData.UserModel.Account balance;

        public UserData.UserModel.Score score;

        public int bind_card_num;

        /**
         * Uses the newer model's CashBack type, so hasCashBack there decides whether cashback
         * counts as present.
         */
        public HomeCfgResponseNew.CashBack cashback;

    }
    
    @Override
    public boolean checkResponseValidity() {
        return true;
    }
    
    /**
     * Does nothing; persisting goes through doStoreResponse, which callers invoke explicitly.
     */
    @Override
    public void storeResponse(Context context) {
    }
    
    /**
     * Merges hcr into this cached instance field by field; a null hcr leaves everything unchanged,
     * and sections and user are taken from hcr by reference, not copied.
     */
    public void combineResponse(final Context context, final HomeCfgResponse hcr) {
        if (hcr == null) {
            return;
        }
        if (!TextUtils.isEmpty(hcr.android_prefix)) {
            this.android_prefix = hcr.android_prefix;
        }
        
        // Three cases per section: new items replace the cache, a null section or an empty array
        // clears it, and a section present with a null array matches neither branch and keeps the
        // cached value.
        if(hcr.topbanner != null && hcr.topbanner.hasData()) {//top_banner有数据
            
            this.topbanner = hcr.topbanner;
            
        } else if (hcr.topbanner == null || (hcr.topbanner != null && hcr.topbanner.data != null && hcr.topbanner.data.length == 0)){//top_banner没数据
            
            this.topbanner = null;
            
        }
        
        if(hcr.bottombanner != null && hcr.bottombanner.hasData()) {//bottom_banner有数据
            
            this.bottombanner = hcr.bottombanner;
            
        } else if (hcr.bottombanner == null || (hcr.bottombanner != null && hcr.bottombanner.data != null && hcr.bottombanner.data.length == 0)){//bottom_banner没数据
            
            this.bottombanner = null;
            
        }
        
        if(hcr.mywallet != null && hcr.mywallet.hasData()) {//mywallet有数据
            
            this.mywallet = hcr.mywallet;
            
        } else if (hcr.mywallet == null || (hcr.mywallet != null && hcr.mywallet.data != null && hcr.mywallet.data.length == 0)){//mywallet没数据
            
            this.mywallet = null;
            
        }
        
        if(hcr.recommend != null && hcr.recommend.hasData()) {//recommend有数据
            //判断是否有消息角标
            
            Set<String> set = new HashSet<String>();
            
            // Collects names from the cached recommend list so that items already shown before can
            // be told apart from new ones.
            if (recommend != null && recommend.hasData()) {

                for (WalletItem walletItem : recommend.data) {
                    set.add(walletItem.name);
                }

            }

            for (int i = 0, n = hcr.recommend.data.length; i < n; i++) {
                
                WalletItem walletItem = hcr.recommend.data[i];
                
                // Example: cached names {A}, new items A and B both with has_corner "0". A keeps
                // its server flag and its pref is untouched. B becomes "-1" and its recommend pref
                // is set to 0. An item with corner "1" and a non-empty corner_addr gets pref 1.
                if (HomeCfgResponse.WalletItem.HAS_CORNER_TRUE.equals(walletItem.has_corner) 
                        && !TextUtils.isEmpty(walletItem.corner_addr)) {
                    HomePrefs.setRecommend(context, walletItem.name, 1);
                } else if (!set.contains(walletItem.name)) {
                    // Written through the array of the incoming section, which then becomes
                    // this.recommend below.
                    hcr.recommend.data[i].has_corner = HomeCfgResponse.WalletItem.HAS_CORNER_NATIVE;
                    HomePrefs.setRecommend(context, walletItem.name, 0);
                }
            }

            this.recommend = hcr.recommend;

        } else if (hcr.recommend != null && hcr.recommend.data == null && this.recommend != null && this.recommend.hasData()) {

            // A recommend section sent with a null array keeps the cached items but recomputes
            // their corner flags. A server corner gives pref 1; otherwise a stored pref of 0 gives
            // "-1" and any other stored value gives "0".
            for (int i = 0, n = this.recommend.data.length; i < n; i++) {
                
                WalletItem walletItem = this.recommend.data[i];

                if (HomeCfgResponse.WalletItem.HAS_CORNER_TRUE.equals(walletItem.has_corner)
                        && !TextUtils.isEmpty(walletItem.corner_addr)) {
                    HomePrefs.setRecommend(context, walletItem.name, 1);
                } else if (HomePrefs.getRecommend(context, walletItem.name) == 0) {
                    this.recommend.data[i].has_corner = HomeCfgResponse.WalletItem.HAS_CORNER_NATIVE;
                } else {
                    this.recommend.data[i].has_corner = HomeCfgResponse.WalletItem.HAS_CORNER_FALSE;
                }
            }

        } else {

            // Reached when hcr.recommend is null, has an empty array, or has a null array while
            // the cache holds nothing to keep.
            this.recommend = null;

        }
        
        if(hcr.configorder != null && hcr.configorder.hasData()) {//configorder有数据
            
            this.configorder = hcr.configorder;
            
        } else if (hcr.configorder == null || (hcr.configorder != null && hcr.configorder.data != null && hcr.configorder.data.length == 0)){//configorder没数据
            
            this.configorder = null;
            
        }
        
        // Always taken from the new reply, so a null user there clears the cached one.
        this.user = hcr.user;
    }
    
    /**
     * Serializes a copy holding every section but user, so user fields never reach service.cfg; an
     * empty JSON string skips the write.
     */
    public void doStoreResponse(Context context) {
        HomeCfgResponse response = new HomeCfgResponse();
        response.android_prefix = this.android_prefix;
        response.bottombanner = this.bottombanner;
        response.configorder = this.configorder;
        response.mywallet = this.mywallet;
        response.recommend = this.recommend;
        response.topbanner = this.topbanner;

        String stringToSave = JsonUtils.toJson(response);
        if (!TextUtils.isEmpty(stringToSave)) {
            // Write data to cache
            FileCopyUtils.copyToFile(stringToSave, (new File(context.getCacheDir()
                    + "/" + "service.cfg")));
        }
    }
}
