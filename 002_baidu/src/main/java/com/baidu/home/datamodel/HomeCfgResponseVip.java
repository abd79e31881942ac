/*
 * Models the VIP variant of the home configuration: four Category sections suffixed 3, a title
 * block and a user summary. Sections are ordered with the same Category/Group/Item scheme as the
 * non-VIP model. combineResponse is called on the cached instance with a newly parsed one. It
 * merges the sections, resets banner status keys in HomePrefs when the banner changes, and
 * reconciles sdk_life3 corner flags with per-name prefs. doStoreResponse splits the result in two.
 * Non-user sections go to service.cfg in the cache directory, while title_info3 and user go
 * through HomeCacheUtils.saveEncodedConfig, and only for a logged-in user.
 */
package com.baidu.home.datamodel;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.home.HomeCacheUtils;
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

/**
 * vip 用户
 */
public class HomeCfgResponseVip implements IBeanResponse {

    public Category banner3;

    public Category paycode3;

    public Category assets3;

    public Category sdk_life3;

    /**
     * combineResponse replaces this wholesale, and getTitleInfo reads only its first entry.
     */
    public CategoryTitle title_info3;

    public User user;

    public String android_prefix;

    public static class CategoryTitle implements NoProguard {

        public String fingerprint;

        public GroupTitle[] data;

        public boolean hasData() {

            return !(data == null || data.length == 0);

        }

        /**
         * Same rule as Category.mergeTwo: first is kept only when second is present with a null
         * data array, otherwise second wins, null included.
         */
        public static CategoryTitle mergeTwo(CategoryTitle first, CategoryTitle second) {

            if (second != null && (second.data == null || second.data.length < 0)) {
                return first;
            }

            return second;

        }

    }

    public static class GroupTitle implements NoProguard {

        public String type;

        public String link_addr;

        public String user_name;

        public String user_title;

        public String user_level;

        public String bkImage;

        public String user_name_color;

        public String user_title_color;

        public String user_level_color;

        public String safe_title;

    }

    public static class Category implements NoProguard {

        public String fingerprint;

        public Group[] data;

        /**
         * Orders groups by ascending group_pos, then each list of two or more items by ascending
         * index with null items moved to the end. Every group must be non-null for the group sort.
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
         * True when any group has a non-empty item list; groups with only null or empty lists give
         * false.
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
         * Keeps first only when second is present with a null data array, so a null second clears
         * the section and an empty array replaces it.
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
         * Ascending by group_pos; the raw compareTo below casts to Group and delegates here for
         * Arrays.sort.
         */
        public int compareTo(Group group) {

            return this.group_pos - group.group_pos; // 这里是默认的升序
        }

        @Override
        public int compareTo(Object obj) {
            return compareTo((Group) obj);
        }

    }

    /**
     * Inherits index, name, type, link_addr, pic_addr and corner fields from BannerItem and adds
     * logo; sorting within a group uses the inherited index.
     */
    public static class Item extends HomeCfgResponse.BannerItem implements NoProguard, Comparable {

        public static final String TYPE_H5_INNER = "1";

        public static final String TYPE_H5_OUTER = "2";

        public static final String TYPE_SDK = "3";

        public static final String HAS_CORNER_TRUE = "1";

        public static final String HAS_CORNER_FALSE = "0";

        public static final String HAS_CORNER_NATIVE = "-1";

        public String logo;

        public int compareTo(Item group) {

            return this.index - group.index; // 这里是默认的升序
        }

        @Override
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

    // "coupon": {
    // "coupon_count": "可用券",
    // "coupon_count3": "16",
    // "coupon_time": "即将过期"
    // }

    // "transation": {
    // "transation_count": "累计交易",
    // "transation_count3": "16",
    // "receivebale_count": "待收交易"
    // }

    public static class CashBack implements NoProguard {

        public String total_amount;

        public String cashback_time;

        public String cashback_desc;

        /**
         * True only when total_amount parses as a decimal above zero: "3.20" gives true, while
         * empty text, "0" or unparsable text give false.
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

        public String transation_count3;

        public String receivebale_count;

    }

    public static class CouponInfo implements NoProguard {

        // "coupon": {
        // "coupon_count": "16",
        // "coupon_time": "1天"
        // }

        public String coupon_count;

        public String coupon_count3;

        public String coupon_time;

    }

    public static class Alive implements NoProguard {

        public String days;// 724

        public String unit;// 天

    }

    /**
     * Counts title_info3 as well, so a reply carrying only a title block passes here but is
     * rejected by doCheckValidity.
     */
    @Override
    public boolean checkResponseValidity() {

        if (title_info3 == null && banner3 == null && paycode3 == null && assets3 == null
                && sdk_life3 == null) {

            return false;

        }

        return true;
    }

    /**
     * Ignores title_info3 and user; at least one of the four sections needs a non-empty group
     * array.
     */
    public boolean doCheckValidity() {

        // 其中一个有值 就认为是 正确的
        if ((this.banner3 == null || this.banner3.data == null || this.banner3.data.length == 0)
                && (this.paycode3 == null || this.paycode3.data == null || this.paycode3.data.length == 0)
                && (this.assets3 == null || this.assets3.data == null || this.assets3.data.length == 0)
                && (this.sdk_life3 == null || this.sdk_life3.data == null || this.sdk_life3.data.length == 0)) {

            return false;

        }

        return true;
    }

    @Override
    public void storeResponse(Context context) {
    }

    public void combineResponse(final Context context, HomeCfgResponseVip hcr) {

        if (hcr == null) {
            return;
        }

        if (!TextUtils.isEmpty(hcr.android_prefix)) {
            this.android_prefix = hcr.android_prefix;
        }

        // Taken as-is with no merge, so a reply without a title block clears the cached one.
        this.title_info3 = hcr.title_info3;

        Category temp = Category.mergeTwo(banner3, hcr.banner3);

        // When a cached banner is replaced, status is reset through setBannerStatusForKey: with 2
        // when the old banner had more than one group, and with 1 when it had at least one.
        // Example: an old banner with 3 groups triggers both calls, and one with a single group
        // only the second.
        if (banner3 != null && banner3 != temp) { // 网络 更新了 那么需要更新本地广告缓存状态

            if (banner3.data != null) {//修改前刷缓存状态

                if (banner3.data.length > 1) {
                    HomePrefs.setBannerStatusForKey(context, 0, 2);
                }

                if (banner3.data.length > 0) {
                    HomePrefs.setBannerStatusForKey(context, 0, 1);
                }
            }

        }

        // Assigned only after the block above, which needs the old banner3 array length.
        this.banner3 = temp;

        if (this.banner3 != null) {
            this.banner3.sort();
        }

        this.paycode3 = Category.mergeTwo(paycode3, hcr.paycode3);

        if (this.paycode3 != null) {
            this.paycode3.sort();
        }

        this.assets3 = Category.mergeTwo(assets3, hcr.assets3);

        if (this.assets3 != null) {
            this.assets3.sort();
        }

        if (hcr.sdk_life3 != null && hcr.sdk_life3.hasData()) {
            // 判断是否有消息角标

            Set<String> set = new HashSet<String>();

            // Names from all cached groups form one set, so an item counts as previously seen
            // regardless of its group.
            if (sdk_life3 != null && sdk_life3.hasData()) {

                for (Group group : sdk_life3.data) {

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

            // For each new item, a server corner "1" with a non-empty corner_addr sets pref 1.
            // Otherwise a name not in the cached set becomes "-1" with pref 0, while previously
            // seen names keep their server flag.
            for (Group group : hcr.sdk_life3.data) {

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


            this.sdk_life3 = hcr.sdk_life3;

        } else if (hcr.sdk_life3 != null && hcr.sdk_life3.data == null && this.sdk_life3 != null
                && this.sdk_life3.hasData()) {

            // A section sent with a null array keeps the cached groups and rewrites their flags
            // from prefs: pref 0 gives "-1", any other value gives "0", unless the server flag is
            // "1" with an image.
            for (Group group : this.sdk_life3.data) {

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

        } else if (hcr.sdk_life3 == null || hcr.sdk_life3.data != null && hcr.sdk_life3.data.length == 0) {

            // Only a null section or an empty group array clears sdk_life3; a section whose groups
            // all lack items, or a null array with nothing cached, leaves it unchanged.
            this.sdk_life3 = null;

        }

        // Sorted after every path, so a kept cached section is reordered too.
        if (this.sdk_life3 != null) {
            this.sdk_life3.sort();
        }

        // Always replaced, so a reply without user clears it and doStoreResponse then skips the
        // user-side write.
        this.user = hcr.user;
    }

    public void doStoreResponse(Context context) {

        // 缓存 非用户态 数据
        HomeCfgResponseVip response = new HomeCfgResponseVip();
        // The first snapshot leaves title_info3 and user null, keeping them out of the plain cache
        // file.
        response.android_prefix = this.android_prefix;
        response.assets3 = this.assets3;
        response.banner3 = this.banner3;
        response.paycode3 = this.paycode3;
        response.sdk_life3 = this.sdk_life3;

        String stringToSave = JsonUtils.toJson(response);

        if (!TextUtils.isEmpty(stringToSave)) {
            // Write data to cache
            FileCopyUtils.copyToFile(stringToSave, (new File(context.getCacheDir()
                    + "/" + "service.cfg")));
        }

        // 缓存 用户态 数据
        if (user != null && User.IS_LOGIN_YES.equals(user.is_login)) { // 登录 态

            // The second snapshot holds only title_info3 and user and is written only when
            // is_login is "1"; for a logged-out or null user this method writes nothing for that
            // part.
            response = new HomeCfgResponseVip();

            response.title_info3 = this.title_info3;
            response.user = this.user;

            stringToSave = JsonUtils.toJson(response);

            if (!TextUtils.isEmpty(stringToSave)) {
                // Write data to cache
                HomeCacheUtils.saveEncodedConfig(context, stringToSave);
            }

        }

    }

    /**
     * Returns the first title entry, or null when title_info3 is null or its array is null or
     * empty.
     */
    public GroupTitle getTitleInfo() {

        GroupTitle res = null;
        if (title_info3 != null && title_info3.data != null && title_info3.data.length > 0) {
            res = title_info3.data[0];
        }
        return res;
    }

}
