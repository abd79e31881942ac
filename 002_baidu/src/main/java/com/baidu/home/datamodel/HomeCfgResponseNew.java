/*
 * Models a home-page configuration in which each section (pay code, banner, assets, sdk_life) is a
 * Category of positioned Groups holding indexed Items, plus a user summary. combineResponse is
 * called on the cached instance with a freshly parsed one. Category.mergeTwo picks the newer
 * section unless it came with a null data array, and each resulting section is then sorted. When
 * the banner is replaced, the banner status in HomePrefs is reset. sdk_life items get their corner
 * flags reconciled with per-name prefs. doStoreResponse writes everything except user as JSON to
 * service.cfg in the cache directory.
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
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class HomeCfgResponseNew implements IBeanResponse {
    public Category paycode;
    public Category banner;
    public User user;
    public Category assets;
    public Category sdk_life;
    public String android_prefix;

    /**
     * Passes when at least one of the four sections is present, even with null or empty data; user
     * is not considered.
     */
    @Override
    public boolean checkResponseValidity() {
        if (this.banner != null || this.paycode != null || this.assets != null || this.sdk_life != null) {
            return true;
        }
        return false;

    }

    /**
     * Stricter than checkResponseValidity, because a section counts only with a non-empty group
     * array. Example: banner with data [] and every other section null passes
     * checkResponseValidity but fails here.
     */
    public boolean doCheckValidity() {
        // 其中一个有值 就认为是 正确的
        if ((this.banner == null || this.banner.data == null || this.banner.data.length == 0)
                && (this.paycode == null || this.paycode.data == null || this.paycode.data.length == 0)
                && (this.assets == null || this.assets.data == null || this.assets.data.length == 0)
                && (this.sdk_life == null || this.sdk_life.data == null || this.sdk_life.data.length == 0)) {
            return false;
        }

        return true;
    }

    @Override
    public void storeResponse(Context context) {
    }

    public void combineResponse(final Context context, HomeCfgResponseNew hcr) {

        if (hcr == null) {
            return;
        }
        if (!TextUtils.isEmpty(hcr.android_prefix)) {
            this.android_prefix = hcr.android_prefix;
        }
        // paycode and assets only go through mergeTwo and sort; no pref bookkeeping is involved.
        this.paycode = Category.mergeTwo(paycode, hcr.paycode);
        if (this.paycode != null) {
            this.paycode.sort();
        }
        Category temp = Category.mergeTwo(banner, hcr.banner);
        // Reference comparison: when a banner was cached, any new banner section that is null or
        // carries a non-null array counts as an update, even with identical content, and resets
        // banner status to 0; a first banner (cached null) does not.
        if (banner != null && banner != temp) { // 网络 更新了 那么需要更新本地广告缓存状态
            HomePrefs.setBannerStatus(context, 0);
        }
        this.banner = temp;
        if (this.banner != null) {
            this.banner.sort();
        }
        this.assets = Category.mergeTwo(assets, hcr.assets);
        if (this.assets != null) {
            this.assets.sort();
        }

        if (hcr.sdk_life != null && hcr.sdk_life.hasData()) {
            // 判断是否有消息角标

            Set<String> set = new HashSet<String>();
            // Names from all cached groups go into one set, skipping null lists and null items, so
            // matching ignores which group an item sits in.
            if (sdk_life != null && sdk_life.hasData()) {
                for (Group group : sdk_life.data) {
                    if (group.list == null) {
                        continue;
                    }
                    for (Item item : group.list) {
                        if (item != null) {
                            set.add(item.name);
                        }

                    }

                }
            }
            // Same corner reconciliation as the older recommend list, applied to every item of
            // every group. A server corner "1" with an image sets pref 1. Otherwise a name absent
            // from the cached set becomes "-1" with pref 0.
            for (Group group : hcr.sdk_life.data) {
                if (group.list == null) {
                    continue;
                }
                for (Item item : group.list) {
                    if (item == null) {
                        continue;
                    }
                    if (Item.HAS_CORNER_TRUE.equals(item.has_corner) && !TextUtils.isEmpty(item.corner_addr)) {
                        HomePrefs.setRecommend(context, item.name, 1);
                    } else if (!set.contains(item.name)) {
                        item.has_corner = Item.HAS_CORNER_NATIVE;
                        HomePrefs.setRecommend(context, item.name, 0);
                    }
                }

            }

            this.sdk_life = hcr.sdk_life;

        } else if (hcr.sdk_life != null && hcr.sdk_life.data == null && this.sdk_life != null
                && this.sdk_life.hasData()) {
            // A section sent with a null array keeps the cached groups, rewriting corner flags
            // from prefs: pref 0 gives "-1", any other value gives "0", unless the server flag is
            // "1" with an image.
            for (Group group : this.sdk_life.data) {
                if (group.list == null) {
                    continue;
                }
                for (Item item : group.list) {
                    if (item == null) {
                        continue;
                    }
                    if (Item.HAS_CORNER_TRUE.equals(item.has_corner) && !TextUtils.isEmpty(item.corner_addr)) {
                        HomePrefs.setRecommend(context, item.name, 1);
                    } else if (HomePrefs.getRecommend(context, item.name) == 0) {
                        item.has_corner = Item.HAS_CORNER_NATIVE;
                    } else {
                        item.has_corner = Item.HAS_CORNER_FALSE;
                    }
                }

            }

        } else if (hcr.sdk_life == null || hcr.sdk_life.data != null && hcr.sdk_life.data.length == 0) {

            // Only this branch clears the section. A new section whose groups all have null or
            // empty lists, or one with a null array while nothing is cached, leaves sdk_life
            // unchanged.
            this.sdk_life = null;

        }

        // Sorted after every path, so a kept cached section is reordered as well.
        if (this.sdk_life != null) {
            this.sdk_life.sort();
        }
        this.user = hcr.user;
    }

    public void doStoreResponse(Context context) {
        HomeCfgResponseNew response = new HomeCfgResponseNew();
        response.android_prefix = this.android_prefix;
        response.assets = this.assets;
        response.banner = this.banner;
        response.paycode = this.paycode;
        response.sdk_life = this.sdk_life;

        String stringToSave = JsonUtils.toJson(response);
        if (!TextUtils.isEmpty(stringToSave)) {
            // Write data to cache
            FileCopyUtils.copyToFile(stringToSave, (new File(context.getCacheDir()
                    + "/" + "service.cfg")));
        }
    }

    public static class Category implements NoProguard {
        public String fingerprint;
        public Group[] data;

        /**
         * Orders groups by group_pos, then each group's list by index with null items last, in
         * place. Arrays.sort on the group array needs every group to be non-null.
         */
        public void sort() {
            if (this.data == null || this.data.length == 0) {
                return;
            }
            Arrays.sort(data);
            for (Group group : data) {
                if (null != group.list && group.list.length >= 2) {
                    Arrays.sort(group.list, new Comparator<Item>() {
                        @Override
                        public int compare(Item a, Item b) {
                            return a == null ? (b == null ? 0 : 1) : (b == null ? -1 : a.compareTo(b));
                        }
                    });
                }
            }
        }

        /**
         * True when any group has a non-empty item list; for example data [{list:null},{list:[]}]
         * returns false.
         */
        public boolean hasData() {
            if (data == null || data.length == 0) {
                return false;
            }
            boolean res = false;
            for (Group group : data) {
                if (null != group.list && group.list.length > 0) {
                    res = true;
                }
            }
            return res;
        }

        /**
         * Keeps first only when second is present with a null data array. Otherwise it returns
         * second, so a null second clears the section and an empty array replaces it.
         */
        public static Category mergeTwo(Category first, Category second) {
            if (second != null && (second.data == null || second.data.length < 0)) {
                return first;
            }
            return second;
        }

    }

    public static class Group implements NoProguard, Comparable {
        // "group_name": "借钱",
        // "group_pos": 0,
        public String group_name;
        public int group_pos;
        public Item[] list;

        /**
         * Ascending by group_pos, which Arrays.sort(data) in sort relies on; positions 2, 0, 1 end
         * up ordered 0, 1, 2.
         */
        public int compareTo(Group group) {
            return this.group_pos - group.group_pos; // 这里是默认的升序
        }

        /**
         * Raw Comparable entry used by Arrays.sort; the cast throws ClassCastException if compared
         * against anything but a Group.
         */
        public int compareTo(Object obj) {
            return compareTo((Group) obj);
        }
    }

    /**
     * Inherits index, name, type, link_addr, pic_addr and the corner fields from BannerItem and
     * adds logo; ordering uses the inherited index.
     */
    public static class Item extends HomeCfgResponse.BannerItem implements NoProguard, Comparable {
        public static final String TYPE_H5_INNER = "1";

        public static final String TYPE_H5_OUTER = "2";

        public static final String TYPE_SDK = "3";

        public static final String HAS_CORNER_TRUE = "1";

        public static final String HAS_CORNER_FALSE = "0";

        /**
         * Marks an item whose recommend pref was set or found to be 0 during combineResponse, as
         * opposed to "0" for an item whose pref is non-zero.
         */
        public static final String HAS_CORNER_NATIVE = "-1";

        public String logo;

        public int compareTo(Item group) {
            return this.index - group.index; // 这里是默认的升序
        }
        public int compareTo(Object obj) {
            return compareTo((Item) obj);
        }

    }

    public static class User implements NoProguard {

        public static final String IS_LOGIN_YES = "1";

        public static final String IS_LOGIN_NO = "0";

        public String is_login;

        public String login_name;

        public UserData.UserModel.Account balance;

        public UserData.UserModel.Score score;

        public Alive alive;

        public int bind_card_num;

        public CouponInfo coupon;

        public TransationInfo transation;

        public CashBack cashback;

    }

    public static class CashBack implements NoProguard {

        public String total_amount;

        /**
         * True only when total_amount parses as a decimal above zero: "12.5" gives true, while
         * empty text, "0.00" or unparsable text like "abc" give false.
         */
        public boolean hasCashBack() {
            if (TextUtils.isEmpty(total_amount)) {
                return false;
            }
            try {
                return (new BigDecimal(total_amount).compareTo(BigDecimal.ZERO) > 0);
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static class TransationInfo implements NoProguard {
        // "transation": {
        // "transation_count": "98",
        // "receivebale_count": "6"
        // }
        public String transation_count;
        public String receivebale_count;
    }

    public static class CouponInfo implements NoProguard {
        // "coupon": {
        // "coupon_count": "16",
        // "coupon_time": "1天"
        // }
        public String coupon_count;
        public String coupon_time;
    }

    public static class Alive implements NoProguard {
        public String days;// 724
        public String unit;// 天
    }
}
