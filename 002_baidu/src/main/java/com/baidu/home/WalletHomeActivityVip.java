/*
 * Builds the wallet home screen and keeps it in step with a JSON home config: a user header, an
 * asset panel, a pay-code grid and service groups, each with an optional banner. On create it
 * reads a cached or bundled config, merges in the per-user part and draws it. On every resume it
 * syncs the login session and sends a network request that carries the fingerprint of each section
 * already held. Responses are merged into the shared homeConfig, checked, stored and redrawn;
 * otherwise the screen falls back to the local files. The three inner sections read homeConfig
 * through the outer instance and route item clicks through one handler in their base class.
 */
package com.baidu.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.home.beans.VipConfigBean;
import com.baidu.home.beans.WalletHomeBeanFactory;
import com.baidu.home.datamodel.HomeCfgResponseVip;
import com.baidu.home.datamodel.HomeCfgResponseVip.CashBack;
import com.baidu.home.datamodel.HomeCfgResponseVip.Category;
import com.baidu.home.datamodel.HomeCfgResponseVip.Group;
import com.baidu.home.datamodel.HomeCfgResponseVip.Item;
import com.baidu.home.datamodel.HomeCfgResponseVip.User;
import com.baidu.home.prefs.HomePrefs;
import com.baidu.home.ui.widget.FocusImageViewGroup;
import com.baidu.home.ui.widget.GridLayout;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.storage.PayPreferences;
import com.baidu.paysdk.ui.LightappBrowseActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.api.ILoginBackListener;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * 钱包主导航页，所有入口都从这里进入.
 */
public class WalletHomeActivityVip extends PluginBeanActivity implements View.OnClickListener {

    /**
     * TAG serves three purposes: the statistics page name in onPause and onResume, the owner key
     * passed to the bean factory in requestBeans, and the key onDestroy uses to remove those
     * beans.
     */
    private static final String TAG = WalletHomeActivityVip.class.getSimpleName();

    // 顶部用户信息、安全提示框.
    private ScrollView contentScroll;
    private TextView topGapText;

    private FrameLayout userLayout;
    private TextView userTitleText;
    private TextView userLevelText;
    private TextView userNameText;
    private NetImageView userBgImage;
    private TextView cashbackText;
    private Button loginButton;

    /**
     * shadingText shows the top tip built in refreshViews, with the first run of digits or dots
     * coloured by TextHighlighter.
     */
    private TextView shadingText;

    // 静默天数、资产、快捷支付、服务.
    private AssetPanel assetSection;
    /**
     * The three sections each keep their own container and rebuild its content from homeConfig
     * each time refreshViews runs.
     */
    private PaycodeSection paycodeSection;
    private ServiceSection serviceSection;

    // 获取到的服务配置信息的拷贝.
    private HomeCfgResponseVip homeConfig;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The order here matters. initViews must find every view before loadConfig runs, because
        // loadConfig ends in refreshViews, which writes into the header views and the section
        // containers.
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate.");
        setContentView(ResUtils.layout(mAct, "wallet_home_main_vip"));
        initActionBar();
        initViews();

        // 打开钱包时判断是否有插件配置信息需要从服务器上拉取下来.
        if (BeanConstants.IS_WALLET_PLUGIN) {
            try {
                // A failure in the plugin-config fetch is only printed, so the home screen still
                // goes on to load its own config below.
                PluginUpgradeUtils.getInstance().getPluginConfigFromServer(mAct, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 先从本地cache中拿原始的配置.
        loadConfig();
    }

    private void initActionBar() {
        // The action bar's second right zone shows the safe-pay notice text and opens the
        // security-center service through the wallet API.
        initHomeActionBar("ebpay_bd_my_wallet");
        BdActionBar bar = (BdActionBar) findViewById(ResUtils.id(mAct, "bdactionbar"));
        bar.setRightImgZone2NotifyText(ResUtils.getString(mAct, "wallet_home_safe_pay"));
        bar.setRightImgZone2OnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaiduWallet.getInstance().accessWalletService(v.getContext(), BaiduWallet.SERVICE_ID_SECURITY_CENETR, "");
            }
        });
    }

    private void initViews() {
        // All three containers are looked up by resource name. AssetPanel resolves its four cells
        // at once in its constructor, while the other two sections only store their container
        // until they bind.
        ViewGroup paycodeLayout = (ViewGroup) findViewById(ResUtils.id(mAct, "wallet_home_paycode_layout"));
        ViewGroup serviceLayout = (ViewGroup) findViewById(ResUtils.id(mAct, "wallet_home_service_layout"));
        ViewGroup assetLayout = (ViewGroup) findViewById(ResUtils.id(mAct, "wallet_home_asset_layout"));

        assetSection = new AssetPanel(mAct, assetLayout);
        paycodeSection = new PaycodeSection(mAct, paycodeLayout);
        serviceSection = new ServiceSection(mAct, serviceLayout);

        initUserViews();

        shadingText = (TextView) findViewById(ResUtils.id(mAct, "wallet_home_shading"));
        contentScroll = (ScrollView) findViewById(ResUtils.id(mAct, "wallet_home_content"));
        topGapText = (TextView) findViewById(ResUtils.id(mAct, "wallet_home_topgap"));

        // When the wallet host does not handle the feedback request itself
        // (handleWalletRequestForFeedBack returns false), this opens the feedback page in the
        // light-app browser, passed through the jump_url extra.
        findViewById(ResUtils.id(mAct, "wallet_home_feedback")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!BaiduWallet.getInstance().handleWalletRequestForFeedBack()) {
                    Intent itent = new Intent(mAct, LightappBrowseActivity.class);
                    itent.putExtra("jump_url",
                            "http://feedback.example/?m=Client&a=postView&appid=YOUR_APP_ID&hasRt=false");
                    startActivity(itent);
                }
            }
        });
    }

    /**
     * 初始化登示用户成功后  用户的信息.
     */
    private void initUserViews() {
        // These header views are filled by bindTitleInfo; userBgImage can load a network image or
        // fall back to a drawable.
        userLayout = (FrameLayout) findViewById(ResUtils.id(mAct, "wallet_home_user_layout"));
        userTitleText = (TextView) findViewById(ResUtils.id(mAct, "wallet_home_user_title"));
        userLevelText = (TextView) findViewById(ResUtils.id(mAct, "wallet_home_user_level"));
        userNameText = (TextView) findViewById(ResUtils.id(mAct, "wallet_home_user_name"));
        userBgImage = (NetImageView) findViewById(ResUtils.id(mAct, "wallet_home_user_bg"));
        cashbackText = (TextView) findViewById(ResUtils.id(mAct, "wallet_home_user_cashback"));
        loginButton = (Button) findViewById(ResUtils.id(mAct, "wallet_home_login"));

        // All three header views share this activity's onClick, which tells them apart by
        // comparing view identity.
        cashbackText.setOnClickListener(this);
        userLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the statistics page that onResume opened under the same TAG.
        PayStatisticsUtil.onPageEnd(mAct, TAG);
    }


    @Override
    public void onResume() {
        super.onResume();

        PayStatisticsUtil.onPageStart(mAct, TAG);

        // The session is synced before requestBeans so the request and the later isLogin checks in
        // bindTitleInfo see the current login state. Running this on every resume means coming
        // back from a login or service screen triggers a fresh fetch.
        syncAccountLogin(mAct);
        BeanConstants.mHasHomePage = false;
        requestBeans();
    }

    /**
     * 登录状态同步. AccountManager包相当于一个全局的session, 包含有用户名、bduss，ptoken, 是否已登录，该session的信息被广泛应用
     */
    private void syncAccountLogin(Context context) {
        // This copies the wallet API's login state into AccountManager. When logged in, the login
        // type and token are saved; otherwise the session is cleared. Without this, loadConfig and
        // bindTitleInfo could choose the logged-in or logged-out path from stale data.
        if (BaiduWallet.getInstance().isLogin()) {
            AccountManager.getInstance(context).saveBdussOrToken(BaiduWallet.getInstance().getLoginType(),
                    BaiduWallet.getInstance().getLoginToken());
        } else {
            AccountManager.getInstance(context).logout();
        }
    }


    /**
     * 加载本地的配置，service.cfg.
     */
    private void loadConfig() {
        // Sources are tried in order. First the cache file; if it is missing, empty, unparsable or
        // fails doCheckValidity, the bundled assets/service.cfg is used instead. Both general
        // sources have title_info3 cleared, so only the per-user cache, keyed by uid, can supply
        // the header info and user block. Any IO or JSON error is printed, and the method
        // continues with whatever homeConfig already holds.
        String filePath = mAct.getCacheDir() + "/" + "service.cfg";
        // useAssets stays true unless the cache file exists and gives a config that passes
        // doCheckValidity.
        boolean useAssets = true;

        File configFile = new File(filePath);
        Reader reader = null;
        InputStream inputStream = null;
        try {
            if (configFile.exists() && configFile.isFile()) {
                reader = new FileReader(configFile);
                String localConfig = FileCopyUtils.copyToString(reader);
                if (!TextUtils.isEmpty(localConfig)) {
                    homeConfig = JsonUtils.fromJson(localConfig, HomeCfgResponseVip.class);
                    // 不使用缓存的顶部标题信息.
                    homeConfig.title_info3 = null;
                }


                // An unparsable or invalid cache file is deleted here, so later loads skip it and
                // go straight to the bundled file.
                if (homeConfig != null && homeConfig.doCheckValidity()) {
                    useAssets = false;
                } else {
                    configFile.delete();
                }
            }
            // This branch overwrites homeConfig only when the bundled file is non-empty; otherwise
            // any earlier value is kept.
            if (useAssets) {
                inputStream = mAct.getAssets().open("service.cfg");
                reader = new InputStreamReader(inputStream);
                String localConfig = FileCopyUtils.copyToString(reader);
                if (!TextUtils.isEmpty(localConfig)) {
                    homeConfig = JsonUtils.fromJson(localConfig, HomeCfgResponseVip.class);
                    // 不使用工程中assets中的顶部标题信息
                    homeConfig.title_info3 = null;
                }

            }
            // The per-user cache is read only with an active session. It supplies just title_info3
            // and user; every other section in it is ignored.
            if (AccountManager.getInstance(mAct).isLogin()) {
                String userConfig = HomeCacheUtils.loadDecodedConfig(mAct,
                        PayPreferences.getUid(mAct));
                if (!TextUtils.isEmpty(userConfig)) {
                    HomeCfgResponseVip homeCfgResponse = JsonUtils.fromJson(userConfig,
                            HomeCfgResponseVip.class);
                    // Both configs must exist. If only the user cache parsed, its data is dropped
                    // rather than adopted as the whole config.
                    if (homeCfgResponse != null && homeConfig != null) {
                        homeConfig.title_info3 = homeCfgResponse.title_info3;
                        homeConfig.user = homeCfgResponse.user;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closing happens in finally so it runs even after an exception; each close failure is
            // only printed, so one failure does not stop the other close.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Drawing happens only when some source parsed. combineResponse receives the config as
        // both target and source before refreshViews checks it again.
        if (homeConfig != null) {
            homeConfig.combineResponse(mAct, homeConfig);
            refreshViews();
        }
    }


    /**
     * 拉取网络配置.
     */
    private void requestBeans() {
        // The bean is created under TAG, so onDestroy can remove it later.
        VipConfigBean bean = (VipConfigBean) WalletHomeBeanFactory.getInstance().getBean(
                mAct, WalletHomeBeanFactory.BEAN_ID_HOME_CFG_VIP, TAG);

        // For each of the five sections, the stored fingerprint is sent only when that section has
        // a non-empty data array; otherwise null is sent. For example, paycode3 with data of
        // length 0 gives setPaycode3(null). When homeConfig is null, no setter is called at all.
        if (homeConfig != null) {
            if (homeConfig.paycode3 != null && homeConfig.paycode3.data != null && homeConfig.paycode3.data.length > 0) {
                bean.setPaycode3(homeConfig.paycode3.fingerprint);
            } else {
                bean.setPaycode3(null);
            }

            if (homeConfig.title_info3 != null && homeConfig.title_info3.data != null && homeConfig.title_info3.data.length > 0) {
                bean.setTitleInfo3(homeConfig.title_info3.fingerprint);
            } else {
                bean.setTitleInfo3(null);
            }

            if (homeConfig.banner3 != null && homeConfig.banner3.data != null && homeConfig.banner3.data.length > 0) {
                bean.setBanner3(homeConfig.banner3.fingerprint);
            } else {
                bean.setBanner3(null);
            }

            if (homeConfig.assets3 != null && homeConfig.assets3.data != null && homeConfig.assets3.data.length > 0) {
                bean.setAssets3(homeConfig.assets3.fingerprint);
            } else {
                bean.setAssets3(null);
            }

            if (homeConfig.sdk_life3 != null && homeConfig.sdk_life3.data != null && homeConfig.sdk_life3.data.length > 0) {
                bean.setSdkLife3(homeConfig.sdk_life3.fingerprint);
            } else {
                bean.setSdkLife3(null);
            }
        }
        // This activity receives the result through handleResponse on success and handleFailure on
        // error.
        bean.setResponseCallback(this);
        bean.execBean();
    }

    private void refreshViews() {
        // A missing or invalid config is replaced by a fresh read of the bundled file. That read
        // can still be null, and every binder below accepts null.
        if (homeConfig == null || !homeConfig.doCheckValidity()) {
            homeConfig = loadAssetConfig(mAct);
        }

        // When the asset section is missing, has no data array or has an empty one, only assets3
        // is copied from the bundled file; the other sections keep their current values.
        if (homeConfig != null && (homeConfig.assets3 == null || homeConfig.assets3.data == null ||
                ((homeConfig.assets3.data != null) && (homeConfig.assets3.data.length == 0)))) {
            //如果homeConfig中没有资产版块的配置，那么从asset中拿出后补充进来
            HomeCfgResponseVip tempHomeConfig = loadAssetConfig(mAct);
            if (tempHomeConfig != null)
                homeConfig.assets3 = tempHomeConfig.assets3;
        }


        // Header, assets, pay code and services are bound in that order. Each section binder
        // checks the config itself and returns early when it is null.
        bindTitleInfo(homeConfig);
        assetSection.bindAssets(homeConfig);
        paycodeSection.bindPaycode(homeConfig);
        serviceSection.bindServices(homeConfig);

        // 顶部提示设置.
        String tipContent = ResUtils.getString(mAct, "wallet_home_shading_tip_default");
        // The tip keeps the default string unless alive.days and alive.unit are both non-empty.
        // Then days is formatted into the template and unit is appended. With days "15", the
        // template's placeholder becomes 15 and buildHighlightText colours the first digit or dot
        // run in the result.
        if (homeConfig != null && homeConfig.user != null && homeConfig.user.alive != null &&
                !TextUtils.isEmpty(homeConfig.user.alive.days) && !TextUtils.isEmpty(homeConfig.user.alive.unit)) {
            tipContent = String.format(
                    ResUtils.getString(mAct, "wallet_home_shading_tip_days"),
                    homeConfig.user.alive.days);
            tipContent += homeConfig.user.alive.unit;
        }
        shadingText.setText(TextHighlighter.buildHighlightText(mAct, tipContent, "bd_wallet_home_text_highlight_dark", null, 0, 0));
    }

    /**
     * 将text转换成 int
     */
    private int parseColor(String colorToParse) throws Exception {
        // The string is read as a decimal integer, and OR with 0xFF000000 forces full alpha. For
        // example, "16711680" (0xFF0000) becomes 0xFFFF0000. Input such as "#ff0000" throws
        // NumberFormatException, which every caller catches, keeping the view's current colour.
        int color = 0XFF000000 | Integer.parseInt(colorToParse);
        return color;

    }

    /**
     * 绑定用户信息.
     */
    private void bindTitleInfo(HomeCfgResponseVip response) {
        // Two paths are chosen by the AccountManager session. When logged in, server strings are
        // shown or cleared, and the cashback line is built. When logged out, resource defaults and
        // yellow colours fill any missing field, and the login button is shown.
        if (response == null) {
            return;
        }

        HomeCfgResponseVip.GroupTitle titleInfo = response.getTitleInfo();
        BdActionBar bar = (BdActionBar) findViewById(ResUtils.id(mAct, "bdactionbar"));
        // The safe-tip text is reset to the default first, so a safe_title from an earlier bind
        // does not remain when the new config lacks one.
        bar.setTitleCenterSafeTipText(ResUtils.getString(mAct, "wallet_home_title_safe_tip"));
        // 更新顶部背景，判断是否登录
        if (AccountManager.getInstance(mAct).isLogin()) {

            // 更新标题文字
            if (titleInfo != null) {
                // 更新名称
                if (!TextUtils.isEmpty(titleInfo.user_title)) {
                    userTitleText.setText(titleInfo.user_title);
                    if (!TextUtils.isEmpty(titleInfo.user_title_color)) {
                        try {
                            int color = parseColor(titleInfo.user_title_color);
                            userTitleText.setTextColor(color);
                        } catch (Exception e) {
                            LogUtil.d(TAG, "parse color error" + titleInfo.user_title_color);
                        }
                    }
                } else {
                    // The text is set to an empty string so a name from an earlier bind is not
                    // left on screen. When logged in, there are no resource fallbacks.
                    userTitleText.setText("");
                }

                // 更新等级
                if (!TextUtils.isEmpty(titleInfo.user_level)) {
                    userLevelText.setText(titleInfo.user_level);
                    if (!TextUtils.isEmpty(titleInfo.user_level_color)) {
                        try {
                            int color = parseColor(titleInfo.user_level_color);
                            userLevelText.setTextColor(color);
                        } catch (Exception e) {
                            LogUtil.d(TAG, "parse color error" + titleInfo.user_level_color);
                        }
                    }
                } else {
                    userLevelText.setText("");
                }

                if (!TextUtils.isEmpty(titleInfo.user_name)) {
                    userNameText.setText(titleInfo.user_name);
                    if (!TextUtils.isEmpty(titleInfo.user_name_color)) {
                        try {
                            int color = parseColor(titleInfo.user_name_color);
                            userNameText.setTextColor(color);
                        } catch (Exception e) {
                            LogUtil.d(TAG, "parse color error" + titleInfo.user_name_color);
                        }
                    }
                } else {
                    userNameText.setText("");
                }

                if (!TextUtils.isEmpty(titleInfo.safe_title)) {
                    bar.setTitleCenterSafeTipText(titleInfo.safe_title);
                }


                // 更新背景图
                if (!TextUtils.isEmpty(titleInfo.bkImage) && !TextUtils.isEmpty(response.android_prefix)) {
                    // The background loads only when both bkImage and android_prefix are set. When
                    // logged in, no default drawable is applied, so the previous image stays
                    // otherwise.
                    userBgImage.setImageUrl(response.android_prefix + titleInfo.bkImage);

                }


            }

            // 更新返现信息.
            loginButton.setVisibility(View.GONE);
            // By default the cashback line shows with its resource text. If the server's
            // user.is_login is "0" while the local session says logged in, the login button is
            // shown instead.
            cashbackText.setVisibility(View.VISIBLE);
            cashbackText.setText(ResUtils.getString(
                    mAct, "wallet_home_login_cashback_default"));
            User user = response.user;
            if (user != null && "0".equals(user.is_login)) {
                loginButton.setVisibility(View.VISIBLE);
                cashbackText.setVisibility(View.GONE);
            }

            // cashback_desc is split on ";". The first piece is plain text, the second is the
            // amount to colour, and any further pieces are appended plainly. For "Got ;3.20;
            // back", json is "Got 3.20 back", normalLen is 4 and cashBackLen is 8, so the span
            // covers "3.20". An empty first piece gives normalLen 0.
            if (user != null && "1".equals(user.is_login)) {
                CashBack cashBack = user.cashback;
                if (cashBack != null && !TextUtils.isEmpty(cashBack.cashback_desc)) {
                    String desc = cashBack.cashback_desc;
                    String json = "";
                    final String JSON_SEPARATE = ";";
                    int normalLen = -1;
                    int cashBackLen = -1;
                    try {
                        String[] split = desc.split(JSON_SEPARATE);
                        if (split != null) {
                            if (split.length > 0 && !TextUtils.isEmpty(split[0])) {
                                json = json + split[0];
                            }

                            if (split.length > 1 && !TextUtils.isEmpty(split[1])) {
                                normalLen = json.length();
                                json = json + split[1];
                                cashBackLen = json.length();

                            }

                            if (split.length > 2) {

                                for (int i = 2; i < split.length; i++) {
                                    json = json + split[i];
                                }
                            }
                        }
                    } catch (Exception ex) {
                        LogUtil.logd(TAG, ex.getMessage());
                    }
                    SpannableString ss = new SpannableString(json);
                    // Colouring needs a non-empty second piece. Without one, normalLen stays -1
                    // and the text is shown without a span.
                    if (normalLen >= 0 && normalLen < cashBackLen) {
                        // When amounts are hidden, the amount is replaced by "****" and the span
                        // end is recomputed. For the example above, the text becomes "Got ****
                        // back" with a span from 4 to 8.
                        if (PayPreferences.isAmountHidden(mAct)) {
                            String tipStr = "****";
                            String head = "";
                            String tail = "";
                            head = json.substring(0, normalLen);
                            tail = json.substring(cashBackLen, json.length());
                            head = TextUtils.isEmpty(head) ? "" : head;
                            tail = TextUtils.isEmpty(tail) ? "" : tail;
                            // 放cashBack数字部分为空时字符串拼接引起的改动
                            json = head + tipStr + tail;
                            cashBackLen = normalLen + tipStr.length();
                            ss = new SpannableString(json);
                        }

                        ss.setSpan(
                                new ForegroundColorSpan(ResUtils.getColor(mAct, "bd_wallet_home_cashback_text_color")),
                                normalLen, cashBackLen,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    cashbackText.setText(ss);
                }
            }


            // The early return keeps the logged-out tail below from hiding the cashback line
            // again.
            return;
        }


        // Logged-out path. Each missing server field falls back to a resource string and a yellow
        // colour, so nothing is left blank.
        if (titleInfo != null) {
            // 更新名称
            if (!TextUtils.isEmpty(titleInfo.user_title)) {
                userTitleText.setText(titleInfo.user_title);
                if (!TextUtils.isEmpty(titleInfo.user_title_color)) {
                    try {
                        int color = parseColor(titleInfo.user_title_color);
                        userTitleText.setTextColor(color);
                    } catch (Exception e) {
                        LogUtil.d(TAG, "parse color error" + titleInfo.user_title_color);

                    }
                }

            } else {
                userTitleText.setText(ResUtils.getString(mAct, "wallet_home_user_title"));
                userTitleText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_home_user_title_text_yellow"));

            }

            // 更新等级
            if (!TextUtils.isEmpty(titleInfo.user_level)) {
                userLevelText.setText(titleInfo.user_level);
                if (!TextUtils.isEmpty(titleInfo.user_level_color)) {
                    try {
                        int color = parseColor(titleInfo.user_level_color);
                        userLevelText.setTextColor(color);
                    } catch (Exception e) {
                        LogUtil.d(TAG, "parse color error" + titleInfo.user_level_color);

                    }
                }
            } else {
                userLevelText.setText(ResUtils.getString(mAct, "wallet_home_user_level"));
                userLevelText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_home_user_level_text_yellow"));

            }

            if (!TextUtils.isEmpty(titleInfo.user_name)) {
                userNameText.setText(titleInfo.user_name);
                if (!TextUtils.isEmpty(titleInfo.user_name_color)) {
                    try {
                        int color = parseColor(titleInfo.user_name_color);
                        userNameText.setTextColor(color);
                    } catch (Exception e) {
                        LogUtil.d(TAG, "parse color error" + titleInfo.user_name_color);

                    }
                }

            } else {
                userNameText.setText(ResUtils.getString(mAct, "wallet_home_user_name"));
                userNameText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_home_user_name_text_yellow"));

            }

            if (!TextUtils.isEmpty(titleInfo.safe_title)) {
                bar.setTitleCenterSafeTipText(titleInfo.safe_title);

            }

            // 更新背景图
            if (!TextUtils.isEmpty(titleInfo.bkImage)) {
                if (!TextUtils.isEmpty(response.android_prefix)) {

                    userBgImage.setImageUrl(response.android_prefix + titleInfo.bkImage);
                }
            } else {
                // Without bkImage the default drawable is used. With bkImage but no prefix, the
                // current image is left unchanged.
                userBgImage.setImageResource(ResUtils.drawable(mAct, "wallet_home_title_bg"));

            }
        } else {
            // 更新名称
            userTitleText.setText(ResUtils.getString(mAct, "wallet_home_user_title"));
            userTitleText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_home_user_title_text_yellow"));

            // 更新等级
            userLevelText.setText(ResUtils.getString(mAct, "wallet_home_user_level"));
            userLevelText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_home_user_level_text_yellow"));

            userNameText.setText(ResUtils.getString(mAct, "wallet_home_user_name"));
            userNameText.setTextColor(ResUtils.getColor(mAct, "bd_wallet_home_user_name_text_yellow"));
            bar.setTitleCenterSafeTipText(ResUtils.getString(mAct, "wallet_home_title_safe_tip"));

            userBgImage.setImageResource(ResUtils.drawable(mAct, "wallet_home_title_bg"));

        }

        // 未登录时显示登录按钮.
        loginButton.setVisibility(View.VISIBLE);
        // Reached only without a session, so a logged-out user always sees the login button and
        // never the cashback line.
        cashbackText.setVisibility(View.GONE);

    }


    /**
     * Reads the bundled service.cfg again on each call. It returns null for an empty file or any
     * IO or JSON error, and performs no validity check. Unlike loadConfig, it keeps title_info3.
     */
    private HomeCfgResponseVip loadAssetConfig(Context context) {
        Reader reader = null;
        InputStream inputStream = null;
        HomeCfgResponseVip homeCfg = null;
        try {
            inputStream = context.getAssets().open("service.cfg");
            reader = new InputStreamReader(inputStream);
            String localConfig = FileCopyUtils.copyToString(reader);
            if (!TextUtils.isEmpty(localConfig)) {
                homeCfg = JsonUtils.fromJson(localConfig, HomeCfgResponseVip.class);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return homeCfg;
    }

    @Override
    public void handleResponse(final int method, final Object response, final String addInfo) {

        // The network result is merged into the current config, or adopted whole when there is
        // none yet. The cast assumes the bean always delivers a HomeCfgResponseVip.
        if (homeConfig != null) {
            homeConfig.combineResponse(mAct, (HomeCfgResponseVip) response);
        } else {
            homeConfig = (HomeCfgResponseVip) response;
        }

        // If the merged result is missing or invalid, loadConfig re-reads the local files and
        // redraws. Otherwise the result is stored through doStoreResponse before drawing, so later
        // launches can read it back.
        if (homeConfig == null || !homeConfig.doCheckValidity()) {
            LogUtil.d(TAG, "handleResponse. return.");
            loadConfig();
        } else {
            homeConfig.doStoreResponse(mAct);
            refreshViews();
        }
    }

    @Override
    public void handleFailure(final int method, final int error, final String addinfo) {
        // Only error 5003 is handled. The session is cleared, the local config is reloaded if
        // needed, and the screen is redrawn, so bindTitleInfo takes its logged-out path. Any other
        // error leaves the screen as it is.
        if (error == 5003) {
            // 处理未登录错误码
            AccountManager.getInstance(getActivity()).logout();

            if (homeConfig == null ||
                    !homeConfig.doCheckValidity()) {
                //取一次缓存的homeconfig
                loadConfig();
            }
            refreshViews();
            return;
        }


    }

    @Override
    public void onDestroy() {
        // Removes all beans registered under TAG, which is the tag requestBeans passes to the
        // factory.
        BeanManager.getInstance().removeAllBeans(TAG);
        super.onDestroy();
    }


    @Override
    public boolean onBackPressed() {
        // Sets the home flag in PayDataCache before the default back handling runs.
        PayDataCache.getInstance().setmPpHome(true);
        return super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {

        // The network check covers all three header views. Without a connection, a toast is shown
        // and the click is dropped.
        if (!NetworkUtils.isNetworkAvailable(mAct)) {
            GlobalUtils.toast(mAct,
                    ResUtils.getString(mAct, "ebpay_no_network"));
            return;
        }


        if (v == loginButton) {
            // 未登录用户点击登录按钮.
            PayStatisticsUtil.onEvent(mAct, "newHome3ClickLogin");
            // A successful login saves the token and sends a new request. The screen redraws only
            // when handleResponse receives the result.
            BaiduWallet.getInstance().login(new ILoginBackListener() {

                @Override
                public void onSuccess(int loginType, String token) {

                    AccountManager.getInstance(mAct).saveBdussOrToken(loginType, token);
                    //用户登录成功，重置bean并向后台发请求.
                    requestBeans();


                }

                @Override
                public void onFail(int errorCode, String message) {
                    GlobalUtils.toast(mAct, ResUtils.getString(mAct, "wallet_base_login_fail"));
                }

            });
        } else if (v == userLayout) {
            // 用户信息区域，点击跳转.
            PayStatisticsUtil.onEvent(mAct, "newHome3ClickTitle");
            if (homeConfig != null) {
                HomeCfgResponseVip.GroupTitle titleInfo = homeConfig.getTitleInfo();
                if (titleInfo != null) {
                    // Title type "3" opens a wallet service by id, "1" opens link_addr in the
                    // light-app browser, and "2" goes to startPage. Any other type, or an empty
                    // link, does nothing.
                    if ("3".equals(titleInfo.type) && !TextUtils.isEmpty(titleInfo.link_addr)) {
                        BaiduWallet.getInstance().gotoWalletService(mAct, titleInfo.link_addr, "");
                    } else if ("1".equals(titleInfo.type) && !TextUtils.isEmpty(titleInfo.link_addr)) {
                        Intent intent = new Intent(mAct, LightappBrowseActivity.class);
                        intent.putExtra("jump_url", titleInfo.link_addr);
                        mAct.startActivity(intent);
                    } else if ("2".equals(titleInfo.type) && !TextUtils.isEmpty(titleInfo.link_addr)) {
                        BaiduWallet.getInstance().startPage(mAct, titleInfo.link_addr);
                    }
                }
            }
        } else if (v == cashbackText) {
            // 返现按钮点击
            PayStatisticsUtil.onEvent(mAct, "newHome3ClickCashBack");
            // Opens the wallet service whose id is the string "8192", the same id AssetPanel
            // reports as its cashback click.
            BaiduWallet.getInstance().gotoWalletService(mAct, "8192", "");
        }
    }

    /**
     * 解析服务端yyyy-MM-dd HH:mm:ss.时间错.
     */
    private long parseDateMillis(String timeString) {
        // Parses "yyyy-MM-dd HH:mm:ss" in the default time zone. Empty or unparsable input gives
        // 0, so in the "new" marker checks such a time is never later than a stored flag.
        if (TextUtils.isEmpty(timeString)) {
            return 0;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date recvDate = null;
        try {
            recvDate = simpleDateFormat.parse(timeString);
            if (recvDate == null) {
                return 0;
            }
            return recvDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * 内部类基类.
     */
    private abstract class BaseSection implements View.OnClickListener {

        /**
         * context, rootView and the lazily created inflater are shared by every bind call of the
         * subclass.
         */
        private Context context;
        private ViewGroup rootView;
        private LayoutInflater inflater;

        public BaseSection(Context context, ViewGroup rootView) {
            this.context = context;
            this.rootView = rootView;
        }

        protected Context getContext() {
            return this.context;
        }

        protected ViewGroup getRootView() {
            return rootView;
        }

        protected View inflateItem(String layoutName, ViewGroup rootView, Item tag) {
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }
            // Inflating with attachToRoot false lets the parent's layout params apply. The view is
            // then added explicitly so it can be returned. Only views with a non-null tag get a
            // click listener, so banners and padded grid cells are not routed to onClick.
            View result = inflater.inflate(ResUtils.layout(context, layoutName), rootView, false);

            if (tag != null) {
                result.setTag(tag);
                result.setOnClickListener(this);
            }
            rootView.addView(result);
            return result;
        }

        protected void inflateLayout(String layoutName) {
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }
            // Unlike inflateItem, this attaches the layout straight to the root and sets no tag or
            // listener. It is used for the separator layouts.
            inflater.inflate(ResUtils.layout(context, layoutName), getRootView());
        }

        /**
         * Each bind method checks this first. A null context, root or response logs an error and
         * skips binding.
         */
        protected boolean checkResponse(HomeCfgResponseVip response) {
            if (context == null) {
                LogUtil.errord(TAG, getClass().getName() + ": mContext is null.");
                return false;
            }

            if (rootView == null) {
                LogUtil.errord(TAG, getClass().getName() + ": mRootViewGroup is null.");
                return false;
            }

            if (response == null) {
                LogUtil.errord(TAG, getClass().getName() + ": response is null.");
                return false;
            }

            return true;
        }

        /**
         * Whether a category counts as having data is left to Category.hasData(). A null category
         * is also logged.
         */
        protected boolean hasCategoryData(Category category) {
            if (category == null) {
                LogUtil.errord(TAG, getClass().getName() + ": Category is null.");
                return false;
            }

            if (!category.hasData()) {
                return false;
            }

            return true;
        }

        /**
         * 上报子模块的点击事件，由子模块去实现.
         */
        protected abstract void trackItemClick(Item item);

        @Override
        public void onClick(View v) {
            // Handles every tagged item in a section. It reports the click first, then updates the
            // "new" markers for link "32" and "64", then navigates by type. The recommendation is
            // recorded only after a navigation happens.
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            LogUtil.d(TAG, getClass().getName() + ": onClick. v = " + v + ", tag = " + tag);
            if (tag != null && tag instanceof Item) {
                Item item = (Item) tag;
                boolean click = false;
                trackItemClick(item);
                // For link "32", the stored flags decide which marker is cleared. If the cashback
                // time is newer than its flag, only the cashback flag is updated. Otherwise, if
                // the balance time is newer, only the balance flag is updated. Otherwise both are
                // overwritten. Example: cashback 1000 against a flag of 500 stores 1000, while the
                // balance dot stays until the next click.
                if (!TextUtils.isEmpty(item.link_addr) &&
                        item.link_addr.equals(String.valueOf(32L))) {
                    //记录点击资产中余额的click_time
                    long cashback_time = 0l;
                    long balance_create_time = 0l;
                    long coupon_create_time = 0l;
                    long transaction_time = 0l;

                    if (homeConfig != null && homeConfig.user != null &&
                            homeConfig.user.balance != null && !TextUtils.isEmpty(homeConfig.user.balance.recv_create_time)) {
                        balance_create_time = parseDateMillis(homeConfig.user.balance.recv_create_time);
                    }

                    if (homeConfig != null && homeConfig.user != null &&
                            homeConfig.user.cashback != null && !TextUtils.isEmpty(homeConfig.user.cashback.cashback_time)) {
                        cashback_time = parseDateMillis(homeConfig.user.cashback.cashback_time);
                    }

                    long cashbackFlagTime = HomePrefs.getNewCashbackTime(mAct);
                    long yueFlagTime = HomePrefs.getNewYueTime(mAct);
                    //有返现的，记录返现为最新的
                    if (cashback_time > cashbackFlagTime) {
                        HomePrefs.setNewCashbackClickFlag(context, cashback_time);
                    } else {
                        if (balance_create_time > yueFlagTime) {
                            HomePrefs.setNewYueClickFlag(context, balance_create_time);
                        } else {
                            HomePrefs.setNewCashbackClickFlag(context, cashback_time);
                            HomePrefs.setNewYueClickFlag(context, balance_create_time);
                        }
                    }
                } else if (!TextUtils.isEmpty(item.link_addr) &&
                        item.link_addr.equals(String.valueOf(64L))) {
                    //点击后记录优惠券标志
                    if (homeConfig != null && homeConfig.user != null &&
                            homeConfig.user.coupon != null && !TextUtils.isEmpty(homeConfig.user.coupon.coupon_time)) {
                        // The coupon flag stores the server's coupon_time string as is.
                        // updateAssetValues later compares it as a number.
                        HomePrefs.setNewCouponTime(context, homeConfig.user.coupon.coupon_time);
                    }
                }


                // Type "3" navigates with no network check. Types "1" and "2" check the network
                // again and return without recording a recommendation when offline.
                if ("3".equals(item.type) && !TextUtils.isEmpty(item.link_addr)) {
                    BaiduWallet.getInstance().gotoWalletService(context, item.link_addr, "");
                    click = true;
                } else if ("1".equals(item.type) && !TextUtils.isEmpty(item.link_addr)) {
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        GlobalUtils.toast(context,
                                ResUtils.getString(context, "ebpay_no_network"));
                        return;
                    }
                    Intent i = new Intent(context, LightappBrowseActivity.class);
                    i.putExtra("jump_url", item.link_addr);
                    context.startActivity(i);
                    click = true;
                } else if ("2".equals(item.type) && !TextUtils.isEmpty(item.link_addr)) {
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        GlobalUtils.toast(context,
                                ResUtils.getString(context, "ebpay_no_network"));
                        return;
                    }
                    BaiduWallet.getInstance().startPage(context, item.link_addr);
                    click = true;
                }

                if (click) {
                    // Records the item name with HomePrefs.setRecommend only when one of the three
                    // navigation branches ran.
                    HomePrefs.setRecommend(context, item.name, 1);
                }
            }
        }
    }

    /**
     * 资产栏目.
     */
    private class AssetPanel extends BaseSection {

        // 顺序和内容都要和新添加的一样.
        private final String[] assetKeys = new String[]{"wallet_home_asset_balance", "wallet_home_asset_bankcard",
                "wallet_home_asset_discount", "wallet_home_asset_history"};
        /**
         * The cells are bound by position: items[j] from the config goes into assetViews[j].
         * Because of this, the config list order must match this key order.
         */
        private ViewGroup[] assetViews = new ViewGroup[assetKeys.length];

        /**
         * firstLoad is set to false after the first successful bindAssets.
         */
        private boolean firstLoad = true;

        private String noneText = "";

        // 动态数据值，包含余额、银行卡、优惠券、交易记录 - 使用到Value部分的内容，BEGIN
        private final Map valueMap = new HashMap();
        private final Set pointSet = new HashSet();
        // 静默天数、返现部分有NEW标志的，END

        private final Set badgeSet = new HashSet();

        public AssetPanel(Context context, ViewGroup rootView) {
            super(context, rootView);
            for (int i = 0; i < assetKeys.length; i++) {
                assetViews[i] =
                        (ViewGroup) rootView.findViewById(ResUtils.id(getContext(), assetKeys[i]));
            }

            noneText = ResUtils.getString(getContext(), "wallet_home_none");
        }

        @Override
        protected void trackItemClick(Item item) {
            Context context = getContext();
            if (item != null && context != null) {
                if (!TextUtils.isEmpty(item.link_addr)) {
                    String event = "";
                    if (item.link_addr.equals(String.valueOf(32L))) {
                        event = "newHomeClickBalance";
                    }
                    if (item.link_addr.equals(String.valueOf(4L))) {
                        event = "newHomeClickCards";
                    }
                    if (item.link_addr.equals(String.valueOf(8192L))) {
                        event = "newHomeClickCashBack";
                    }
                    if (item.link_addr.equals(String.valueOf(64L))) {
                        event = "newHomeClickCoupon";
                    }
                    if (item.link_addr.equals(String.valueOf(16L))) {
                        event = "newHomeClickTradeList";
                    }

                    if (!TextUtils.isEmpty(event)) {
                        PayStatisticsUtil.onEvent(context, event);
                    }
                }
            }
        }

        /**
         * All three maps are cleared first, so markers from an earlier config never carry over.
         * There are three cases: server login with amounts visible, server login with amounts
         * hidden, and not logged in. When not logged in, every value is "0" and no marker is set.
         */
        private void updateAssetValues(User user) {
            if (!valueMap.isEmpty()) {
                valueMap.clear();
            }

            if (pointSet != null) {
                pointSet.clear();
            }
            if (badgeSet != null) {
                badgeSet.clear();
            }

            if (user != null && "1".equals(user.is_login)) {
                boolean isHidden = PayPreferences.isAmountHidden(getContext());

                // With amounts visible, defaults are set first and then replaced by server display
                // strings where present. The card count shows the bind-card prompt until
                // bind_card_num is above 0.
                if (!isHidden) {
                    // 余额、银行卡、优惠券、交易记录 - 使用到Value部分的内容 - BEGIN - VALUE
                    valueMap.put(String.valueOf(32L), "0");
                    valueMap.put(String.valueOf(4L), ResUtils.getString(getContext(), "wallet_home_bindcard"));
                    valueMap.put(String.valueOf(64L), "0");
                    valueMap.put(String.valueOf(16L), "0");
                    // 静默天数、返现部分有NEW标志的 - BEGIN - POINT
                    if (user.cashback != null && user.cashback.hasCashBack() && parseDateMillis(user.cashback.cashback_time)
                            > HomePrefs.getNewCashbackTime(mAct)) {
                        // The cashback badge is keyed to the balance link "32", so the balance
                        // cell can show the cashback image. bindAssetView prefers that image over
                        // the balance one.
                        badgeSet.add(String.valueOf(String.valueOf(32L)));
                    }
                    if (user.balance != null && user.balance.hasCanAmount()) {
                        if (!TextUtils.isEmpty(user.balance.can_amount3)) {
                            valueMap.put(String.valueOf(32L),
                                    user.balance.can_amount3);

                        }
                        if (parseDateMillis(user.balance.recv_create_time) > HomePrefs.getNewYueTime(mAct)) {
                            pointSet.add(String.valueOf(32L));
                        }

                    }
                    if (user.bind_card_num > 0) {
                        valueMap.put(String.valueOf(4L), (user.bind_card_num + ""));
                    }
                    // The coupon cell changes only when coupon_count parses to a number above 0.
                    // Its dot appears when the stored coupon time, read as a long, is below the
                    // server's coupon_time read the same way.
                    if (user.coupon != null && parseLongOr(user.coupon.coupon_count, 0) > 0) {
                        if (!TextUtils.isEmpty(user.coupon.coupon_count3)) {
                            valueMap.put(String.valueOf(64L),
                                    user.coupon.coupon_count3);
                        }

                        if (!TextUtils.isEmpty(user.coupon.coupon_time)) {
                            if (parseLongOr(HomePrefs.getNewCouponTime(getContext()), 0) < parseLongOr(user.coupon.coupon_time, 0)) {
                                pointSet.add(String.valueOf(64L));
                            }
                        }


                    }
                    // A receivable count above 0 replaces the transaction count with the
                    // receivable prompt string. Otherwise transation_count3 is shown only when
                    // transation_count parses above 0.
                    if (user.transation != null) {

                        long recv = parseLongOr(user.transation.receivebale_count, 0);
                        long trans = parseLongOr(user.transation.transation_count, 0);
                        if (recv > 0) {
                            valueMap.put(String.valueOf(16L), ResUtils.getString(getContext(), "wallet_home_receiveble"));
                        } else {
                            if (trans > 0 && !TextUtils.isEmpty(user.transation.transation_count3)) {
                                valueMap.put(String.valueOf(
                                        16L), user.transation.transation_count3);
                            }
                        }
                    }

                } else {
                    // 金额隐藏时只显示****
                    valueMap.put(String.valueOf(32L), "****");
                    // When amounts are hidden, every value is masked, but the markers are still
                    // worked out just as in the visible case, so "new" images keep showing.
                    valueMap.put(String.valueOf(4L), "****");
                    valueMap.put(String.valueOf(64L), "****");
                    valueMap.put(String.valueOf(16L), "****");
                    // 静默天数、返现部分有NEW标志的 - BEGIN - POINT
                    if (user.cashback != null && user.cashback.hasCashBack() && parseDateMillis(user.cashback.cashback_time)
                            > HomePrefs.getNewCashbackTime(mAct)) {
                        badgeSet.add(String.valueOf(String.valueOf(32L)));
                    }
                    if (user.balance != null && user.balance.hasCanAmount() &&
                            parseDateMillis(user.balance.recv_create_time) > HomePrefs.getNewYueTime(mAct)) {
                        pointSet.add(String.valueOf(32L));

                    }
                    if (user.coupon != null && parseLongOr(user.coupon.coupon_count, 0) > 0 &&
                            !TextUtils.isEmpty(user.coupon.coupon_time) && parseLongOr(HomePrefs.getNewCouponTime(getContext()), 0) < parseLongOr(user.coupon.coupon_time, 0)) {
                        pointSet.add(String.valueOf(64L));
                    }
                }
                // 静默天数、返现部分有NEW标志的 - END
                // 未登录状态的处理 - BEGIN - VALUE
            } else {

                valueMap.put(String.valueOf(32L), "0");
                valueMap.put(String.valueOf(4L), "0");
                valueMap.put(String.valueOf(64L), "0");
                valueMap.put(String.valueOf(16L), "0");
            }
            LogUtil.d(TAG, "mAssetPoints :" + pointSet.toString());
        }

        /**
         * Returns defaultReturn for empty or non-numeric input. For example, "12a" prints the
         * exception and returns the given default, 0 at every call here.
         */
        private long parseLongOr(String str, long defaultReturn) {
            long result = defaultReturn;
            if (!TextUtils.isEmpty(str)) {
                try {
                    result = Long.valueOf(str);
                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                }
            }
            return result;
        }

        private void bindAssetView(ViewGroup assetView, String title, String valueStr
                , boolean hasnew, boolean hasCashbackNew, String arrowUrl) {
            LogUtil.d(TAG, "Update Asset Config View: " + assetView.toString() + " title: " + title
                    + " valueStr: " + valueStr + " showBalanceNew :" + hasnew + " showNewCashBack: " + hasCashbackNew);
            TextView titleTV = (TextView) assetView.findViewById(ResUtils.id(getContext(),
                    "wallet_home_asset_title"));

            TextView valueTV = (TextView) assetView.findViewById(ResUtils.id(getContext(),
                    "wallet_home_asset_value_bg"));
            NetImageView newIV = (NetImageView) assetView.findViewById(ResUtils.id(getContext(),
                    "wallet_asset_new"));
            // All three views are made visible again because hideAssetView may have hidden them in
            // this same bind.
            titleTV.setVisibility(View.VISIBLE);
            valueTV.setVisibility(View.VISIBLE);
            newIV.setVisibility(View.VISIBLE);

            // title
            titleTV.setText(title);

            // The cashback image takes priority over the balance image. With neither marker set,
            // the image view is hidden.
            if (hasCashbackNew) {
                newIV.setVisibility(View.VISIBLE);
                newIV.setImageResource(ResUtils.drawable(mAct,
                        "wallet_home_cashbacknew"));
            } else if (hasnew) {
                newIV.setVisibility(View.VISIBLE);
                newIV.setImageResource(ResUtils.drawable(mAct,
                        "wallet_home_balancenew"));
            } else {
                newIV.setVisibility(View.GONE);
            }

            // Styling is chosen by string equality with the two prompt resources. Those values get
            // 14sp in red; any other value gets 20sp, grey when amounts are hidden and dark
            // otherwise.
            if (ResUtils.getString(getContext(),
                    "wallet_home_bindcard").equals(valueStr)
                    || ResUtils.getString(getContext(),
                    "wallet_home_receiveble").equals(valueStr)) {
                valueTV.setTextSize(14);
                valueTV.setTextColor(Color.parseColor("#e71f19"));
            } else {
                valueTV.setTextSize(20);
                // #999999
                boolean isHidden = PayPreferences.isAmountHidden(getContext());
                if (isHidden) {
                    valueTV.setTextColor(Color.parseColor("#999999"));
                } else {

                    valueTV.setTextColor(Color.parseColor("#222222"));

                }
            }

            if (!TextUtils.isEmpty(valueStr)) {
                valueTV.setText(valueStr);
            } else {
                valueTV.setText("");
            }
        }

        /**
         * Used to reset every cell before binding, so cells beyond the configured item count stay
         * hidden.
         */
        private void hideAssetView(ViewGroup assetView) {
            TextView titleTV = (TextView) assetView.findViewById(ResUtils.id(getContext(),
                    "wallet_home_asset_title"));

            TextView valueTV = (TextView) assetView.findViewById(ResUtils.id(getContext(),
                    "wallet_home_asset_value_bg"));
            NetImageView newIV = (NetImageView) assetView.findViewById(ResUtils.id(getContext(),
                    "wallet_asset_new"));
            titleTV.setVisibility(View.GONE);
            newIV.setVisibility(View.GONE);
            valueTV.setVisibility(View.GONE);
        }


        public void bindAssets(HomeCfgResponseVip response) {
            // The panel starts hidden and becomes visible only with asset data. Values are still
            // refreshed before that check, so the maps always match the latest user block.
            getRootView().setVisibility(View.GONE);
            if (!checkResponse(response)) {
                return;
            }

            // 动态数据源
            updateAssetValues(response.user);

            if (!hasCategoryData(response.assets3)) {
                return;
            }

            getRootView().setVisibility(View.VISIBLE);

            // Only the first data group's list is used. At most four cells are bound: with three
            // items, cells 0 to 2 are filled and cell 3 stays hidden.
            Item[] items = response.assets3.data[0].list;


            for (int i = 0; i < assetViews.length; i++) {
                hideAssetView(assetViews[i]);
            }
            for (int j = 0; j < items.length && j < assetViews.length; j++) {


                bindAssetView(assetViews[j], items[j].name
                        , (String) valueMap.get(items[j].link_addr)
                        , pointSet.contains(items[j].link_addr)
                        , badgeSet.contains(items[j].link_addr), items[j].corner_addr);
                // The tag and listener are set on the cell container, so a tap goes through
                // BaseSection.onClick with this item.
                assetViews[j].setTag(items[j]);
                assetViews[j].setOnClickListener(this);
            }
            firstLoad = false;

        }
    }

    /**
     * 支付码.
     */
    private class PaycodeSection extends BaseSection {

        public PaycodeSection(Context context, ViewGroup rootView) {
            super(context, rootView);
        }

        public void bindPaycode(HomeCfgResponseVip response) {
            if (!checkResponse(response)) {
                return;
            }
            // The container is cleared on each bind, so repeated refreshes rebuild it rather than
            // append to it.
            getRootView().removeAllViews();

            // Without pay-code data, the banner can still appear on its own.
            if (!hasCategoryData(response.paycode3)) {
                if (bannerPosition(response.banner3) >= 0) {
                    bindBanner(response.banner3, response.android_prefix);
                }
                return;
            }

            // 如果banner开关开了，并且banner服务配置了, 将banner在代表中展示.
            if (bannerPosition(response.banner3) >= 0) {
                bindBanner(response.banner3, response.android_prefix);
            }

            // Two columns with 1px spacing over a separator-coloured background draw the lines
            // between cells. Empty cells take the normal item colour.
            GridLayout innerGrid = new GridLayout(getContext());
            innerGrid.setColumnCount(2);
            innerGrid.setHorizontalSpacing(1);
            innerGrid.setVerticalSpacing(1);
            innerGrid.setBackgroundColor(ResUtils.getColor(getContext(), "bd_wallet_home_inner_separator"));
            innerGrid.setEmptyAreaColor(ResUtils.getColor(getContext(), "bd_wallet_home_item_normal_bg"));
            getRootView().addView(innerGrid);

            inflateLayout("wallet_home_outer_horizontal_seperator");

            Item[] items = response.paycode3.data[0].list;
            for (int i = 0; i < items.length; i++) {
                Item item = items[i];
                // Each cell gets the default logo first, replaced by the network image only when
                // the item has a logo. A cell whose name is empty keeps its layout's text.
                View itemView = inflateItem("wallet_home_o2o_item_vip", innerGrid, item);

                ((NetImageView) itemView.findViewById(
                        ResUtils.id(getContext(), "wallet_home_o2o_img"))).setImageResource(
                        ResUtils.drawable(getContext(), "wallet_home_img_logo"));
                if (!TextUtils.isEmpty(item.logo)) {
                    ((NetImageView) itemView.findViewById(
                            ResUtils.id(getContext(), "wallet_home_o2o_img"))).setImageUrl(
                            response.android_prefix + item.logo);
                }
                if (!TextUtils.isEmpty(item.name)) {
                    ((TextView) itemView.findViewById(
                            ResUtils.id(getContext(), "wallet_home_o2o_txt"))).setText(item.name);
                }
            }
        }

        /**
         * banner在group_pos的地方展示.
         */
        private int bannerPosition(Category category) {
            // Pref key 1 holds the closed state of this section's banner; a stored value of 1
            // hides it for good. The pay-code banner reads data group 0, and a negative group_pos
            // also hides it.
            if (1 == HomePrefs.getBannerStatusForKey(getContext(), 1)) {
                LogUtil.d(TAG, getClass().getName()
                        + ": banner is closed.");
                return -1;
            }

            if (!hasCategoryData(category)) {
                return -1;
            }

            if (category.data != null && category.data.length > 0) {
                if (category.data[0].list == null) {
                    return -1;
                }

                if (category.data[0].list != null
                        && category.data[0].list.length == 0) {
                    return -1;
                }
                return category.data[0].group_pos;
            }

            return -1;
        }

        private void bindBanner(Category category, String android_prefix) {
            // bannerPosition is checked again here, so callers that skip their own check still get
            // no banner when it is closed or empty.
            if (bannerPosition(category) < 0) {
                return;
            }

            final Item[] items = category.data[0].list;

            // The banner is inflated with a null tag, so the section's item handler never receives
            // its clicks.
            View bannerView = inflateItem("wallet_home_banner_vip", getRootView(), null);
            FocusImageViewGroup banner =
                    (FocusImageViewGroup) bannerView.findViewById(
                            ResUtils.id(getContext(), "wallet_home_banner_gallery"));
            final LinearLayout indicatorLayout =
                    (LinearLayout) bannerView.findViewById(
                            ResUtils.id(getContext(), "wallet_home_banner_indicators"));
            final ImageView close =
                    (ImageView) bannerView.findViewById(
                            ResUtils.id(getContext(), "wallet_home_banner_close"));

            // The close button holds the whole banner view in its tag. It hides that view and
            // stores 1 under key 1, so later bannerPosition calls return -1.
            close.setTag(bannerView);
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //banner点击关闭后flag改为true.
                    Object viewTag = v.getTag();
                    if (viewTag instanceof View) {
                        ((View) viewTag).setVisibility(View.GONE);
                        HomePrefs.setBannerStatusForKey(v.getContext(), 1, 1);
                        PayStatisticsUtil.onEvent(getContext(), "newHomePageAdClose");
                    }
                }
            });

            // 恒定尺寸
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) banner.getLayoutParams();
            int bannerWidth = DisplayUtils.getDisplayWidth(getContext());
            // Height follows width at 135:720. For example, a 1080px width gives 1080*135/720 =
            // 202 after integer division.
            int bannerHeight = 135 * bannerWidth / 720;
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
            } else {
                layoutParams.width = bannerWidth;
                layoutParams.height = bannerHeight;
            }
            banner.setLayoutParams(layoutParams);
            banner.setFocusConfigInfo(items, android_prefix);


            final int indicatorRes = ResUtils.drawable(getContext(), "wallet_home_indicators");
            LinearLayout.LayoutParams indicatorLayoutParam =
                    new LinearLayout.LayoutParams(DisplayUtils.dip2px(getContext(), 8)
                            , DisplayUtils.dip2px(getContext(), 8));
            // Indicators are built only when there is more than one item. Each dot is 8dp square.
            // A new params object is made after each add, so the first dot keeps no margin while
            // later dots get 10dp left margin.
            if (items.length > 1) {
                for (int i = 0; i < items.length; i++) {
                    View indicator = new View(getContext());
                    indicator.setBackgroundResource(indicatorRes);
                    indicator.setSelected(i == 0);
                    indicatorLayout.addView(indicator, indicatorLayoutParam);
                    indicatorLayoutParam = new LinearLayout.LayoutParams(indicatorLayoutParam.width,
                            indicatorLayoutParam.height);
                    indicatorLayoutParam.leftMargin = DisplayUtils.dip2px(getContext(), 10);
                }
                indicatorLayout.setVisibility(View.VISIBLE);
            } else {
                indicatorLayout.setVisibility(View.GONE);
            }

            banner.setCurrFocusImagePos(new FocusImageViewGroup.OnFocusChangedListener() {

                @Override
                public void onFocusChanged(int currentIndex, int count) {
                    // The loop checks each child for null, so a count larger than the number of
                    // indicators added is skipped safely.
                    for (int i = 0; i < count; i++) {
                        if (indicatorLayout.getChildAt(i) != null) {
                            indicatorLayout.getChildAt(i).setSelected(i == currentIndex);
                        }
                    }

                }
            });
        }

        /**
         * 支付码event点击上报，通过服务端拉取回来的link_addr区分具体是哪个类型.
         *
         * @param item 被点击的item对象.
         */
        @Override
        protected void trackItemClick(Item item) {
            Context context = getContext();
            if (item != null && context != null) {
                if (!TextUtils.isEmpty(item.link_addr)) {
                    String event = "";
                    // Only links "512" and "2048" map to events; any other pay-code link sends
                    // nothing.
                    if (item.link_addr.equals(String.valueOf(512L))) {
                        event = "newHomePageBScanC";
                    }

                    if (item.link_addr.equals(String.valueOf(2048L))) {
                        event = "newHomePageQRCode";
                    }

                    if (!TextUtils.isEmpty(event)) {
                        PayStatisticsUtil.onEvent(context, event);
                    }
                }
            }
        }
    }

    /**
     * 服务.
     */
    private class ServiceSection extends BaseSection {

        public ServiceSection(Context context, ViewGroup rootView) {
            super(context, rootView);
        }

        public void bindServices(HomeCfgResponseVip response) {
            if (!checkResponse(response)) {
                return;
            }

            getRootView().removeAllViews();

            // Without service data, the banner is shown if it is enabled. Otherwise a single
            // separator is added, so the section is never left without content.
            if (!hasCategoryData(response.sdk_life3)) {
                // 如果没有服务信息，如果banner开关开了，并且banner服务配置了, 依旧展示.
                if (bannerPosition(response.banner3) >= 0) {
                    bindBanner(response.banner3, response.android_prefix);
                } else {
                    inflateLayout("wallet_home_outer_horizontal_seperator");
                }
                return;
            }

            // 对服务组进行展示
            Group[] serviceGroups = response.sdk_life3.data;
            // Groups are added in array order. The inner check means the last pass, with i equal
            // to the length, adds nothing.
            for (int i = 0; i <= serviceGroups.length; i++) {
                if (i < serviceGroups.length) {
                    addServiceGroup(serviceGroups[i], response.android_prefix);
                }
            }

            // The separator goes after all groups, and the service banner is placed below it.
            inflateLayout("wallet_home_outer_horizontal_seperator");
            // 如果banner开关开了，并且banner服务配置了, 将banner在代表中展示.
            if (bannerPosition(response.banner3) >= 0) {
                bindBanner(response.banner3, response.android_prefix);
            }
        }

        /**
         * Rounds the list up to a multiple of 4 and fills the extra slots with null, so each grid
         * row is complete. For example, 5 items give 8 slots and 4 give 4. A null list gives size
         * 0, and the loop does not run.
         */
        private Item[] padItems(Item[] items) {
            int size = 0;
            if (items != null) {
                if (0 == items.length % 4) {
                    size = items.length / 4 * 4;
                } else {
                    size = (items.length / 4 + 1) * 4;
                }
            }

            Item[] result = new Item[size];
            for (int i = 0; i < size; i++) {
                if (i < items.length) {
                    result[i] = items[i];
                }
            }

            return result;
        }


        /**
         * 每一个service分组.
         */
        private void addServiceGroup(Group group, String android_prefix) {
            // 每个group对应一个grid layout.
            GridLayout innerGrid = new GridLayout(getContext());
            // One four-column grid is made per group, at full width, with the same separator
            // colouring as the pay-code grid.
            innerGrid.setColumnCount(4);
            innerGrid.setHorizontalSpacing(1);
            innerGrid.setVerticalSpacing(1);
            innerGrid.setBackgroundColor(ResUtils.getColor(getContext(), "bd_wallet_home_inner_separator"));
            innerGrid.setEmptyAreaColor(ResUtils.getColor(getContext(), "bd_wallet_home_item_normal_bg"));

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            getRootView().addView(innerGrid, params);


            Item[] items = padItems(group.list);
            for (int i = 0; i < items.length; i++) {
                Item item = items[i];
                // Padded null items are inflated with a null tag, so they get no click listener,
                // and all three child views are hidden, leaving a blank cell.
                View itemView = inflateItem("wallet_home_service_item_vip", innerGrid, item);

                if (item == null) {
                    ((NetImageView) itemView.findViewById(
                            ResUtils.id(getContext(), "wallet_service_icon"))).setVisibility(View.GONE);
                    ((TextView) itemView.findViewById(
                            ResUtils.id(getContext(), "wallet_service_type"))).setVisibility(
                            View.GONE);
                    itemView.findViewById(ResUtils.id(getContext(), "wallet_service_new"))
                            .setVisibility(View.GONE);
                } else {
                    // The default logo is set only together with a network logo. An item without a
                    // logo keeps the image from its layout.
                    if (!TextUtils.isEmpty(item.logo)) {
                        ((NetImageView) itemView.findViewById(
                                ResUtils.id(getContext(), "wallet_service_icon"))).setImageResource(
                                ResUtils.drawable(getContext(), "wallet_home_img_logo"));
                        ((NetImageView) itemView.findViewById(
                                ResUtils.id(getContext(), "wallet_service_icon"))).setImageUrl(
                                android_prefix + item.logo);
                    }

                    if (!TextUtils.isEmpty(item.name)) {
                        ((TextView) itemView.findViewById(
                                ResUtils.id(getContext(), "wallet_service_type"))).setText(item.name);
                    }
                    // 角标显示：has_corner为1且corner_addr不为空时从网络加载角标，
                    // has_corner为-1时显示本地的new图标，否则隐藏.
                    if ("1".equals(item.has_corner) && !TextUtils.isEmpty(item.corner_addr)) {
                        ((NetImageView) itemView.findViewById(
                                ResUtils.id(getContext(), "wallet_service_new"))).setImageUrl(
                                android_prefix + item.corner_addr);
                        itemView.findViewById(ResUtils.id(getContext(), "wallet_service_new"))
                                .setVisibility(View.VISIBLE);
                    } else if ("-1".equals(item.has_corner)) {
                        ((NetImageView) itemView.findViewById(
                                ResUtils.id(getContext(), "wallet_service_new"))).setImageResource(
                                ResUtils.drawable(getContext(), "wallet_home_service_new"));
                        itemView.findViewById(ResUtils.id(getContext(), "wallet_service_new"))
                                .setVisibility(View.VISIBLE);
                    } else {
                        itemView.findViewById(ResUtils.id(getContext(), "wallet_service_new"))
                                .setVisibility(View.GONE);
                    }
                }
            }

        }


        /**
         * banner在group_pos的地方展示.
         */
        private int bannerPosition(Category category) {
            // Same rules as the pay-code banner, but this uses pref key 2 and data group 1. Both
            // sections therefore read the one banner3 category, and this banner needs at least two
            // groups.
            if (1 == HomePrefs.getBannerStatusForKey(getContext(), 2)) {
                LogUtil.d(TAG, getClass().getName()
                        + ": banner is closed.");
                return -1;
            }

            if (!hasCategoryData(category)) {
                return -1;
            }

            if (category.data != null && category.data.length > 1) {
                if (category.data[1].list == null) {
                    return -1;
                }

                if (category.data[1].list != null
                        && category.data[1].list.length == 0) {
                    return -1;
                }
                return category.data[1].group_pos;
            }

            return -1;
        }

        /**
         * 服务banner的绑定.
         */
        private void bindBanner(Category category, String android_prefix) {
            if (bannerPosition(category) < 0) {
                return;
            }
            // Only group 1's list is shown here. Closing this banner stores 1 under key 2, so the
            // pay-code banner is not affected.
            final Item[] items = category.data[1].list;

            View bannerView = inflateItem("wallet_home_banner_vip", getRootView(), null);
            FocusImageViewGroup banner =
                    (FocusImageViewGroup) bannerView.findViewById(
                            ResUtils.id(getContext(), "wallet_home_banner_gallery"));
            final LinearLayout indicatorLayout =
                    (LinearLayout) bannerView.findViewById(
                            ResUtils.id(getContext(), "wallet_home_banner_indicators"));
            final ImageView close =
                    (ImageView) bannerView.findViewById(
                            ResUtils.id(getContext(), "wallet_home_banner_close"));

            close.setTag(bannerView);
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //banner点击关闭后flag改为true.
                    Object viewTag = v.getTag();
                    if (viewTag instanceof View) {
                        ((View) viewTag).setVisibility(View.GONE);
                        HomePrefs.setBannerStatusForKey(v.getContext(), 1, 2);
                        PayStatisticsUtil.onEvent(getContext(), "newHomePageAdClose");
                    }
                }
            });

            // 恒定尺寸
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) banner.getLayoutParams();
            // The same 135:720 ratio to the display width as the pay-code banner is used here.
            int bannerWidth = DisplayUtils.getDisplayWidth(getContext());
            int bannerHeight = 135 * bannerWidth / 720;
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
            } else {
                layoutParams.width = bannerWidth;
                layoutParams.height = bannerHeight;
            }
            banner.setLayoutParams(layoutParams);
            banner.setFocusConfigInfo(items, android_prefix);


            final int indicatorRes = ResUtils.drawable(getContext(), "wallet_home_indicators");
            LinearLayout.LayoutParams indicatorLayoutParam =
                    new LinearLayout.LayoutParams(DisplayUtils.dip2px(getContext(), 8)
                            , DisplayUtils.dip2px(getContext(), 8));
            // As in the pay-code banner, dots are built only for two or more items, and each dot
            // after the first gets a 10dp left margin.
            if (items.length > 1) {
                for (int i = 0; i < items.length; i++) {
                    View indicator = new View(getContext());
                    indicator.setBackgroundResource(indicatorRes);
                    indicator.setSelected(i == 0);
                    indicatorLayout.addView(indicator, indicatorLayoutParam);
                    indicatorLayoutParam = new LinearLayout.LayoutParams(indicatorLayoutParam.width,
                            indicatorLayoutParam.height);
                    indicatorLayoutParam.leftMargin = DisplayUtils.dip2px(getContext(), 10);
                }
                indicatorLayout.setVisibility(View.VISIBLE);
            } else {
                indicatorLayout.setVisibility(View.GONE);
            }

            banner.setCurrFocusImagePos(new FocusImageViewGroup.OnFocusChangedListener() {

                @Override
                public void onFocusChanged(int currentIndex, int count) {
                    for (int i = 0; i < count; i++) {
                        if (indicatorLayout.getChildAt(i) != null) {
                            indicatorLayout.getChildAt(i).setSelected(i == currentIndex);
                        }
                    }

                }
            });
        }

        @Override
        protected void trackItemClick(Item item) {
            Context context = getContext();
            if (item != null && context != null) {
                // All service clicks share one event key, with the item's name attached. Items
                // with an empty name send nothing.
                if (!TextUtils.isEmpty(item.name)) {
                    //使用固定的事件键值newHomePageService
                    PayStatisticsUtil.onEvent(context, "newHomePageService", null, item.name);
                }
            }
        }
    }

    /**
     * Utility class to highlight numbers in TextView
     */
    private static class TextHighlighter {
        /**
         * highlight number with textFormat and text size.
         *
         * @param text          text to highlight.
         * @param numberFormat  number's format.
         * @param textFormat    text's format.
         * @param numberSizeSpx number's size.
         * @param textSizeSpx   text's size.
         * @return the highlighted text.
         */
        public static CharSequence buildHighlightText(Context context,
                                                      String text, String numberFormat,
                                                      String textFormat, int numberSizeSpx,
                                                      int textSizeSpx) {
            // Only the first run of digits or dots is styled. If nothing matches, textFormat and
            // textSizeSpx apply to the whole text instead. In refreshViews these are null and 0,
            // so text with no match gets no span. A lone period also counts as a match.
            String formatName = numberFormat;
            int start = 0;
            int end = text.length();

            Pattern pNumber = Pattern.compile("[0-9\\.]+");
            Matcher m = pNumber.matcher(text);
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            if (m.find()) {
                start = m.start();
                end = m.end();
            } else {
                formatName = textFormat;
                numberSizeSpx = textSizeSpx;
            }
            // A size span is added only for a positive size; the true argument makes the size read
            // in dip.
            if (numberSizeSpx > 0) {
                ssb.setSpan(new AbsoluteSizeSpan(numberSizeSpx, true), start, end,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if (!TextUtils.isEmpty(formatName)) {
                // formatName is a colour resource name, looked up through ResUtils before the
                // colour span is set.
                int color = ResUtils.getColor(context, formatName);
                ssb.setSpan(new ForegroundColorSpan(color), start, end,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            return ssb;
        }
    }
}
