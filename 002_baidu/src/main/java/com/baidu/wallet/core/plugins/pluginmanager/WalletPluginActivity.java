/*
 * Takes a component name and package name from its launch intent and forwards that same intent to
 * a proxy activity or proxy intent service for the plugin component. With load flag 2 the
 * component class is looked up right away in onCreate through this activity's own class loader.
 * Otherwise a progress layout is shown and loading starts in onAttachedToWindow through
 * PluginLoadManager. Load results then arrive as PluginGradeEvent objects on this package's
 * EventBus topic and drive download progress, upgrade dialogs, and the final start or finish.
 * Dialog buttons answer by posting plain EventBus events keyed by package name, and the
 * subscription is removed in onDetachedFromWindow.
 */
package com.baidu.wallet.core.plugins.pluginmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.wallet.base.widget.BdActionBar;
import com.baidu.wallet.base.widget.NetImageView;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.download.DownloadInfo;
import com.baidu.wallet.core.eventbus.EventBus;
import com.baidu.wallet.core.plugins.pluginfake.Plugin;
import com.baidu.wallet.core.plugins.pluginfake.PluginFakeActivity;
import com.baidu.wallet.core.plugins.pluginfake.PluginFakeComponent;
import com.baidu.wallet.core.plugins.pluginfake.PluginFakeIntentService;
import com.baidu.wallet.core.plugins.pluginproxy.WalletProxyActivity;
import com.baidu.wallet.core.plugins.pluginproxy.WalletProxyActivity2;
import com.baidu.wallet.core.plugins.pluginproxy.WalletProxyIntentService;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginData;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginGradeEvent;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginGradeEventStatusEnum;
import com.baidu.wallet.core.plugins.pluginupgrade.widgets.UpdatePluginDialog;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.NetworkUtils;
import com.baidu.wallet.core.utils.ResUtils;

import java.text.DecimalFormat;

public class WalletPluginActivity extends BaseActivity {

    private static final String TAG = WalletPluginActivity.class.getSimpleName();

    /**
     * Filled from PluginLoadManager; null means loading must still be requested and the activity
     * waits for events.
     */
    private Plugin plugin = null;

    /**
     * Set by instantiateComponent, loadPluginAndShow or reloadComponent; startPluginComponent
     * chooses the proxy by its runtime type.
     */
    private PluginFakeComponent component;
    private String componentName;

    private String packageName;

    // 获取插件的传入的主题信息
    private int themeType = 0;

    /**
     * -1 means the caller expects no result; any other value is reused as the request code toward
     * the proxy activity.
     */
    private int requestId = -1;

    /**
     * The key ends in a space, so callers must use this constant rather than retyping the string.
     */
    public static final String INTENT_ACTIVITY_REQUEST_ID = "start activity request id ";

    /**
     * Value 2 resolves the component through this activity's class loader with no plugin loading;
     * any other value uses PluginLoadManager.
     */
    private int loadFlag = 0;

    /**
     * When true the activity stays alive after forwarding, so onActivityResult can relay the
     * result back; a recreated instance is also kept.
     */
    private boolean isForResult = false;

    public String getPluginName() {
        return packageName;
    }

    /**
     * Non-null only when the system recreates the activity; such an instance never starts loading.
     */
    private Bundle savedState = null;

    /**
     * Extras are read before anything else because every later step depends on them.
     * requestWindowFeature must come before any content view is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        componentName = getIntent().getStringExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME");
        packageName = getIntent().getStringExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME");
        loadFlag = getIntent().getIntExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG",
                0);
        themeType = getIntent().getIntExtra("com.baidu.paysdk.core.plugins.COMPONENT_THEME",
                0);
        requestId = getIntent().getIntExtra(INTENT_ACTIVITY_REQUEST_ID, -1);
        isForResult = getIntent().getBooleanExtra("com.baidu.paysdk.core.plugins.PLUGIN_IS_FOR_RESULT",
                false);
        
        savedState = savedInstanceState;
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // No component name, or a recreated launch not waiting for a result, leaves nothing to do,
        // so the activity closes at once.
        if (TextUtils.isEmpty(componentName) || (savedState != null && !isForResult)) {
            super.onCreate(savedInstanceState);
            finish();
        } else {
            super.onCreate(savedInstanceState);
            if(savedState == null) {
                // Flag 2 starts the component immediately; other flags show the progress layout
                // and defer loading to onAttachedToWindow.
                if (loadFlag == 2) {
                    instantiateComponent();
                } else {
                    this.setContentView(ResUtils.layout(this, "wallet_base_pluginl_detail"));
                    initActionBar("bd_wallet_plugin_title");
                    bindViews();
                }
            }
        }
    }

    /**
     * The activity finishes first unless it must relay a result. The launch intent is reused with
     * only its target class changed, so the proxy receives all original extras. themeType 1
     * selects WalletProxyActivity2 and any other value WalletProxyActivity. A null component or
     * one of another type launches nothing.
     */
    private void startPluginComponent() {
        if(!isForResult) {
            finishWithoutAnim();
        }
        
        Intent intent = this.getIntent();
        if (component instanceof PluginFakeActivity) {
            if (themeType == 1) { // 如果插件中设置了自己独特的主题风格
                intent.setClass(WalletPluginActivity.this,
                        WalletProxyActivity2.class);
                if (requestId != -1) {
                    this.startActivityForResult(intent, requestId);
                } else {
                    this.startActivity(intent);
                }
            } else { // 使用Wallet的主题风格
                intent.setClass(WalletPluginActivity.this, WalletProxyActivity.class);
                if (requestId != -1) {
                    this.startActivityForResult(intent, requestId);
                } else {
                    this.startActivity(intent);
                }
            }
        } else if (component instanceof PluginFakeIntentService) {
            intent.setClass(WalletPluginActivity.this, WalletProxyIntentService.class);
            this.startService(intent);
        }
    }

    /**
     * The class is looked up without running static initialisers, e.g. package "com.pkg" and
     * component "Pay" give "com.pkg.Pay". It is instantiated only if it is a PluginFakeComponent.
     * On any failure finish() is called and realObj stays null, so nothing is started.
     */
    private void instantiateComponent() {
        Class<?> cl = null;
        try {
            cl = Class.forName(packageName + "." + componentName, false,
                    WalletPluginActivity.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            finish();
        }

        Object realObj = null;
        try {
            if (cl != null && PluginFakeComponent.class.isAssignableFrom(cl))
                realObj = cl.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            finish();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            finish();
        }

        if (realObj instanceof PluginFakeComponent) {
            component = (PluginFakeComponent) realObj;
            startPluginComponent();
        }
    }

    /**
     * When the plugin is already loaded the cached component starts at once. Otherwise the
     * activity subscribes to its package topic and shows loading dialog -1 before requesting the
     * load, so events posted once loading starts reach it.
     */
    private void loadPluginAndShow() {
        plugin = PluginLoadManager.getInstance().getPlugin(getApplicationContext(),
                packageName);

        if (plugin == null) {
            EventBus.getInstance().register(this, "ev_plugin_grade_notify_prefix" + packageName, 0,
                    EventBus.ThreadMode.MainThread);
            GlobalUtils.safeShowDialog(this, -1, "");
            
            PluginLoadManager.getInstance().loadPlugin(false, getApplicationContext(), packageName);
        } else {
            component = (PluginFakeComponent) PluginLoadManager.getInstance().getComponent(this.packageName, this.componentName);
            if (component != null) {
                startPluginComponent();
            }
        }
    }

    private void onDownloadStateChanged(String pkgName, boolean isForceUpdate) {
    }

    /**
     * Closes the loading dialog from loadPluginAndShow and fetches the component again, now that
     * the plugin is loaded.
     */
    private void onLoadSuccess(String pluginName) {
        GlobalUtils.safeDismissDialog(this, -1);
        reloadComponent();
    }
    
    private void reloadComponent() {
        component = (PluginFakeComponent) PluginLoadManager.getInstance().getComponent(this.packageName, this.componentName);
        startPluginComponent();
    }

    /**
     * Closes whichever dialog is open before finishing, so none outlives the activity.
     */
    private void onLoadFailure(String pluginName) {
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.dismiss();
        }
        GlobalUtils.safeDismissDialog(this, -1);
        finishWithoutAnim();
    }

    /**
     * Events for other packages are ignored, compared case-insensitively, and only forced updates
     * show progress. The percentage is computed in long before dividing: 2,621,440 of 10,485,760
     * bytes gives 262,144,000 / 10,485,760 = 25. A total of 0 shows 0 instead of dividing. A speed
     * of 153,600 shows "150.00KB/S", and the sizes show as "2.50MB/10.00MB" in two colours. The
     * progress bar is set before the try, so a formatting failure leaves it updated.
     */
    private void updateDownloadProgress(String pluginName, DownloadInfo downloadInfo,
            boolean isForceUpdate) {
        if(!this.packageName.equalsIgnoreCase(pluginName)) {
            return;
        }
        if(isForceUpdate) {
            if(layout.getVisibility() !=  View.VISIBLE) {
                layout.setVisibility(View.VISIBLE);
            }
            long totalSize = downloadInfo.getTotalBytes();
            int progress = totalSize > 0 ? (int) (downloadInfo.getDownloadedBytes() * 100 / totalSize) : 0;
            progressBar.setProgress(progress);
            try {
                downloadSpeedView.setText(sizeFormat.format((downloadInfo.getSpeed() / 1024F)) + "KB/S");
                downloadInfoView.setText(Html
                        .fromHtml(new StringBuilder()
                                .append("<font color=\'#3593dc\'>")
                                .append(sizeFormat.format(downloadInfo.getDownloadedBytes()
                                        / 1048576F)).append("MB</font>")
                                .append("<font color=\'#555555\'>").append("/")
                                .append(sizeFormat
                                        .format((downloadInfo
                                                .getTotalBytes() > 0 ? downloadInfo
                                                .getTotalBytes() : 0) / 1048576F))
                                .append("MB</font>").toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the pending load, removes the loading dialog and leaves; the package name is not
     * compared here.
     */
    private void onDownloadFailure(String pluginName) {
        PluginLoadManager.getInstance().cancelLoad(pluginName);
        GlobalUtils.safeDismissDialog(this, -1);
        finishWithoutAnim();
    }

    /**
     * Only the request code this activity used is relayed to its caller; it closes in every case
     * because its forwarding job is done.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestId) {
            setResult(resultCode, data);
        }
        finishWithoutAnim();
    }

    /**
     * Loading starts only here, for non-2 flags on a fresh launch; recreated instances never load.
     */
    @Override
    public void onAttachedToWindow() {
        if (loadFlag != 2 && savedState == null) {
            loadPluginAndShow();
        }
        super.onAttachedToWindow();
    }

    /**
     * Unsubscribes for every non-2 flag, including launches that never subscribed because the
     * plugin was already loaded.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (loadFlag != 2) {
            EventBus.getInstance().unregister(this, "ev_plugin_grade_notify_prefix" + packageName);
        }
    }
    
    /**
     * Only forced updates swap the loading dialog for the progress layout and fill in the plugin
     * icon and name.
     */
    private void onDownloadStart(String pluginName, boolean isForceUpdate) {
        if(isForceUpdate) {
            GlobalUtils.safeDismissDialog(this, -1);
            layout.setVisibility(View.VISIBLE);
            updatePluginInfo();
        }
    }
    
    /**
     * Created on first show and then reused, so each show call sets its buttons and texts again.
     */
    private UpdatePluginDialog upgradeDialog;
    
    // The progress is intent to show the download progress when updating the plugin.
    private ProgressBar  progressBar;
    /**
     * Visible only for forced updates; optional updates hide it.
     */
    private RelativeLayout progressLayout;
    
    // The image of plugin location .
    private NetImageView pluginImage;
    // The name of the plugin name to show in information layer.
    private TextView pluginNameView;
    // The info of the download info ,like the already download and the all needed downlaod size.
    private TextView downloadInfoView;
    // The info of the speed of the download.
    private TextView downloadSpeedView;
    
    // The layout to show the progress and the plugin information.
    private RelativeLayout layout;
    
    /**
     * Always prints two decimals and at least one integer digit, e.g. 0.5 becomes "0.50".
     */
    DecimalFormat sizeFormat = new DecimalFormat("######0.00");
    
    
    // Create the upgrade dialog .
    public void createUpgradeInfoDialog(){
        // Each '&' in the info text becomes a line break, so "fix&speed" shows on two lines.
        // Version 2.1 with size 3 fills the version tip as "2.1/3M". With no PluginData both texts
        // are emptied.
        upgradeDialog = new UpdatePluginDialog(this);
        PluginData pd = (PluginData) PluginLoadManager.getInstance().getPluginDatas().get(packageName);
        if(pd != null) {
	        if(!TextUtils.isEmpty(pd.info)) {
	            upgradeDialog.setContentText(pd.info.replaceAll("&", "\n"));
	        }
	        upgradeDialog.setRightTitleText(String.format(ResUtils.getString(this, "ebpay_update_version_tips"),pd.version+ "/"+pd.size +"M"));
        } else {
        	upgradeDialog.setContentText("");
        	upgradeDialog.setRightTitleText("");
        }
        setDialogKeyListener();
    }
    
    /**
     * The back area hides the keyboard and finishes; if the layout has no action bar, no listener
     * is attached.
     */
    public void initActionBar(String strId) {
        BdActionBar settingBar = (BdActionBar) findViewById(ResUtils.id(this.getActivity(),
                "bdactionbar"));
        if (null != settingBar) {
            settingBar.setTitle(ResUtils.string(this, strId));
            settingBar.setLeftZoneOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GlobalUtils.hideKeyboard(WalletPluginActivity.this.getActivity());
                    WalletPluginActivity.this.getActivity().finish();
                }
            });
        }
    }
    
    /**
     * Called only on the non-2 path, so these views stay null when loadFlag is 2.
     */
    private void bindViews() {
        progressBar = (ProgressBar) findViewById(ResUtils.id(this.getActivity(), "progress"));
        progressLayout = (RelativeLayout)findViewById(ResUtils.id(this.getActivity(),"progress_layout"));
        pluginImage = (NetImageView)findViewById(ResUtils.id(this.getActivity(),"plugin_image"));
        pluginNameView = (TextView)findViewById(ResUtils.id(this.getActivity(),"plugin_name"));
        downloadInfoView = (TextView)findViewById(ResUtils.id(this.getActivity(),"download_info"));
        downloadSpeedView = (TextView)findViewById(ResUtils.id(this.getActivity(),"download_speed"));
        layout = (RelativeLayout)findViewById(ResUtils.id(this.getActivity(),"layout"));
    }
    
    // Update the plugin information to show.
    private void updatePluginInfo(){
        // Icon and name are set only when present, so empty values keep the layout defaults.
        PluginData pluginData = (PluginData) PluginLoadManager.getInstance().getPluginDatas().get(packageName);
        if(pluginData != null) {
            if(!TextUtils.isEmpty(pluginData.icon_url)) {
                pluginImage.setImageUrl(pluginData.icon_url);
            }
            if(!TextUtils.isEmpty(pluginData.name)) {
                pluginNameView.setText(pluginData.name);
            }
        }
    }
    
    /*
     * 仅仅是下载失败却没有更新的时候需要展示的对话框
     * */
    public void showUpgradeFailInfoDialog(final boolean isForceUpdate) {
        if(upgradeDialog == null) {
            createUpgradeInfoDialog();
        }
        layout.setVisibility(View.VISIBLE);
        if (!NetworkUtils.isWifiNetworkAvailable(this.getActivity())) {
            upgradeDialog.setNetworkTyptViewVisibility(View.VISIBLE);
            upgradeDialog.setNetworkTypeText(ResUtils.getString(this.getActivity(), "bd_wallet_non_wifi_info"));
        } else {
            upgradeDialog.setNetworkTyptViewVisibility(View.GONE);
        }
        upgradeDialog.setPositiveBtn(ResUtils.getString(this.getActivity(), "bd_wallet_update_again_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeDialog.dismiss();
                if (isForceUpdate) {
                    postEvent("ev_plugin_grade_showgradedialog_forcegrade_positivelistener_prefix" + packageName);
                } else {
                    postEvent("ev_plugin_grade_showgradedialog_positivelistener_prefix" + packageName);
                }
            }
        });
        if (isForceUpdate) {
            upgradeDialog.setNegativeBtn(ResUtils.string(this.getActivity(), "bd_wallet_update_ret_home_index_btn"), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    upgradeDialog.dismiss();
                    postEvent("ev_plugin_grade_showgradedialog_forcegrade_negativeListener_prefix" + packageName);
                }
            });
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            upgradeDialog.setNegativeBtn(ResUtils.string(this, "bd_wallet_next_update_tips"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upgradeDialog.dismiss();
                    postEvent("ev_plugin_grade_showgradedialog_negativeListener_prefix" + packageName);
                }
            });
            progressLayout.setVisibility(View.GONE);
        }
        upgradeDialog.setLeftTitleText(ResUtils.getString(this.getActivity(), "bd_wallet_fail_tips"));
        upgradeDialog.show();
    }
    
    /*
     * 需要更新的提示信息
     * */
    public void showUpgradeInfoDialog(final boolean isForceUpdate){
        if(upgradeDialog == null) {
            createUpgradeInfoDialog();
        }
        layout.setVisibility(View.VISIBLE);
    	if(!NetworkUtils.isWifiNetworkAvailable(this)){
    		upgradeDialog.setNetworkTyptViewVisibility(View.VISIBLE);
    		upgradeDialog.setNetworkTypeText(ResUtils.getString(this, "bd_wallet_non_wifi_info"));
    	} else {
    		upgradeDialog.setNetworkTyptViewVisibility(View.GONE);
    	}
        upgradeDialog.setPositiveBtn(ResUtils.getString(this, "bd_wallet_update_btn"), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				upgradeDialog.dismiss();
				if(isForceUpdate){
					postEvent("ev_plugin_grade_showgradedialog_forcegrade_positivelistener_prefix" + packageName);
				} else {
					postEvent("ev_plugin_grade_showgradedialog_positivelistener_prefix" + packageName);
				}
			}
        });
        upgradeDialog.setLeftTitleText(ResUtils.getString(this, "ebpay_update_info_tips"));
        if(isForceUpdate){
        	upgradeDialog.setNegativeBtn(ResUtils.string(this, "bd_wallet_update_ret_home_index_btn"),new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				upgradeDialog.dismiss();
    				postEvent("ev_plugin_grade_showgradedialog_forcegrade_negativeListener_prefix" + packageName);
    			}
    			
    		});
        	progressLayout.setVisibility(View.VISIBLE);
        } else {
        	upgradeDialog.setNegativeBtn(ResUtils.string(this, "bd_wallet_next_update_tips"),new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				upgradeDialog.dismiss();
    				postEvent("ev_plugin_grade_showgradedialog_negativeListener_prefix" + packageName);
    			}
    		});
        	progressLayout.setVisibility(View.GONE);
        }
        upgradeDialog.show();
    }
    
    /**
     * isCan chooses between the update offer and the failure-retry dialog.
     */
    private void showUpgradeDialog(boolean isCan, boolean isForceUpdate) {
    	 if(isCan) {
    		showUpgradeInfoDialog(isForceUpdate);
    	 } else {
    		 showUpgradeFailInfoDialog(isForceUpdate);
    	 }
    }
    
    /**
     * Back cancels the pending load and closes the activity, consuming the key; other keys fall
     * through to the dialog's default handling.
     */
    private void setDialogKeyListener() {
    	if(upgradeDialog != null) {
    		upgradeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
    			@Override
    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    				if (keyCode == KeyEvent.KEYCODE_BACK) {
    					dialog.dismiss();
                        PluginLoadManager.getInstance().cancelLoad(packageName);
                        finishWithoutAnim();
    					return true;
    				}
    				return false;
    			}
    		});
    	}
    }
    
    // The module event from the EventBus receive.
    public void onModuleEvent(EventBus.Event event) {
        if (event != null && event.mEventObj instanceof PluginGradeEvent) {
            PluginGradeEvent eventObj = (PluginGradeEvent) event.mEventObj;
            if (eventObj != null && eventObj.status != null) {
                if (eventObj.status == PluginGradeEventStatusEnum.ONDOWNLOADSTART) {
                    onDownloadStart(eventObj.packageName, eventObj.forceUpdate);
                } else if (eventObj.status == PluginGradeEventStatusEnum.ONDOWNLOADONGOING) {
                    updateDownloadProgress(eventObj.packageName, eventObj.downloadInfo, eventObj.forceUpdate);
                } else if(eventObj.status == PluginGradeEventStatusEnum.ONDOWNLOADFAILURE) {
                    onDownloadFailure(eventObj.packageName);
                } else if(eventObj.status == PluginGradeEventStatusEnum.ONLOADONGOING) {
                    onDownloadStateChanged(eventObj.packageName, eventObj.forceUpdate);
                } else if (eventObj.status == PluginGradeEventStatusEnum.ONLOADSUCCESS) {
                    onLoadSuccess(eventObj.packageName);
                } else if (eventObj.status == PluginGradeEventStatusEnum.ONLOADFAILURE) {
                    onLoadFailure(eventObj.packageName);
                } else if(eventObj.status == PluginGradeEventStatusEnum.ONINITCONDITION) {
                    showUpgradeDialog(eventObj.canUpgrade, eventObj.forceUpdate);
                }
            }
        }
    }
    
    /**
     * The event carries no payload; listeners tell replies apart only by the topic string, which
     * includes the package name.
     */
    private void postEvent(String eventCode){
        EventBus.Event ev = EventBus.getInstance().new Event(eventCode, null);
        EventBus.getInstance().post(ev);
    }
}
