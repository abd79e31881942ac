/*
 * Builds a wallet home screen from one JSON configuration split into categories: asset cards, a
 * pay-code row, a grid of service groups and an optional banner. On create it reads service.cfg
 * from the cache directory, falls back to the packaged asset copy and renders. On every resume it
 * syncs login state and requests fresh data, telling the request which per-category fingerprints
 * it already holds. handleResponse merges the reply into the shared homeConfig, stores it and
 * re-renders, or reloads from file when the result fails validation. The three section objects all
 * read homeConfig and share HomeSection's click handling, which tracks the click, clears red-dot
 * timestamps and dispatches on the item type.
 */
package com.baidu.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.home.beans.NewConfigBean;
import com.baidu.home.beans.WalletHomeBeanFactory;
import com.baidu.home.datamodel.HomeCfgResponseNew;
import com.baidu.home.datamodel.HomeCfgResponseNew.Category;
import com.baidu.home.datamodel.HomeCfgResponseNew.Group;
import com.baidu.home.datamodel.HomeCfgResponseNew.Item;
import com.baidu.home.datamodel.HomeCfgResponseNew.User;
import com.baidu.home.prefs.HomePrefs;
import com.baidu.home.ui.widget.FocusImageViewGroup;
import com.baidu.home.ui.widget.GridLayout;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.storage.PayPreferences;
import com.baidu.paysdk.ui.LightappBrowseActivity;
import com.baidu.paysdk.ui.WebViewActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
import com.baidu.wallet.base.widget.BdActionBar;
import com.baidu.wallet.base.widget.NetImageView;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginUpgradeUtils;
import com.baidu.wallet.core.utils.DisplayUtils;
import com.baidu.wallet.core.utils.FileCopyUtils;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.JsonUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.NetworkUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * ui layer
 */
public class WalletHomeActivityNew extends PluginBeanActivity {

    /**
     * Also serves as the tag for the home-config bean, so onDestroy can drop every bean created
     * under it.
     */
    private static final String TAG = "WalletHomeActivityNew";

    private PaycodeSection paycodeSection;
    private ServiceSection serviceSection;
    private AssetsSection assetsSection;
    private TextView shadingText;
    private ScrollView contentScroll;
    private TextView topGap;

    /**
     * Single shared configuration. It is written by loadConfig, renderHome and handleResponse, and
     * read by every section and click handler; it stays null until a file or server reply parses.
     */
    private HomeCfgResponseNew homeConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate.");
        // The layout has to be set before initActionBar and initViews, because both look up views
        // in it.
        setContentView(ResUtils.layout(mAct, "wallet_home_main_new"));
        initActionBar();
        initViews();
        // In plugin mode the upgrade config is fetched as well. Any exception is only printed, so
        // the home screen still loads.
        if (BeanConstants.IS_WALLET_PLUGIN) {
            try {
                PluginUpgradeUtils.getInstance().getPluginConfigFromServer(mAct, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after initViews because a successful load calls renderHome, which binds the section
        // objects created there.
        loadConfig();
    }

    private void initActionBar() {
        initHomeActionBar("ebpay_bd_my_wallet");
        BdActionBar actionBar = (BdActionBar) findViewById(ResUtils.id(mAct, "bdactionbar"));
        // The second right-hand zone of the action bar carries the safe-pay text, and clicking it
        // opens the security-center wallet service.
        actionBar.setRightImgZone2NotifyText(ResUtils.getString(mAct, "wallet_home_safe_pay"));

        actionBar.setRightImgZone2OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaiduWallet.getInstance().accessWalletService(v.getContext(), BaiduWallet.SERVICE_ID_SECURITY_CENETR, "");
            }
        });
    }

    private void initViews() {
        ViewGroup paycodeRootView = (ViewGroup) findViewById(ResUtils.id(mAct, "wallet_home_paycode_layout"));
        ViewGroup serviceRootView = (ViewGroup) findViewById(ResUtils.id(mAct, "wallet_home_service_layout"));
        ViewGroup assetRootView = (ViewGroup) findViewById(ResUtils.id(mAct, "wallet_home_asset_layout"));
        // Each section keeps its root view. AssetsSection also looks up its five card views in its
        // constructor, so the asset layout must already contain them.
        assetsSection = new AssetsSection(mAct, assetRootView);
        paycodeSection = new PaycodeSection(mAct, paycodeRootView);
        serviceSection = new ServiceSection(mAct, serviceRootView);
        shadingText = (TextView) findViewById(ResUtils.id(mAct, "wallet_home_shading"));
        contentScroll = (ScrollView) findViewById(ResUtils.id(mAct, "wallet_home_content"));
        topGap = (TextView) findViewById(ResUtils.id(mAct, "wallet_home_topgap"));
        findViewById(ResUtils.id(mAct, "wallet_home_feedback")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fallback web page opens only when the wallet host reports that it did not
                // handle the feedback request.
                boolean result = BaiduWallet.getInstance().handleWalletRequestForFeedBack();
                if (!result) {
                    Intent intent = new Intent(mAct, WebViewActivity.class);
                    intent.putExtra("jump_url", "http://feedback.example/?m=Client&a=postView&appid=YOUR_APP_ID&hasRt=false");
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the statistics page that onResume starts, so each visible period is reported as one
        // page view.
        PayStatisticsUtil.onPageEnd(mAct, "WalletHomeActivityNew");
    }

    @Override
    public void onResume() {
        super.onResume();
        PayStatisticsUtil.onPageStart(mAct, "WalletHomeActivityNew");
        // The login state is copied before requesting data, so the request goes out under the
        // current account or after a logout.
        syncLoginState(mAct);
        BeanConstants.mHasHomePage = false;
        // Runs on every resume, not only the first, so returning to the screen refreshes balances,
        // coupons and banners.
        requestHomeData();
    }

    private void syncLoginState(Context context) {
        // When logged in, the login type and token are saved into AccountManager; otherwise its
        // stored account is cleared.
        if (BaiduWallet.getInstance().isLogin()) {
            AccountManager.getInstance(context).saveBdussOrToken(
                    BaiduWallet.getInstance().getLoginType(),
                    BaiduWallet.getInstance().getLoginToken());
        } else {
            AccountManager.getInstance(context).logout();
        }
    }

    private void loadConfig() {
        // The cached copy lives in the app cache directory under the same name as the packaged
        // asset.
        File configFile = new File(mAct.getCacheDir() + "/" + "service.cfg");
        Reader freader = null;
        InputStream is = null;
        // Stays true unless the cached file exists, parses and passes doCheckValidity.
        boolean loadFromAssets = true; // 是否从assets中读取文件
        try {
            if (configFile.exists() && configFile.isFile()) {
                freader = new FileReader(configFile);
                String jsonString = FileCopyUtils.copyToString(freader);
                if (!TextUtils.isEmpty(jsonString)) {
                    homeConfig = JsonUtils.fromJson(jsonString, HomeCfgResponseNew.class);
                }
                // A cached file that is empty, unparsable or invalid is deleted, so later launches
                // do not retry it, and the asset copy is read instead.
                if (homeConfig == null || !homeConfig.doCheckValidity()) {
                    configFile.delete();
                } else {
                    loadFromAssets = false;
                }
            }

            // The packaged asset is also used when no cache file exists at all.
            if (loadFromAssets) {
                is = mAct.getAssets().open("service.cfg");
                freader = new InputStreamReader(is);
                String jsonString = FileCopyUtils.copyToString(freader);
                if (!TextUtils.isEmpty(jsonString)) {
                    homeConfig = JsonUtils.fromJson(jsonString, HomeCfgResponseNew.class);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (freader != null) {
                try {
                    freader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs the same merge that server replies go through, with the config as both target and
        // source, and renders only when some config was loaded.
        if (homeConfig != null) {
            homeConfig.combineResponse(mAct, homeConfig);
            renderHome();
        }
    }

    /**
     * Builds the home-config request. For each of the four categories it passes the held
     * fingerprint, or null when that category is missing or has no groups.
     */
    private void requestHomeData() {
        NewConfigBean bean = (NewConfigBean) WalletHomeBeanFactory.getInstance().getBean(
                mAct, WalletHomeBeanFactory.BEAN_ID_HOME_CFG_NEW, TAG);
        // With no config held, no fingerprint setter is called at all.
        if (homeConfig != null) {
            if (homeConfig.paycode == null || homeConfig.paycode.data == null || homeConfig.paycode.data.length <= 0) {
                bean.setPaycode(null);
            } else {
                bean.setPaycode(homeConfig.paycode.fingerprint);
            }
            if (homeConfig.banner == null || homeConfig.banner.data == null || homeConfig.banner.data.length <= 0) {
                bean.setBanner(null);
            } else {
                bean.setBanner(homeConfig.banner.fingerprint);
            }
            if (homeConfig.assets == null || homeConfig.assets.data == null || homeConfig.assets.data.length <= 0) {
                bean.setAssets(null);
            } else {
                bean.setAssets(homeConfig.assets.fingerprint);
            }
            if (homeConfig.sdk_life == null || homeConfig.sdk_life.data == null || homeConfig.sdk_life.data.length <= 0) {
                bean.setSdkLife(null);
            } else {
                bean.setSdkLife(homeConfig.sdk_life.fingerprint);
            }
        }
        // This activity receives the result through handleResponse or handleFailure.
        bean.setResponseCallback(this);
        bean.execBean();
    }

    private void renderHome() {
        // An absent or invalid config is replaced by the packaged asset copy, which may itself be
        // null.
        if (null == homeConfig || !homeConfig.doCheckValidity()) {
            homeConfig = loadLocalConfig(mAct);
        }
        // If the config has no asset groups, only the assets category is borrowed from the
        // packaged copy, so the cards can still be laid out.
        if (null != homeConfig && (homeConfig.assets == null
            || homeConfig.assets.data == null || homeConfig.assets.data.length == 0)) {
            HomeCfgResponseNew localConfig = loadLocalConfig(mAct);
            if (localConfig != null) {
                homeConfig.assets = localConfig.assets;
            }
        }
        // The sections are bound even when homeConfig is null. Each one's isResponseValid then
        // returns early, after asset cards are hidden and the top gap is removed.
        assetsSection.bindAssets(homeConfig);
        paycodeSection.bindPaycode(homeConfig);
        serviceSection.bindServices(homeConfig);
        // The default tip is used unless the user's alive days and unit are both non-empty. In
        // that case the days fill the format string and the unit is appended.
        String shadingTip = ResUtils.getString(mAct, "wallet_home_shading_tip_default");
        if (homeConfig != null && homeConfig.user != null
                && homeConfig.user.alive != null
                && !TextUtils.isEmpty(homeConfig.user.alive.days)
                && !TextUtils.isEmpty(homeConfig.user.alive.unit)) {
            shadingTip = String.format(
                    ResUtils.getString(mAct, "wallet_home_shading_tip_days"), homeConfig.user.alive.days);
            shadingTip += homeConfig.user.alive.unit;
        }
        // Only the first number in the tip is coloured. No sizes are given and the unmatched
        // colour is null, so a tip without digits is shown unstyled.
        shadingText.setText(SpanHelper.highlightNumbers(mAct, shadingTip,
                "bd_wallet_home_text_highlight_dark", null, 0, 0));
    }

    /**
     * Reads only the packaged asset, never the cache. It returns null when the file cannot be
     * read, is empty or fails to parse.
     */
    private HomeCfgResponseNew loadLocalConfig(Context ctx) {
        Reader freader = null;
        InputStream is = null;
        HomeCfgResponseNew cfg = null;
        try {
            is = ctx.getAssets().open("service.cfg");
            freader = new InputStreamReader(is);
            String jsonString = FileCopyUtils.copyToString(freader);
            if (!TextUtils.isEmpty(jsonString)) {
                cfg = JsonUtils.fromJson(jsonString, HomeCfgResponseNew.class);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (freader != null) {
                try {
                    freader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cfg;
    }

    @Override
    public void onDestroy() {
        // Drops beans registered under TAG before the activity goes away.
        BeanManager.getInstance().removeAllBeans(TAG);
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Sets the home flag in PayDataCache before normal back handling runs.
        PayDataCache.getInstance().setmPpHome(true);
        return super.onBackPressed();
    }

    @Override
    public void handleResponse(int msgWhat, Object data, String bid) {
        // Server data is merged into an existing config; with none held, the reply is taken as the
        // config itself.
        if (homeConfig != null) {
            homeConfig.combineResponse(mAct, (HomeCfgResponseNew) data);
        } else {
            homeConfig = (HomeCfgResponseNew) data;
        }
        // Only a valid merged result is stored and rendered. Otherwise loadConfig re-reads the
        // cache file or asset and renders that.
        if (homeConfig != null && homeConfig.doCheckValidity()) {
            homeConfig.doStoreResponse(mAct);
            renderHome();
        } else {
            LogUtil.d(TAG, "handleResponse. return.");
            loadConfig();
        }
    }

    /**
     * Failures are ignored, so the screen keeps showing the config it already had.
     */
    @Override
    public void handleFailure(int statusCode, int msgWhat, String data) {
    }

    /**
     * Styles a string in two parts: the first run of digits and dots, and everything else.
     */
    private static class SpanHelper {
        /**
         * 找到文字块里的数字部分，设置自定义尺寸、颜色。
         * 自定义字体大小传0或负数，则不设置；
         * 自定义颜色传null或空字符串，则不设置。
         */
        public static CharSequence highlightNumbers(Context ctx, String source, String matchColor, String unmatchColor,
                                                    int matchSize, int unmatchSize) {
            // The default range is the whole string with the unmatched style. A match narrows the
            // range to the number and switches to the matched style.
            int start = 0;
            int end = source.length();
            String color = unmatchColor;
            int size = unmatchSize;

            // Only the first match is used. For "used 12.5 days" the span covers indices 5 to 9
            // ("12.5"); a string without digits gets the unmatched colour and size over its full
            // length.
            Pattern pattern = Pattern.compile("[0-9\\.]+");
            Matcher matcher = pattern.matcher(source);
            SpannableStringBuilder builder = new SpannableStringBuilder(source);
            if (matcher.find()) {
                start = matcher.start();
                end = matcher.end();
                color = matchColor;
                size = matchSize;
            }
            // AbsoluteSizeSpan with true treats the size as dip. A size of 0 or less leaves the
            // size unchanged.
            if (size > 0) {
                builder.setSpan(new AbsoluteSizeSpan(size, true), start, end,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // An empty or null colour name leaves the text colour unchanged.
            if (!TextUtils.isEmpty(color)) {
                builder.setSpan(new ForegroundColorSpan(ResUtils.getColor(ctx, color)), start, end,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            return builder;
        }
    }

    /**
     * Slides a view from where it used to be to where the new layout puts it.
     */
    private static class TopOffsetAnimation extends Animation {

        /**
         * Starts as the view's old top and becomes the vertical distance from the new top to the
         * old one in initialize.
         */
        private float offsetY;
        private View targetView;

        public TopOffsetAnimation(View v, float offset) {
            this.offsetY = offset;
            this.targetView = v;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float postY = offsetY;
            // The translation shrinks linearly to zero. With offsetY 40 it is 40 at time 0, 20 at
            // time 0.5 and 0 at the end.
            if (offsetY != 0) {
                postY = offsetY - offsetY * interpolatedTime;
            }
            t.getMatrix().setTranslate(0, postY);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            // initialize runs after the new layout has been applied, so subtracting the current
            // top turns the old top into a relative offset. For example, old top 100 and new top
            // 60 give 40.
            super.initialize(width, height, parentWidth, parentHeight);
            // 偏移量相对于视图当前的位置
            offsetY -= targetView.getTop();
        }
    }

    /**
     * Shows the first pay-code group as a row of logo-and-name items that are clickable through
     * HomeSection.
     */
    private class PaycodeSection extends HomeSection {

        public PaycodeSection(Context ctx, ViewGroup root) {
            super(ctx, root);
        }

        public void bindPaycode(HomeCfgResponseNew response) {
            // The top gap is hidden first and shown again only once the pay-code category has
            // data. An invalid response or an empty category therefore leaves it hidden.
            if (topGap.getVisibility() == View.VISIBLE) {
                topGap.setVisibility(View.GONE);
            }
            if (!isResponseValid(response)) {
                return;
            }
            // clear first
            getRootView().removeAllViews();

            if (!isCategoryValid(response.paycode)) {
                return;
            }

            if (topGap.getVisibility() == View.GONE) {
                topGap.setVisibility(View.VISIBLE);
            }
            // Only the first group of the pay-code category is shown; later groups are ignored.
            Item[] items = response.paycode.data[0].list;
            for (int i = 0; i < items.length; i++) {
                Item item = items[i];
                View itemView = inflateItem("wallet_home_o2o_item", getRootView(), item);
                NetImageView wallet_home_o2o_img = (NetImageView) itemView
                        .findViewById(ResUtils.id(getContext(), "wallet_home_o2o_img"));
                // The local logo is set first, so the image has a picture before, or without, a
                // remote logo.
                wallet_home_o2o_img.setImageResource(ResUtils.drawable(getContext(), "wallet_home_img_logo"));
                if (!TextUtils.isEmpty(item.logo)) {
                    wallet_home_o2o_img.setImageUrl(response.android_prefix + item.logo);
                }
                if (!TextUtils.isEmpty(item.name)) {
                    TextView wallet_home_o2o_txt = (TextView) itemView
                            .findViewById(ResUtils.id(getContext(), "wallet_home_o2o_txt"));
                    wallet_home_o2o_txt.setText(item.name);
                    // The text colour depends on the link code. Per the tracking comments below,
                    // 2048 is the pay code and 512 is barcode payment; any other code keeps the
                    // layout colour.
                    if (!TextUtils.isEmpty(item.link_addr) && item.link_addr.equals(String.valueOf(2048L)) ) {
                        wallet_home_o2o_txt.setTextColor(ResUtils.getColor(getContext(), "bd_wallet_home_o2o_text_0"));
                    } else if (!TextUtils.isEmpty(item.link_addr) && item.link_addr.equals(String.valueOf(512L))) {
                        wallet_home_o2o_txt.setTextColor(ResUtils.getColor(getContext(), "bd_wallet_home_o2o_text_1"));
                    }
                }
            }
        }

        @Override
        protected void trackItemClick(Item item) {
            Context context = getContext();
            if (item != null && context != null && !TextUtils.isEmpty(item.link_addr)) {
                String event = "";
                // 条码支付
                if (item.link_addr.equals(String.valueOf(512L))) {
                    event = "newHomePageBScanC";
                }
                // 付款码
                if (item.link_addr.equals(String.valueOf(2048L))) {
                    event = "newHomePageQRCode";
                }if (!TextUtils.isEmpty(event)) {
                    PayStatisticsUtil.onEvent(context, event);
                }
            }
        }
    }

    /**
     * Fills up to five asset cards, in the order of the first asset group, with a title, a value
     * text, a red dot and an optional corner image.
     */
    private class AssetsSection extends HomeSection {

        /**
         * The card ids are positional: item i of the first asset group is bound to the i-th card
         * found from this list.
         */
        private final String[] assetIds = new String[]{
                "wallet_home_asset_balance",
                "wallet_home_asset_bankcard",
                "wallet_home_asset_cashback",
                "wallet_home_asset_discount",
                "wallet_home_asset_history",
        };
        private ViewGroup[] assetViews = new ViewGroup[assetIds.length]; // 对应五张卡片
        /**
         * Suppresses the show and hide animations during the first full bind; bindAssets clears it
         * afterwards.
         */
        private boolean firstLoad = true;
        private String noneText = "";
        /**
         * Keyed by link code as a string, for example "32" for the balance card; a missing key
         * makes the card's value layout hide.
         */
        private final Map itemTexts = new HashMap<String, String>(); // 每个item的右侧文字内容, node [linkAddr, value]
        private final Set updatedLinks = new HashSet<String>(); // 每个需要显示红点的item 对应的linkAddr
        private final Set cornerLinks = new HashSet<String>(); // 每个需要显示new标签的item 对应的linkAddr

        public AssetsSection(Context ctx, ViewGroup root) {
            super(ctx, root);
            for (int i = 0; i < assetIds.length; i++) {
                assetViews[i] = (ViewGroup) root.findViewById(ResUtils.id(getContext(), assetIds[i]));
            }
            noneText = ResUtils.getString(getContext(), "wallet_home_none");
        }

        @Override
        protected void trackItemClick(Item item) {
            Context context = getContext();
            if (item != null && context != null && !TextUtils.isEmpty(item.link_addr)) {
                String event = "";
                // 零钱统计
                if (item.link_addr.equals(String.valueOf(32L))) {
                    event = "newHomeClickBalance";
                }
                // 银行卡统计
                if (item.link_addr.equals(String.valueOf(4L))) {
                    event = "newHomeClickCards";
                }
                // 返现明细
                if (item.link_addr.equals(String.valueOf(8192L))) {
                    event = "newHomeClickCashBack";
                }
                // 优惠券
                if (item.link_addr.equals(String.valueOf(64L))) {
                    event = "newHomeClickCoupon";
                }
                // 交易记录
                if (item.link_addr.equals(String.valueOf(16L))) {
                    event = "newHomeClickTradeList";
                }
                if (!TextUtils.isEmpty(event)) {
                    PayStatisticsUtil.onEvent(context, event);
                }
            }
        }
        // 对用户信息做初步处理
        private void refreshUserState(User user) {
            // All three collections are rebuilt on every bind, so stale texts and dots from an
            // earlier reply do not survive.
            if (!this.itemTexts.isEmpty()) {
                this.itemTexts.clear();
            }
            if (this.updatedLinks != null) {
                this.updatedLinks.clear();
            }
            if (this.cornerLinks != null) {
                this.cornerLinks.clear();
            }
            // Only a logged-in user gets texts, dots or corners; otherwise all three stay empty
            // and every card shows just its title.
            if (user != null && "1".equals(user.is_login)) {
                // Two cases follow. Without a bound card recorded in preferences, every card gets
                // a text. With one recorded, only corners and red dots are computed and the texts
                // stay empty.
                if (!PayPreferences.hasBoundCard(this.getContext())) {
                    // These defaults show for any field the reply lacks: "0" for balance, a
                    // bind-card prompt for bank cards, and the "none" text for the other three.
                    this.itemTexts.put(String.valueOf(32L), "0");
                    this.itemTexts.put(String.valueOf(4L), ResUtils.getString(getContext(), "wallet_home_bindcard"));
                    this.itemTexts.put(String.valueOf(8192L), noneText);
                    this.itemTexts.put(String.valueOf(64L), noneText);
                    this.itemTexts.put(String.valueOf(16L), noneText);
                    // A card gets a corner image when its item in the first asset group has
                    // has_corner "1".
                    if (WalletHomeActivityNew.this.homeConfig != null && WalletHomeActivityNew.this.homeConfig.assets != null
                            && WalletHomeActivityNew.this.homeConfig.assets.data != null
                            && WalletHomeActivityNew.this.homeConfig.assets.data.length > 0
                            && WalletHomeActivityNew.this.homeConfig.assets.data[0].list != null
                            && WalletHomeActivityNew.this.homeConfig.assets.data[0].list.length > 0) {
                        for (int i = 0; i < WalletHomeActivityNew.this.homeConfig.assets.data[0].list.length; i++) {
                            if (!TextUtils.isEmpty(WalletHomeActivityNew.this.homeConfig.assets.data[0].list[i].has_corner)
                                    && WalletHomeActivityNew.this.homeConfig.assets.data[0].list[i].has_corner.equals("1")) {
                                this.cornerLinks.add(String.valueOf(
                                        WalletHomeActivityNew.this.homeConfig.assets.data[0].list[i].link_addr));
                            }
                        }

                    }
                    // balance
                    if (user.balance != null && user.balance.hasCanAmount()) {
                        // Replaces the "0" default with the available amount, converted by
                        // fen2Yuan and inserted into the yuan format string.
                        this.itemTexts.put(String.valueOf(32L),
                                String.format(ResUtils.getString(getContext(), "bd_wallet_yuan"),
                                        StringUtils.fen2Yuan(user.balance.getCanAmount())));
                        LogUtil.d("initConfigData. time = " + user.balance.recv_create_time + ", old time = "
                                + HomePrefs.getNewBalanceTime(getContext()));
                        if (!TextUtils.isEmpty(user.balance.recv_create_time)
                                && !HomePrefs.getNewBalanceTime(getContext()).equals(user.balance.recv_create_time)) {
                        }
                    }
                    // cash back
                    if (user.cashback != null && user.cashback.hasCashBack()) {
                        this.itemTexts.put(String.valueOf(8192L),
                                String.format(ResUtils.getString(getContext(), "bd_wallet_yuan"),
                                        StringUtils.fen2Yuan(user.cashback.total_amount)));
                    }
                    // card num
                    if (user.bind_card_num > 0) {
                        // Shown only for a positive card count, which replaces the bind-card
                        // prompt.
                        this.itemTexts.put(String.valueOf(4L),
                                String.format(ResUtils.getString(getContext(), "wallet_card_num"),
                                        user.bind_card_num));
                    }
                    // coupon
                    if (user.coupon != null) {
                        // An unparsable count is treated as 0 and leaves the "none" text. A
                        // positive count gets the usable-coupon text.
                        long count = this.parseLongOr(user.coupon.coupon_count, 0l);
                        if (count > 0) {
                            this.itemTexts.put(String.valueOf(64L),
                                    String.format(ResUtils.getString(getContext(), "wallet_home_coupon_canuse"), count));
                            if (!TextUtils.isEmpty(user.coupon.coupon_time)
                                    && this.parseLongOr(HomePrefs.getNewCouponTime(getContext()), 0l) < this.parseLongOr(user.coupon.coupon_time, 0l)) {
                                this.updatedLinks.add(String.valueOf(64L));
                            }
                        }
                    }
                    // transation
                    if (user.transation != null) {
                        long recvCount = this.parseLongOr(user.transation.receivebale_count, 0l);
                        long transCount = this.parseLongOr(user.transation.transation_count, 0l);
                        // A positive receivable count takes precedence over the transaction count;
                        // with both 0, the "none" default stays.
                        if (recvCount > 0) {
                            this.itemTexts.put(String.valueOf(16L),
                                    ResUtils.getString(getContext(), "wallet_home_receiveble"));
                        } else if (transCount > 0) {
                            this.itemTexts.put(String.valueOf(16L),
                                    String.format(ResUtils.getString(getContext(), "wallet_home_bi"), transCount));
                        }
                    }
                } else {
                    // With a bound card recorded, the corner markers are collected the same way as
                    // in the other branch.
                    if (WalletHomeActivityNew.this.homeConfig != null && WalletHomeActivityNew.this.homeConfig.assets != null
                            && WalletHomeActivityNew.this.homeConfig.assets.data != null
                            && WalletHomeActivityNew.this.homeConfig.assets.data.length > 0
                            && WalletHomeActivityNew.this.homeConfig.assets.data[0].list != null
                            && WalletHomeActivityNew.this.homeConfig.assets.data[0].list.length > 0) {
                        for (int i = 0; i < WalletHomeActivityNew.this.homeConfig.assets.data[0].list.length; i++) {
                            if (!TextUtils.isEmpty(WalletHomeActivityNew.this.homeConfig.assets.data[0].list[i].has_corner)
                                    && WalletHomeActivityNew.this.homeConfig.assets.data[0].list[i].has_corner.equals("1")) {
                                this.cornerLinks.add(String.valueOf(
                                        WalletHomeActivityNew.this.homeConfig.assets.data[0].list[i].link_addr));
                            }
                        }

                    }
                    // balance
                    if (user.balance != null && user.balance.hasCanAmount()) {
                        LogUtil.d("initConfigData. time = " + user.balance.recv_create_time + ", old time = "
                                + HomePrefs.getNewBalanceTime(getContext()));
                        // Here the balance dot is shown whenever the server time differs from the
                        // stored one, not only when it is later.
                        if (!TextUtils.isEmpty(user.balance.recv_create_time)
                                && !HomePrefs.getNewBalanceTime(getContext()).equals(user.balance.recv_create_time)) {
                            this.updatedLinks.add(String.valueOf(32L));
                        }
                    }
                    // coupon
                    if (user.coupon != null) {
                        long count = this.parseLongOr(user.coupon.coupon_count, 0l);
                        if (count > 0) {
                            // Same coupon red-dot rule as above, for the case where no texts are
                            // filled in.
                            if (!TextUtils.isEmpty(user.coupon.coupon_time)
                                    && this.parseLongOr(HomePrefs.getNewCouponTime(getContext()), 0l) < this.parseLongOr(user.coupon.coupon_time, 0l)) {
                                this.updatedLinks.add(String.valueOf(64L));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns the default for an empty string or text that is not a number: "42" gives 42,
         * while "" and "4x" both give defval.
         */
        private long parseLongOr(String value, long defval) {
            long result = defval;
            if (!TextUtils.isEmpty(value)) {
                try {
                    result = Long.valueOf(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Updates one card from its title and value. It animates the value appearing or
         * disappearing and slides the title to its new position.
         */
        private void bindAssetView(ViewGroup rootView, String title, String value, boolean isMain,
                                  boolean updated, boolean hasCorner, String cornerUrl) {
            View titleLayout = rootView.findViewById(ResUtils.id(getContext(), "wallet_home_asset_title_layout"));
            View valueLayout = rootView.findViewById(ResUtils.id(getContext(), "wallet_home_asset_value_layout"));
            TextView titleView = (TextView) rootView.findViewById(ResUtils.id(getContext(), "wallet_home_asset_title"));
            View point = rootView.findViewById(ResUtils.id(getContext(), "wallet_home_asset_point"));
            TextView valueView = (TextView) rootView.findViewById(ResUtils.id(getContext(), "wallet_home_asset_value"));
            TextView valueBg = (TextView) rootView.findViewById(ResUtils.id(getContext(), "wallet_home_asset_value_bg"));
            NetImageView newImage = (NetImageView) rootView.findViewById(ResUtils.id(getContext(), "wallet_asset_new"));
            titleView.setText(title);
            // The red dot follows the updated flag on every bind.
            point.setVisibility(updated ? View.VISIBLE : View.GONE);

            // The corner image needs both the flag and an address. The address is resolved against
            // the config's Android prefix.
            if (!TextUtils.isEmpty(cornerUrl) && hasCorner) {
                newImage.setVisibility(View.VISIBLE);
                newImage.setImageUrl(WalletHomeActivityNew.this.homeConfig.android_prefix + cornerUrl);
            } else {
                newImage.setVisibility(View.GONE);
            }

            boolean needAnimate = false;
            // An empty value hides the value layout. The shrink animation runs only if the layout
            // was visible and this is not the first load.
            if (TextUtils.isEmpty(value)) {
                if (valueLayout.getVisibility() == View.VISIBLE) {
                    valueLayout.setVisibility(View.GONE);
                    needAnimate = !firstLoad;

                    if (needAnimate) {
                        ScaleAnimation anim = new ScaleAnimation(1f, 0f, 1f, 0f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setDuration(500);
                        valueLayout.startAnimation(anim);
                    }
                }
            } else {
                // The number gets the highlight colour. The rest of the value gets the same colour
                // unless it is the "none" text. Sizes apply only to main cards: 34dp for the
                // number and 19dp for the rest.
                valueView.setText(SpanHelper.highlightNumbers(getContext(), value,
                        "bd_wallet_home_text_highlight_dark",
                        value.equals(noneText) ? null : "bd_wallet_home_text_highlight_dark",
                        isMain ? 34 : 0, isMain ? 19 : 0));
                // Background setup and the grow animation happen only when the layout goes from
                // hidden to visible; a visible layout just gets new text.
                if (valueLayout.getVisibility() != View.VISIBLE) {
                    valueLayout.setVisibility(View.VISIBLE);
                    // 处理value背景，使文字部分撑大
                    if (isMain) {
                        // A single space at 34dp makes the background view as tall as the main
                        // number. Non-main cards clear it.
                        SpannableStringBuilder builder = new SpannableStringBuilder(" ");
                        builder.setSpan(new AbsoluteSizeSpan(34, true), 0, 1,
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        valueBg.setText(builder);
                    } else {
                        valueBg.setText(null);
                    }
                    needAnimate = !firstLoad;

                    if (needAnimate) {
                        ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setDuration(500);
                        valueLayout.startAnimation(anim);
                    }
                }
            }
            // 添加重新布局的动画
            if (needAnimate) {
                // The offset passed here is the title's top before the re-layout;
                // TopOffsetAnimation.initialize subtracts the new top from it.
                TopOffsetAnimation anim = new TopOffsetAnimation(titleLayout, titleLayout.getTop());
                anim.setDuration(500);
                titleLayout.startAnimation(anim);
            }
        }

        public void bindAssets(HomeCfgResponseNew response) {
            // The whole section stays hidden unless the response is valid and has asset data.
            getRootView().setVisibility(View.GONE);
            if (!isResponseValid(response)) {
                return;
            }
            // User state is refreshed before the category check, so the collections are reset even
            // when no cards are bound.
            refreshUserState(response.user);
            if (!isCategoryValid(response.assets)) {
                return;
            }
            getRootView().setVisibility(View.VISIBLE);
            Item[] items = response.assets.data[0].list;
            // Binds at most min(item count, 5) cards; the first two are treated as main cards with
            // the larger text.
            for (int i = 0; i < items.length && i < assetViews.length; i++) {
                bindAssetView(assetViews[i], items[i].name, (String) itemTexts.get(items[i].link_addr),
                        i < 2, updatedLinks.contains(items[i].link_addr), cornerLinks.contains(items[i].link_addr), items[i].corner_addr);
                // The item is stored as the card's tag, which HomeSection.onClick reads when
                // dispatching.
                assetViews[i].setTag(items[i]);
                assetViews[i].setOnClickListener(this);
            }
            // Set only after a bind that reached the cards. Early returns leave it true, so
            // animations stay off until the first real bind.
            firstLoad = false;
        }
    }

    /**
     * Builds the service area as a stack of four-column grids, one per group of sdk_life, with the
     * banner inserted before the group at its position.
     */
    private class ServiceSection extends HomeSection {

        public ServiceSection(Context ctx, ViewGroup root) {
            super(ctx, root);
        }

        public void bindServices(HomeCfgResponseNew response) {
            if (!isResponseValid(response)) {
                return;
            }
            // Cleared on every bind, so the banner and grids are rebuilt rather than appended.
            getRootView().removeAllViews();
            // With no service groups, only a banner is added when one is open and has data.
            if (!isCategoryValid(response.sdk_life)) {
                if (getBannerPosition(response.banner) >= 0) {
                    addBanner(response.banner, response.android_prefix);
                }
                return;
            }

            Group[] groups = response.sdk_life.data;
            // Runs one step past the last group, so a banner position equal to the group count
            // puts the banner after all groups. For 3 groups and position 1 the order is group 0,
            // banner, group 1, group 2; a negative or larger position shows no banner.
            for (int i = 0; i <= groups.length; i++) {
                // insert banner
                if (getBannerPosition(response.banner) == i) {
                    addBanner(response.banner, response.android_prefix);
                }

                if (i < groups.length) {
                    // insert group
                    inflateLayout("wallet_home_outer_horizontal_gap");
                    addServiceGroup(groups[i], response.android_prefix);
                    inflateLayout("wallet_home_outer_horizontal_seperator");
                }
            }
        }

        private void addServiceGroup(Group group, String prefix) {
            // The 2-pixel spacing lets the separator background show between cells as grid lines.
            // Empty cells in the last row get the normal item colour.
            GridLayout groupView = new GridLayout(getContext());
            groupView.setColumnCount(4);
            groupView.setHorizontalSpacing(2);
            groupView.setVerticalSpacing(2);
            groupView.setBackgroundColor(ResUtils.getColor(getContext(), "bd_wallet_home_inner_separator"));
            groupView.setEmptyAreaColor(ResUtils.getColor(getContext(), "bd_wallet_home_item_normal_bg"));
            getRootView().addView(groupView);

            Item[] items = group.list;
            // A null list adds an empty grid, and null entries are skipped.
            for (int i = 0; items != null && i < items.length; i++) {
                Item item = items[i];
                if (item == null) {
                    continue;
                }
                View itemView = inflateItem("wallet_home_service_item_new", groupView, item);
                // The local logo is set first so the icon has a picture before the remote logo
                // arrives. Items without a logo keep the layout's icon.
                if (!TextUtils.isEmpty(item.logo)) {
                    ((NetImageView) itemView.findViewById(ResUtils.id(getContext(), "wallet_service_icon"))).
                            setImageResource(ResUtils.drawable(getContext(), "wallet_home_img_logo"));
                    ((NetImageView) itemView.findViewById(ResUtils.id(getContext(), "wallet_service_icon")))
                            .setImageUrl(prefix + item.logo);
                }
                if (!TextUtils.isEmpty(item.name)) {
                    ((TextView) itemView.findViewById(ResUtils.id(getContext(), "wallet_service_type"))).setText(item.name);
                }
                // Corner choices: "1" with an address shows the remote image, "-1" shows the
                // built-in "new" drawable, and anything else hides the corner.
                if ("1".equals(item.has_corner) && !TextUtils.isEmpty(item.corner_addr)) {
                    ((NetImageView) itemView.findViewById(ResUtils.id(getContext(), "wallet_service_new")))
                            .setImageUrl(prefix + item.corner_addr);
                    itemView.findViewById(ResUtils.id(getContext(), "wallet_service_new")).setVisibility(View.VISIBLE);
                } else if ("-1".equals(item.has_corner)) {
                    ((NetImageView) itemView.findViewById(ResUtils.id(getContext(), "wallet_service_new")))
                            .setImageResource(ResUtils.drawable(getContext(), "wallet_home_service_new"));
                    itemView.findViewById(ResUtils.id(getContext(), "wallet_service_new")).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(ResUtils.id(getContext(), "wallet_service_new")).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Returns -1 when the user has closed the banner (stored status 1) or the banner has no
         * data. Otherwise it returns the first group's group_pos.
         */
        private int getBannerPosition(Category banner) {
            if (1 == HomePrefs.getBannerStatus(getContext())) {
                LogUtil.d(TAG, this.getClass().getName() + ": banner is closed.");
                return -1;
            } else {
                if (!isCategoryValid(banner)) {
                    return -1;
                }
                return banner.data[0].group_pos;
            }
        }

        private void addBanner(Category response, String prefix) {
            // Checked again so that a closed or empty banner adds nothing, even if the caller
            // already checked.
            if (getBannerPosition(response) < 0) {
                return;
            }

            Item[] bannerItems = response.data[0].list;

            View bannerView = inflateItem("wallet_home_banner", getRootView(), null);
            final FocusImageViewGroup banner = (FocusImageViewGroup) bannerView
                    .findViewById(ResUtils.id(getContext(), "wallet_home_banner_gallery"));
            final LinearLayout indicators = (LinearLayout) bannerView
                    .findViewById(ResUtils.id(getContext(), "wallet_home_banner_indicators"));
            ImageView closeButton = (ImageView) bannerView
                    .findViewById(ResUtils.id(getContext(), "wallet_home_banner_close"));

            // The close button carries the banner view in its tag. Clicking hides the banner and
            // stores status 1, so later renders skip it.
            closeButton.setTag(bannerView);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag instanceof View) {
                        ((View) tag).setVisibility(View.GONE);
                        HomePrefs.setBannerStatus(v.getContext(), 1);
                        PayStatisticsUtil.onEvent(getContext(), "newHomePageAdClose");
                    }
                }
            });
            // 修正布局尺寸
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
            int displayWidth = DisplayUtils.getDisplayWidth(getContext());
            // PS 图高宽比
            int bannerHeight = displayWidth * 135 / 720;
            if (params == null) {
                params = new FrameLayout.LayoutParams(displayWidth, bannerHeight);
            } else {
                params.width = displayWidth;
                params.height = bannerHeight;
            }
            banner.setLayoutParams(params);
            banner.setFocusConfigInfo(bannerItems, prefix);

            // 处理指示器
            int selector = ResUtils.drawable(getContext(), "wallet_home_indicators");
            LinearLayout.LayoutParams indicatorParams =
                    new LinearLayout.LayoutParams(DisplayUtils.dip2px(getContext(), 8),
                            DisplayUtils.dip2px(getContext(), 8));
            // Indicators appear only for two or more banner items. The first one starts selected.
            if (bannerItems.length > 1) {
                for (int i = 0; i < bannerItems.length; i++) {
                    View indV = new View(getContext());
                    indV.setBackgroundResource(selector);
                    indV.setSelected(i == 0);
                    indicators.addView(indV, indicatorParams);
                    // A fresh params object is made after each add because the previous one now
                    // belongs to the added view. All indicators after the first get a 10dp left
                    // margin.
                    indicatorParams = new LinearLayout.LayoutParams(indicatorParams.width, indicatorParams.height);
                    indicatorParams.leftMargin = DisplayUtils.dip2px(getContext(), 10);
                }
                indicators.setVisibility(View.VISIBLE);
            } else {
                indicators.setVisibility(View.GONE);
            }
            // 同步指示器的选中状态
            banner.setCurrFocusImagePos(new FocusImageViewGroup.OnFocusChangedListener() {
                @Override
                public void onFocusChanged(int pos, int count) {
                    for (int i = 0; i < count; i++) {
                        if (indicators.getChildAt(i) != null) {
                            indicators.getChildAt(i).setSelected(i == pos);
                        }
                    }
                }
            });
        }

        @Override
        protected void trackItemClick(Item item) {
            Context context = getContext();
            if (item != null && context != null && !TextUtils.isEmpty(item.name)) {
                PayStatisticsUtil.onEvent(context, "newHomePageService", null, item.name);
            }
        }

    }

    /**
     * Shared base for the three sections. It holds the context and root view, inflates tagged
     * items, validates responses and handles every item click.
     */
    private abstract class HomeSection implements View.OnClickListener {

        private Context context;
        private ViewGroup rootGroup;
        /**
         * Created on first use by either inflate helper.
         */
        private LayoutInflater inflater;

        public HomeSection(Context ctx, ViewGroup root) {
            context = ctx;
            rootGroup = root;
        }

        protected Context getContext() {
            return context;
        }

        protected ViewGroup getRootView() {
            return rootGroup;
        }

        /**
         * Inflates with attachToRoot false and then adds the view to parent explicitly. Only views
         * bound to an Item get that item as a tag and this section as click listener; the banner
         * passes null and gets neither.
         */
        protected View inflateItem(String layoutName, ViewGroup parent, Item item) {
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }
            View inflate = inflater.inflate(ResUtils.layout(context, layoutName), parent, false);
            if (item != null) {
                inflate.setTag(item);
                inflate.setOnClickListener(this);
            }
            parent.addView(inflate);
            return inflate;
        }

        protected void inflateLayout(String layoutName) {
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }
            // Unlike inflateItem, the layout is attached straight to the section root and the
            // inflated view is not returned.
            inflater.inflate(ResUtils.layout(context, layoutName), getRootView());
        }

        /**
         * Logs and returns false when the context, root view or response is null; each bind method
         * returns early on false.
         */
        protected boolean isResponseValid(HomeCfgResponseNew response) {
            if (context == null) {
                LogUtil.errord(TAG, this.getClass().getName() + ": mContext is null.");
                return false;
            }
            if (rootGroup == null) {
                LogUtil.errord(TAG, this.getClass().getName() + ": mRootViewGroup is null.");
                return false;
            }
            if (response == null) {
                LogUtil.errord(TAG, this.getClass().getName() + ": response is null.");
                return false;
            }
            return true;
        }

        /**
         * A null category is logged. A category whose hasData is false is rejected without a log.
         */
        protected boolean isCategoryValid(Category category) {
            if (category == null) {
                LogUtil.errord(TAG, this.getClass().getName() + ": Category is null.");
                return false;
            } else if (!category.hasData()) {
                return false;
            }
            return true;
        }

        protected abstract void trackItemClick(Item item);

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            LogUtil.d(TAG, this.getClass().getName() + ": onClick. v = " + v + ", tag = " + tag);
            if (tag != null && tag instanceof Item) {
                Item item = (Item) tag;
                boolean isSuccess = false;
                // track
                trackItemClick(item);
                // Remove reddot
                if (!TextUtils.isEmpty(item.link_addr)
                        && item.link_addr.equals(String.valueOf(32L))) {
                    if (homeConfig != null && homeConfig.user != null && homeConfig.user.balance != null
                            && !TextUtils.isEmpty(homeConfig.user.balance.recv_create_time)) {
                        HomePrefs.setNewBalanceTime(context, homeConfig.user.balance.recv_create_time);
                    }
                } else if (!TextUtils.isEmpty(item.link_addr)
                        && item.link_addr.equals(String.valueOf(64L))) {
                    if (homeConfig != null && homeConfig.user != null && homeConfig.user.coupon != null
                            && !TextUtils.isEmpty(homeConfig.user.coupon.coupon_time)) {
                        HomePrefs.setNewCouponTime(context, homeConfig.user.coupon.coupon_time);
                    }
                }
                // Type "3" opens a wallet service by its link code and needs no network check.
                if ("3".equals(item.type) && !TextUtils.isEmpty(item.link_addr)) {
                    BaiduWallet.getInstance().gotoWalletService(context, item.link_addr, "");
                    isSuccess = true;
                } else if ("1".equals(item.type) && !TextUtils.isEmpty(item.link_addr)) {
                    // Types "1" and "2" need a network connection. Without one a toast is shown
                    // and the method returns before the recommend record is written.
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
                        return;
                    }
                    Intent intent = new Intent(context, LightappBrowseActivity.class);
                    // Type "1" opens link_addr as a URL in the light-app browser.
                    intent.putExtra("jump_url", item.link_addr);
                    context.startActivity(intent);
                    isSuccess = true;
                } else if ("2".equals(item.type) && !TextUtils.isEmpty(item.link_addr)) {
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        GlobalUtils.toast(context, ResUtils.getString(context, "ebpay_no_network"));
                        return;
                    }
                    // Type "2" passes link_addr to the wallet's startPage.
                    BaiduWallet.getInstance().startPage(context, item.link_addr);
                    isSuccess = true;
                }
                // Only a click that actually navigated records the item name as recommended.
                // Unknown types or an empty link do nothing beyond tracking and clearing red dots.
                if (isSuccess) {
                    HomePrefs.setRecommend(context, item.name, 1);
                }
            }
        }
    }
}
