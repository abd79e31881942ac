/*
 * Shows the wallet home screen, built from a HomeCfgResponse. On every resume loadConfig parses
 * service.cfg from the cache directory or the bundled assets, sends the fingerprint of each part
 * that has data through a HomeConfigBean, and registers the activity as its callback.
 * handleResponse merges the server reply into the local config, or adopts the reply, then checks
 * it, stores it and calls renderHome. handleFailure re-renders the local config without user data.
 * renderHome decides which of two layout slots holds the wallet grid, fills the per-item lookup
 * sets, then builds banners and grids. onClick reads the WalletItem stored as each cell's tag.
 */
package com.baidu.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.home.beans.WalletHomeBeanFactory;
import com.baidu.home.beans.HomeConfigBean;
import com.baidu.home.datamodel.HomeCfgResponse;
import com.baidu.home.datamodel.HomeCfgResponse.BannerItem;
import com.baidu.home.datamodel.HomeCfgResponse.ConfigOrderItem;
import com.baidu.home.datamodel.HomeCfgResponse.User;
import com.baidu.home.datamodel.HomeCfgResponse.WalletItem;
import com.baidu.home.prefs.HomePrefs;
import com.baidu.home.ui.widget.FocusImageViewGroup;
import com.baidu.home.ui.widget.GridLayout;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.paysdk.storage.PayPreferences;
import com.baidu.paysdk.ui.LightappBrowseActivity;
import com.baidu.wallet.api.BaiduWallet;
import com.baidu.wallet.base.stastics.PayStatisticsUtil;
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
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class WalletHomeActivity extends PluginBeanActivity implements
		View.OnClickListener {

	private static final String TAG = "WalletHomeActivity";

	private LayoutInflater inflater;
	private TextView walletTipView, serviceTipView;
	private GridLayout walletGrid, serviceGrid;
	private LinearLayout topBannerIndicators;

	private FocusImageViewGroup topBanner;
	/**
	 * Set only by the bottom banner's close button, and never reset in this class, so later
	 * renderHome calls on this activity instance leave the banner hidden.
	 */
	private boolean bottomBannerClosed = false;

	/**
	 * Null until a config file parses or a response arrives; kept across resumes, so it is
	 * replaced only by a non-empty parse or by the reply handling.
	 */
	private HomeCfgResponse homeConfig;

	/**
	 * Maps a link_addr string to the text shown in that wallet cell's value slot; rebuilt by
	 * buildItemValues on every render.
	 */
	private final Map itemValues = new HashMap();
	/**
	 * Link_addr strings of wallet cells that show a dot marker.
	 */
	private final Set pointItems = new HashSet();
	/**
	 * Link_addr strings of my-wallet items whose has_corner is "1"; a corner badge is shown only
	 * for these.
	 */
	private final Set cornerItems = new HashSet();

	/**
	 * Sorts WalletItems ascending by index, e.g. indexes 3, 1, 2 become 1, 2, 3; shared by both
	 * grids.
	 */
	private final Comparator itemOrder = new Comparator() {
		public int compareByIndex(WalletItem item1, WalletItem item2) {
			return (item1.index - item2.index);
		}

		@Override
		public int compare(Object item1, Object item2) {
			return compareByIndex((WalletItem) item1, (WalletItem) item2);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "onCreate.");
		// Layout, view, string, colour and drawable ids are all looked up by name through ResUtils
		// against mAct.
		setContentView(ResUtils.layout(mAct, "wallet_home_main"));

		inflater = LayoutInflater.from(mAct);

		initHomeActionBar("ebpay_bd_my_wallet");
        topBanner = (FocusImageViewGroup) findViewById(ResUtils.id(mAct,
                "wallet_top_banner_gallery"));
        topBannerIndicators = (LinearLayout) findViewById(ResUtils.id(mAct,
                "wallet_top_banner_indicators"));
        
		// In plugin builds the plugin config is requested from the server; any exception is only
		// printed, so the screen still opens.
		if (BeanConstants.IS_WALLET_PLUGIN) {
			try {

				PluginUpgradeUtils.getInstance().getPluginConfigFromServer(mAct,
						null);
			} catch (Exception exc) {
				exc.printStackTrace();

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		PayStatisticsUtil.onPageStart(mAct, "WalletHomeActivity");
		// Cleared on each resume, and the config is reloaded every time the screen returns, so the
		// shown content is refreshed.
		BeanConstants.mHasHomePage = false;
		loadConfig();
	}

	@Override
	public void onPause() {
		super.onPause();
		PayStatisticsUtil.onPageEnd(mAct, "WalletHomeActivity");
	}

	private void loadConfig() {
		// Dismissed again in handleResponse or handleFailure.
		GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S0, "");

		// Registered under TAG so onDestroy can drop it with removeAllBeans(TAG).
		HomeConfigBean homeBean = (HomeConfigBean) WalletHomeBeanFactory
				.getInstance().getBean(mAct, WalletHomeBeanFactory.BEAN_ID_HOME_CFG,
						TAG);
		File configFile = new File(mAct.getCacheDir() + "/"
				+ "service.cfg");
		Reader reader = null;
		InputStream inputStream = null;

		try {
			// a cached copy wins over the bundled asset
			if (configFile.exists() && configFile.isFile()) {
				reader = new FileReader(configFile);
			} else {
				inputStream = mAct.getAssets().open(
						"service.cfg");
				reader = new InputStreamReader(inputStream);
			}
			String content = FileCopyUtils.copyToString(reader);
			// Empty content leaves homeConfig as it was, which is null on the first load.
			if (!TextUtils.isEmpty(content)) {
				homeConfig = JsonUtils.fromJson(content,
						HomeCfgResponse.class);
			}

		} catch (FileNotFoundException e) {
			// Read and parse errors are only printed; the request below is still sent, just
			// without fingerprints.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// On the asset path the reader wraps inputStream, so both are closed; each close
			// failure is caught on its own so the other close still runs.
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

		// send the fingerprints of the cached parts with the request
		if (homeConfig != null) {
			// Parts without data send no fingerprint.
			if (homeConfig.topbanner != null && homeConfig.topbanner.hasData()) {
				homeBean.setTopBanner(homeConfig.topbanner.fingerprint);
			}
			if (homeConfig.bottombanner != null
					&& homeConfig.bottombanner.hasData()) {
				homeBean.setBottomBanner(homeConfig.bottombanner.fingerprint);
			}
			if (homeConfig.mywallet != null && homeConfig.mywallet.hasData()) {
				homeBean.setMyWallet(homeConfig.mywallet.fingerprint);
			}
			if (homeConfig.recommend != null && homeConfig.recommend.hasData()) {
				homeBean.setRecommend(homeConfig.recommend.fingerprint);
			}
			if (homeConfig.configorder != null
					&& homeConfig.configorder.hasData()) {
				homeBean.setConfigOrder(homeConfig.configorder.fingerprint);
			}

		}

		// The callback is set before execBean so the reply reaches handleResponse or
		// handleFailure.
		homeBean.setResponseCallback(this);
		homeBean.execBean();
	}

	@Override
	public void handleResponse(int requestCode, Object bean, String message) {
		GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
		// A local config absorbs the reply through combineResponse; with none, the reply itself
		// becomes the config and may be null.
		if (homeConfig != null) {
			homeConfig.combineResponse(mAct, (HomeCfgResponse) bean);
		} else {
			homeConfig = (HomeCfgResponse) bean;
		}
		if (homeConfig == null || !homeConfig.checkResponseValidity()) {
			LogUtil.d(TAG, "handleResponse. return.");
			// Code -1 marks this local rejection; handleFailure dismisses the dialog again and
			// returns, because the same validity check fails there.
			handleFailure(requestCode, -1, "");
		} else {
			// The config is stored before rendering.
			homeConfig.doStoreResponse(mAct);
			renderHome();
		}
	}

	@Override
	public void handleFailure(int requestCode, int errorCode, String message) {
		GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
		// Nothing is rendered without a valid config.
		if (homeConfig == null || !homeConfig.checkResponseValidity()) {
			LogUtil.d(TAG, "handleResponse. return.");
			return;
		} else {
			// Clearing user makes buildItemValues add no balance, card, cashback or score values
			// and no dots; the cached parts still render.
			homeConfig.user = null;
			renderHome();
		}
	}
	
	private void renderHome() {
		ConfigOrderItem[] items = null;
		if (homeConfig.configorder != null) {
			items = homeConfig.configorder.data;
		}
		boolean walletOnTop = true;
		// Only the first two configorder entries count, and ties put the wallet first. Example:
		// items[0] is "recommend" with order 2 and items[1] has order 1, so walletOnTop = 1 <= 2 =
		// true. Fewer than two entries keep the default true.
		if ((items != null) && items.length > 1) {
			if ("mywallet".equals(items[0].name)) {
				walletOnTop = items[0].order <= items[1].order;
			} else {
				walletOnTop = items[1].order <= items[0].order;
			}
		}
		View walletLayout, serviceLayout;
		// Both slots contain views with the same inner ids, so swapping which slot is treated as
		// the wallet section reorders the two sections on screen.
		if (walletOnTop) {
			walletLayout = findViewById(ResUtils
					.id(mAct, "wallet_home_basic_layout"));
			serviceLayout = findViewById(ResUtils.id(mAct,
					"wallet_home_service_layout"));
		} else {
			serviceLayout = findViewById(ResUtils
					.id(mAct, "wallet_home_basic_layout"));
			walletLayout = findViewById(ResUtils.id(mAct,
					"wallet_home_service_layout"));
		}
		walletTipView = (TextView) walletLayout
				.findViewById(ResUtils.id(mAct, "wallet_grid_tip"));
		walletTipView.setText(ResUtils.getString(mAct, "ebpay_bd_my_wallet"));
		serviceTipView = (TextView) serviceLayout
				.findViewById(ResUtils.id(mAct, "wallet_grid_tip"));
		serviceTipView.setText(ResUtils.getString(mAct,
				"wallet_recommend_services"));

		walletGrid = (GridLayout) walletLayout.findViewById(ResUtils.id(mAct,
				"wallet_grid"));
		// The wallet grid uses three columns and the service grid two.
		walletGrid.setColumnCount(3);
		walletGrid.setBackgroundColor(ResUtils.getColor(mAct,
				"bd_wallet_home_inner_separator"));
		walletGrid.setEmptyAreaColor(ResUtils.getColor(mAct,
				"bd_wallet_home_item_normal_bg"));

		serviceGrid = (GridLayout) serviceLayout.findViewById(ResUtils.id(mAct,
				"wallet_grid"));
		
		serviceGrid.setBackgroundColor(ResUtils.getColor(mAct,
				"bd_wallet_home_inner_separator"));
		serviceGrid.setEmptyAreaColor(ResUtils.getColor(mAct,
				"bd_wallet_home_item_normal_bg"));
		serviceGrid.setColumnCount(2);

		// Must run before initWalletItems, which reads itemValues, pointItems and cornerItems.
		buildItemValues();
		// render each part
		if (homeConfig.topbanner != null && homeConfig.topbanner.hasData()) {
			LogUtil.d(TAG, "handleResponse. init top banner");
			initTopBanner();
		}
		if (!bottomBannerClosed && homeConfig.bottombanner != null
				&& homeConfig.bottombanner.hasData()) {
			LogUtil.d(TAG, "handleResponse. init bottom banner");
			initBottomBanner();
		}
		// Without data the section's title and grid are hidden, so a section that had content
		// before does not linger.
		if (homeConfig.mywallet != null && homeConfig.mywallet.hasData()) {
			LogUtil.d(TAG, "handleResponse. init wallet");
			walletTipView.setVisibility(View.VISIBLE);
			walletGrid.setVisibility(View.VISIBLE);
			initWalletItems();
		} else {
			LogUtil.d(TAG, "handleResponse. wallet gone");
			walletTipView.setVisibility(View.GONE);
			walletGrid.setVisibility(View.GONE);
		}

		if (homeConfig.recommend != null && homeConfig.recommend.hasData()) {
			LogUtil.d(TAG, "handleResponse. init recommend");
			serviceTipView.setVisibility(View.VISIBLE);
			serviceGrid.setVisibility(View.VISIBLE);
			initServiceItems();
		} else {
			LogUtil.d(TAG, "handleResponse. recommend gone");
			serviceTipView.setVisibility(View.GONE);
			serviceGrid.setVisibility(View.GONE);
		}
	}

	private void buildItemValues() {
		// All three collections are emptied on every render so entries from an earlier config or
		// user do not remain.
		if (!itemValues.isEmpty()) {
			itemValues.clear();
		}
		if (pointItems != null)
			pointItems.clear();
		if (cornerItems != null)
			cornerItems.clear();
		
		if (homeConfig != null && homeConfig.mywallet != null 
				&& homeConfig.mywallet.data != null
				&& homeConfig.mywallet.data.length > 0) {
			WalletItem[] walletItems = homeConfig.mywallet.data;
			for (int i = 0; i < walletItems.length; i++) {
				// Corner membership depends only on the item data, not on login.
				if (!TextUtils.isEmpty(walletItems[i].has_corner)
						&& walletItems[i].has_corner.equals("1")) {
					cornerItems.add(String.valueOf(walletItems[i].link_addr));
				}
			}
		}
		if (homeConfig.user != null) {
			User userInfo = homeConfig.user;
			// Per-user values are added only when is_login is "1" and PayPreferences.isHomeHidden
			// is false.
			if ("1".equals(userInfo.is_login)
					&& !PayPreferences.isHomeHidden(mAct)) {
				if (userInfo.balance != null && userInfo.balance.hasCanAmount()) {
					// Keys are decimal strings matched against item.link_addr in initWalletItems,
					// e.g. String.valueOf(32L) is "32", so only a cell whose link_addr is "32"
					// shows this amount, formatted by StringUtils.fen2Yuan after the "￥" sign.
					itemValues.put(String.valueOf(32l), "￥"
							+ StringUtils.fen2Yuan(userInfo.balance.can_amount));

					LogUtil.d("initConfigData. time = "
							+ userInfo.balance.recv_create_time + ", old time = "
							+ HomePrefs.getNewBalanceTime(mAct));
					if (!TextUtils.isEmpty(userInfo.balance.recv_create_time)
							&& !HomePrefs.getNewBalanceTime(mAct)
									.equals(userInfo.balance.recv_create_time)) {
					}
				}
				// A positive card count becomes text under key "4"; zero or less puts "4" in
				// pointItems so that cell shows a dot instead.
				if (userInfo.bind_card_num > 0) {
					itemValues
							.put(String.valueOf(4L),
									String.format(
											ResUtils.getString(mAct,
													"wallet_card_num"),
											userInfo.bind_card_num));
				} else {
					pointItems.add(String.valueOf(4L));
				}
				if (userInfo.cashback != null && userInfo.cashback.hasCashBack()) {
					itemValues.put(
							String.valueOf(8192L),
							String.format(
									ResUtils.getString(mAct,
											"bd_wallet_yuan"),
									StringUtils
											.fen2Yuan(userInfo.cashback.total_amount)));
				}
				if (userInfo.score != null && userInfo.score.hasScore()) {
					itemValues.put(String.valueOf(256L),
							String.format(
									ResUtils.getString(mAct,
											"wallet_score_dian"),
									userInfo.score.score_num));
				}
			}
		}

	}

	private void initTopBanner() {
		if (topBannerIndicators != null) {
			// Old dots are removed so repeated renders do not stack indicators.
			topBannerIndicators.removeAllViews();
		}
		BannerItem[] items = homeConfig.topbanner.data;
		// Sorts in place by index; this same array is then passed to setFocusConfigInfo, so the
		// banner receives the sorted order.
		Arrays.sort(items, new Comparator() {
			public int compareByIndex(BannerItem item1, BannerItem item2) {
				return (item1.index - item2.index);
			}

			@Override
			public int compare(Object item1, Object item2) {
				return compareByIndex((BannerItem) item1, (BannerItem) item2);
			}
		});
		findViewById(ResUtils.id(mAct, "wallet_top_banner")).setVisibility(
				View.VISIBLE);
		FrameLayout.LayoutParams topBannerLp = (FrameLayout.LayoutParams) topBanner
				.getLayoutParams();
		int width = mAct.getWindowManager().getDefaultDisplay().getWidth();
		// The banner keeps a 720:135 ratio to the screen width with integer division, e.g. 1080 px
		// gives 1080 * 135 / 720 = 202.
		int height = width * 135 / 720;
		if (topBannerLp == null) {
			topBannerLp = new FrameLayout.LayoutParams(width, height);
		} else {
			topBannerLp.width = width;
			topBannerLp.height = height;
		}
		topBanner.setLayoutParams(topBannerLp);
		topBanner.setFocusConfigInfo(homeConfig.topbanner.data,
				homeConfig.android_prefix);

		// add indicator points
		int pointId = ResUtils.drawable(mAct, "wallet_home_indicators");
		LinearLayout.LayoutParams pointLp = new LinearLayout.LayoutParams(
				DisplayUtils.dip2px(mAct, 8.0f),
				DisplayUtils.dip2px(mAct, 8.0f));
		// Dots appear only for more than one banner, with the first one selected.
		if (items.length > 1) {
			for (int i = 0; i < items.length; i++) {
				View point = new View(mAct);
				point.setBackgroundResource(pointId);
				point.setSelected(i == 0 ? true : false);
				topBannerIndicators.addView(point, pointLp);
				// A fresh params object for each dot means only dots after the first get the 10 dp
				// left margin.
				pointLp = new LinearLayout.LayoutParams(pointLp.width, pointLp.height);
				pointLp.leftMargin = DisplayUtils.dip2px(mAct, 10.0f);
			}
			topBannerIndicators.setVisibility(View.VISIBLE);
		} else {
			topBannerIndicators.setVisibility(View.GONE);
		}
		topBanner.setCurrFocusImagePos(new FocusImageViewGroup.OnFocusChangedListener() {
			@Override
			public void onFocusChanged(int currPos, int count) {
				for (int i = 0; i < count; i++) {
					// The null check covers positions with no dot, such as a single banner where
					// no dots were added.
					if (topBannerIndicators.getChildAt(i) != null) {
						topBannerIndicators.getChildAt(i).setSelected(
								i == currPos ? true : false);
					}
				}
			}
		});
	}

	private void initBottomBanner() {
		// Only the first bottom banner entry is used.
		final BannerItem banner = homeConfig.bottombanner.data[0];
		NetImageView ko = (NetImageView) findViewById(ResUtils.id(mAct,
				"wallet_bottom_banner_icon"));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ko
				.getLayoutParams();
		int width = mAct.getWindowManager().getDefaultDisplay().getWidth();
		int height = width * 135 / 720;
		if (lp == null) {
			lp = new RelativeLayout.LayoutParams(width, height);
		} else {
			lp.width = width;
			lp.height = height;
		}
		ko.setLayoutParams(lp);
		// Image URLs are android_prefix followed by the item's relative address.
		ko.setImageUrl(homeConfig.android_prefix + banner.pic_addr);

		findViewById(ResUtils.id(mAct, "wallet_bottom_banner"))
				.setVisibility(
						View.VISIBLE);
		findViewById(ResUtils.id(mAct, "wallet_bottom_banner"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Clicks on a banner without a link do nothing.
						if (TextUtils.isEmpty(banner.link_addr)) {
							return;
						}
						// Type "3" opens a wallet service, "1" opens LightappBrowseActivity with
						// jump_url in a new task, "2" calls startPage; any other type does
						// nothing.
						if ("3".equals(banner.type)) {
							LogUtil.d("lbs", "picClicked-inner");
							BaiduWallet.getInstance().gotoWalletService(mAct,
									banner.link_addr, "");
						} else if ("1".equals(banner.type)) {
							LogUtil.d("lbs", "picClicked-url");
							Intent intent = new Intent(mAct,
									LightappBrowseActivity.class);
							intent.putExtra("jump_url",
									banner.link_addr);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else if ("2".equals(banner.type)) {
							BaiduWallet.getInstance().startPage(mAct,
									banner.link_addr);
						}
					}
				});

		findViewById(ResUtils.id(mAct, "wallet_bottom_banner_close"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Hides the banner and sets the flag that renderHome checks.
						findViewById(
								ResUtils.id(mAct, "wallet_bottom_banner"))
								.setVisibility(View.GONE);
						bottomBannerClosed = true;
					}
				});
	}

	@SuppressLint("NewApi")
	private void initWalletItems() {
		if (walletGrid != null) {
			// Cells are removed so each render rebuilds the grid instead of appending to it.
			walletGrid.removeAllViews();
		}
		WalletItem[] walletItems = homeConfig.mywallet.data;
		// Sorts the config's array in place.
		Arrays.sort(walletItems, itemOrder);
		for (WalletItem item : walletItems) {
			View rootLayout = inflater.inflate(
					ResUtils.layout(mAct, "wallet_home_basic_item"), null);
			// The tag is what onClick reads to decide where the cell leads.
			rootLayout.setTag(item);
			LogUtil.d("initMyWallet. logo url = "
					+ homeConfig.android_prefix + item.logo);
			// A local placeholder is set before the remote logo URL is loaded.
			if (!TextUtils.isEmpty(item.logo)) {
				((NetImageView) rootLayout.findViewById(ResUtils.id(mAct,
						"wallet_basic_icon")))
						.setImageResource(ResUtils.drawable(mAct,
								"wallet_home_img_logo"));
				((NetImageView) rootLayout.findViewById(ResUtils.id(mAct,
						"wallet_basic_icon"))).setImageUrl(homeConfig.android_prefix
						+ item.logo);
			}
			if (!TextUtils.isEmpty(item.name)) {
				TextView tv = (TextView) rootLayout.findViewById(ResUtils.id(
						mAct, "wallet_basic_type"));
				tv.setText(item.name);
			}
			// Value text, dot and corner badge apply only to type "3" cells with a link_addr,
			// since the lookup collections are keyed by link_addr.
			if ("3".equals(item.type)
					&& !TextUtils.isEmpty(item.link_addr)) {
				if (itemValues.containsKey(item.link_addr)) {
					TextView tv = (TextView) rootLayout.findViewById(ResUtils
							.id(mAct, "wallet_basic_value"));
					tv.setText((CharSequence) itemValues.get(item.link_addr));
				}
				// The dot is also hidden whenever isHomeHidden is true.
				rootLayout.findViewById(ResUtils.id(mAct, "wallet_basic_point"))
						.setVisibility(
								pointItems.contains(item.link_addr)
										&& !PayPreferences
												.isHomeHidden(mAct) ? View.VISIBLE
										: View.GONE);
				NetImageView img = (NetImageView) rootLayout
						.findViewById(ResUtils.id(mAct, "wallet_basic_new"));
				// A badge needs both membership in cornerItems and a non-empty corner_addr.
				if (cornerItems.contains(item.link_addr)
						&& !TextUtils.isEmpty(item.corner_addr)) {
					img.setVisibility(View.VISIBLE);
					img.setImageUrl(homeConfig.android_prefix + item.corner_addr);
				} else {
					img.setVisibility(View.GONE);
				}
			}
			rootLayout.setOnClickListener(this);

			walletGrid.addView(rootLayout, new GridLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	@SuppressLint("NewApi")
	private void initServiceItems() {
		if (serviceGrid != null) {
			serviceGrid.removeAllViews();
		}
		WalletItem[] recommItems = homeConfig.recommend.data;
		Arrays.sort(recommItems, itemOrder);
		for (WalletItem item : recommItems) {
			View rootLayout = inflater.inflate(
					ResUtils.layout(mAct, "wallet_home_service_item"), null);
			rootLayout.setTag(item);

			if (!TextUtils.isEmpty(item.logo)) {
				((NetImageView) rootLayout.findViewById(ResUtils.id(mAct,
						"wallet_service_icon")))
						.setImageResource(ResUtils.drawable(mAct,
								"wallet_home_img_logo"));
				((NetImageView) rootLayout.findViewById(ResUtils.id(mAct,
						"wallet_service_icon"))).setImageUrl(homeConfig.android_prefix
						+ item.logo);
			}
			if (!TextUtils.isEmpty(item.name)) {
				TextView tv = (TextView) rootLayout.findViewById(ResUtils.id(
						mAct, "wallet_service_type"));
				tv.setText(item.name);
			}
			// "1" with a corner_addr shows the remote badge, "-1" shows the local
			// wallet_home_service_new drawable, and anything else hides it; unlike wallet cells,
			// the lookup collections are not consulted.
			if ("1".equals(item.has_corner) && !TextUtils.isEmpty(item.corner_addr)) {
				NetImageView img = (NetImageView) rootLayout
						.findViewById(ResUtils.id(mAct, "wallet_service_new"));
				img.setImageUrl(homeConfig.android_prefix + item.corner_addr);
				rootLayout.findViewById(
						ResUtils.id(mAct, "wallet_service_new")).setVisibility(
						View.VISIBLE);
			} else if("-1".equals(item.has_corner)){
				NetImageView img = (NetImageView) rootLayout
						.findViewById(ResUtils.id(mAct, "wallet_service_new"));
				img.setImageResource(ResUtils.drawable(mAct,
						"wallet_home_service_new"));
				rootLayout.findViewById(
						ResUtils.id(mAct, "wallet_service_new")).setVisibility(
						View.VISIBLE);
			} else {
				rootLayout.findViewById(
						ResUtils.id(mAct, "wallet_service_new")).setVisibility(
						View.GONE);
			}
			rootLayout.setOnClickListener(WalletHomeActivity.this);
			serviceGrid.addView(rootLayout, new GridLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only views tagged with a WalletItem, that is grid cells, are handled.
		Object tag = v.getTag();
		LogUtil.d("onClick. v = " + v + ", tag = "
				+ tag);
		if (tag != null && tag instanceof WalletItem) {
			WalletItem item = (WalletItem) tag;
			if (item != null && !TextUtils.isEmpty(item.name)) {
				PayStatisticsUtil.onEvent(mAct,
						"oldHomePageClickItem", null, item.name);
			}
			boolean isClicked = false;
			// Types map as on the bottom banner, except that type "1" here starts the browser
			// without FLAG_ACTIVITY_NEW_TASK.
			if ("3".equals(item.type)
					&& !TextUtils.isEmpty(item.link_addr)) {
				BaiduWallet.getInstance().gotoWalletService(mAct,
						item.link_addr, "");
				isClicked = true;
			} else if ("1".equals(item.type)
					&& !TextUtils.isEmpty(item.link_addr)) {
				isClicked = true;
				Intent intent = new Intent(mAct, LightappBrowseActivity.class);
				intent.putExtra("jump_url", item.link_addr);
				startActivity(intent);
			} else if ("2".equals(item.type)
					&& !TextUtils.isEmpty(item.link_addr)) {
				isClicked = true;
				BaiduWallet.getInstance().startPage(mAct, item.link_addr);
			}
			// The name is recorded in HomePrefs only when one of the three branches started
			// navigation.
			if (isClicked) {
				HomePrefs.setRecommend(mAct, item.name, 1);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Removes the bean registered under TAG in loadConfig.
		BeanManager.getInstance().removeAllBeans(
				TAG);
		super.onDestroy();
	}

	@Override
	public boolean onBackPressed() {
		Boolean homeToAppendLess = Boolean.valueOf(true);
		// Sets PayDataCache's mPpHome to true before the default back handling runs.
		PayDataCache.getInstance().setmPpHome(homeToAppendLess.booleanValue());
		return super.onBackPressed();
	}
}
