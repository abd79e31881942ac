/*
 * Trampoline activity that resolves the plugin component named in its launch intent and forwards
 * that same intent to a proxy activity or intent service. With load flag 2 the component class
 * comes from the host class loader right away in onCreate. Otherwise it shows a download/detail
 * layout and, once attached to a window, asks PluginManager for the plugin, requesting a load if
 * it is absent. Load and download callbacks update the progress views, dismiss dialogs and then
 * either start the component or finish; isAttached keeps success callbacks from acting after
 * detachment. For-result launches stay open and pass the child's result back.
 */
package com.baidu.wallet.core.plugins.pluginmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.baidu.wallet.core.download.DownloadStateInfo;
import com.baidu.wallet.core.plugins.pluginfake.Plugin;
import com.baidu.wallet.core.plugins.pluginfake.PluginBase;
import com.baidu.wallet.core.plugins.pluginfake.PluginFakeActivity;
import com.baidu.wallet.core.plugins.pluginfake.PluginFakeIntentService;
import com.baidu.wallet.core.plugins.pluginproxy.WalletProxyActivity;
import com.baidu.wallet.core.plugins.pluginproxy.WalletProxyActivity2;
import com.baidu.wallet.core.plugins.pluginproxy.WalletProxyIntentService;
import com.baidu.wallet.core.plugins.pluginupgrade.PluginData;
import com.baidu.wallet.core.plugins.pluginupgrade.widgets.UpdatePluginDialog;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.NetworkUtils;
import com.baidu.wallet.core.utils.ResUtils;

import java.text.DecimalFormat;

public class WalletPluginActivity extends BaseActivity implements PluginLoadListener {
    private static final String LOG_TAG = WalletPluginActivity.class.getSimpleName();

    private String componentName;
    private String packageName;

    /**
     * -1 means no result is requested; any other value is used as the request code when the proxy
     * activity starts.
     */
    private int requestId = -1;

    /**
     * The component instance; its type, PluginFakeActivity or PluginFakeIntentService, chooses
     * which proxy receives the intent.
     */
    private PluginBase fakeComponent;

    private Plugin plugin = null;

    /**
     * 2 loads the component class directly; any other value goes through the plugin-loading path
     * with the detail layout.
     */
    private int loadFlag = 0;

    public String getPluginName() {
        return this.packageName;
    }

    /**
     * 1 selects WalletProxyActivity2; any other value selects WalletProxyActivity.
     */
    private int proxyMode = 0;

    public static final String INTENT_ACTIVITY_REQUEST_ID = "start activity request id ";

    private boolean isForResult = false;

    private UpdatePluginDialog updateDialog;

    private ProgressBar progressBar;
    private RelativeLayout progressLayout;
    private NetImageView pluginImage;
    private TextView pluginNameView, downloadInfoView, downloadSpeedView;

    private RelativeLayout contentLayout;

    /**
     * Formats sizes with two decimals, e.g. 1.5 becomes "1.50".
     */
    DecimalFormat sizeFormat = new DecimalFormat("######0.00");

    /**
     * Set in onAttachedToWindow and cleared on detach; volatile so that a callback on another
     * thread sees the current value.
     */
    private volatile boolean isAttached = false;

    /**
     * Non-null when the activity is recreated from saved state; then neither the layout nor any
     * loading is set up.
     */
    private Bundle savedState = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.componentName =
                getIntent().getStringExtra("com.baidu.paysdk.core.plugins.COMPONENT_NAME");
        this.packageName =
                getIntent().getStringExtra("com.baidu.paysdk.core.plugins.PACKAGE_NAME");
        this.loadFlag = getIntent().getIntExtra("com.baidu.paysdk.core.plugins.PLUGIN_LOAD_FLAG", 0);
        requestId = getIntent().getIntExtra(INTENT_ACTIVITY_REQUEST_ID, -1);
        isForResult = getIntent().getBooleanExtra("com.baidu.paysdk.core.plugins.PLUGIN_IS_FOR_RESULT", false);
        this.savedState = savedInstanceState;

        // The window feature has to be requested before setContentView runs further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Finishes when no component name was given, or on recreation unless the launch was for a
        // result; a recreated for-result instance only waits for onActivityResult.
        if (TextUtils.isEmpty(componentName) || (null != savedState && !isForResult)) {
            super.onCreate(savedInstanceState);
            this.finish();
        } else {
            super.onCreate(savedInstanceState);
            if (null == this.savedState) {
                // Load flag 2 skips the layout entirely, so the views from bindViews stay null on
                // this path.
                if (this.loadFlag == 2) {
                    loadComponentClass();
                } else {
                    setContentView(ResUtils.layout(this, "wallet_base_pluginl_detail"));

                    initActionBar("bd_wallet_plugin_title");

                    bindViews();
                }
            }

        }
    }

    /**
     * Non-result launches finish this trampoline first. The original intent, extras included, is
     * redirected with setClass, so the proxy receives the same component and package names. A
     * request id of -1 uses startActivity; services ignore the request id. With a null component
     * or one of neither type, nothing is started, though a non-result launch has already finished.
     */
    private void startPluginComponent() {
        if (!isForResult) {
            this.finishWithoutAnim();
        }
        Intent intent = getIntent();
        if (fakeComponent instanceof PluginFakeActivity) {
            if (proxyMode == 1) {
                intent.setClass(this, WalletProxyActivity2.class);
                if (requestId != -1) {
                    startActivityForResult(intent, requestId);
                } else {
                    startActivity(intent);
                }
            } else {
                intent.setClass(this, WalletProxyActivity.class);
                if (requestId != -1) {
                    startActivityForResult(intent, requestId);
                } else {
                    startActivity(intent);
                }
            }
        } else if (fakeComponent instanceof PluginFakeIntentService) {
            intent.setClass(this, WalletProxyIntentService.class);
            startService(intent);
        }

    }

    private void loadComponentClass() {
        Class clazz = null;
        Object object = null;
        try {
            // initialize false defers static initialisers to newInstance; the class must be
            // reachable through this activity's own class loader, not a plugin loader.
            clazz = Class.forName(this.packageName + "." + this.componentName, false,
                    WalletPluginActivity.class.getClassLoader());
            // A class that isn't a PluginBase starts nothing and doesn't finish the activity; only
            // the caught exceptions finish it.
            if (clazz != null && PluginBase.class.isAssignableFrom(clazz)) {
                object = clazz.newInstance();
                if (object instanceof PluginBase) {
                    fakeComponent = ((PluginBase) object);
                    startPluginComponent();
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            finish();
        } catch (InstantiationException e) {
            e.printStackTrace();
            finish();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            finish();
        }
    }

    private void loadPlugin() {
        // A non-null plugin means its entry exists and isn't flagged for update; otherwise a load
        // is requested and the activity waits for the listener callbacks.
        plugin = PluginManager.getInstance(
                getApplicationContext()).getPlugin(getApplicationContext(), this.packageName);
        if (null == plugin) {
            PluginManager.getInstance(getApplicationContext()).loadPluginAsync(false,
                    getApplicationContext(), this.packageName);
        } else {
            fakeComponent = ((PluginBase) PluginManager.getInstance(
                    getApplicationContext()).getComponentWrapper(this.packageName, this.componentName));
            // If the component can't be created, nothing further happens and the activity stays on
            // its layout.
            if (fakeComponent != null) {
                startPluginComponent();
            }

        }
    }

    @Override
    public void onLoadOngoing(String pluginName, boolean showDialog) {
        if (!this.packageName.equalsIgnoreCase(pluginName)) {
            return;
        }
    }

    /**
     * Dialogs are dismissed first in every case. If the activity is detached, or the name belongs
     * to another plugin, the plugin is reset and nothing starts. A non-update success resets the
     * plugin and then, only when showDialog is set, looks the component up and starts it. An
     * update success starts the component directly.
     */
    @Override
    public void onLoadSuccess(String pluginName, boolean showDialog, boolean fromUpdate) {

        if (null != updateDialog && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);

        if (!isAttached) {
            PluginManager.getInstance(getApplicationContext()).unloadPlugin(pluginName);
            return;
        }

        if (this.packageName == null || !this.packageName.equalsIgnoreCase(pluginName)) {
            PluginManager.getInstance(getApplicationContext()).unloadPlugin(pluginName);
            return;
        }

        if (!fromUpdate) {
            PluginManager.getInstance(getApplicationContext()).unloadPlugin(pluginName);

            if (showDialog) {
                switchToLoadedPlugin();
            }

        } else {
            switchToLoadedPlugin();
        }
    }

    /**
     * If getComponentWrapper returns null, startPluginComponent starts nothing but still finishes
     * a non-result launch.
     */
    private void switchToLoadedPlugin() {
        fakeComponent = (PluginBase) PluginManager.getInstance(
                getApplicationContext()).getComponentWrapper(this.packageName, this.componentName);

        startPluginComponent();
    }

    /**
     * The reset for a non-update failure happens before the name check, so it applies even to a
     * plugin this activity didn't request; only a matching name dismisses the dialogs and
     * finishes.
     */
    @Override
    public void onLoadFailure(String pluginName, final boolean showDialog, final boolean fromUpdate) {
        if (!fromUpdate) {
            PluginManager.getInstance(getApplicationContext()).unloadPlugin(pluginName);
        }

        if (!this.packageName.equalsIgnoreCase(pluginName)) {
            return;
        }
        if (null != updateDialog && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }

        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);

        this.finishWithoutAnim();
    }

    /**
     * Ignores other plugins and only updates the views when progress is shown and the window is
     * attached.
     */
    public void onDownloadOngoing(final String pluginName, final DownloadStateInfo pluginDownloadStateInfo,
            final boolean showProgress) {
        if (!this.packageName.equalsIgnoreCase(pluginName)) {
            return;
        }
        if (showProgress && isAttached) {
            if (contentLayout.getVisibility() != View.VISIBLE) {
                contentLayout.setVisibility(View.VISIBLE);
            }

            long cur = pluginDownloadStateInfo.getDownloadedSize();
            long total = pluginDownloadStateInfo.getTotalSize();

            if (total > 0) {
                // The multiplication happens in long before the division, so 512000 of 2048000
                // bytes gives 51200000 / 2048000 = 25; a total of 0 or less leaves the bar
                // unchanged.
                progressBar.setProgress((int) (100 * cur / total));
            }

            try {
                // Speed is shown in KB/s, e.g. 51200 gives "50.00KB/S"; sizes use 1048576 bytes
                // per MB, and an unknown total is shown as 0.00.
                downloadSpeedView.setText(sizeFormat.format(pluginDownloadStateInfo.getSpeed() / 1024.0f) + "KB/S");
                downloadInfoView.setText(Html.fromHtml("<font color='#3593dc'>"
                        + sizeFormat.format(cur / (1024.0f * 1024.0f)) + "MB</font>"
                        + "<font color='#555555'>/"
                        + sizeFormat.format(
                                (pluginDownloadStateInfo.getTotalSize() > 0 ? pluginDownloadStateInfo.getTotalSize() : 0)
                                        / (1024.0f * 1024.0f))
                        + "MB</font>"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Resets the plugin before checking the name, then only a matching plugin dismisses the wait
     * dialog and finishes.
     */
    public void onDownloadFailure(String pluginName, boolean showProgress) {
        PluginManager.getInstance(getApplicationContext()).unloadPlugin(pluginName);

        if (!this.packageName.equalsIgnoreCase(pluginName)) {
            return;
        }

        GlobalUtils.safeDismissDialog(this, DIALOG_WAIT_S0);
        this.finishWithoutAnim();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the awaited request code copies the result; the activity finishes for any code.
        if (requestCode == requestId) {
            setResult(resultCode, data);
        }
        this.finishWithoutAnim();
    }

    @Override
    public void onAttachedToWindow() {
        isAttached = true;
        // Loading waits until the window is attached, so isAttached is already true when a success
        // callback arrives; flag-2 launches and recreated instances skip it. The activity
        // registers itself as PluginUpgradeUtils' current context before loading.
        if (this.loadFlag != 2 && null == this.savedState) {
            PluginManager.getInstance(getApplicationContext()).setCurrentContext2(this);
            loadPlugin();
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttached = false;
    }

    /**
     * Without progress a wait dialog appears; with progress the layout is shown and filled with
     * the plugin's icon and name.
     */
    public void onDownLoadStart(String pluginName, boolean showProgress) {
        if (!this.packageName.equalsIgnoreCase(pluginName)) {
            return;
        }

        if (!showProgress) {
            GlobalUtils.safeShowDialog(this, DIALOG_WAIT_S0, "");
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            updatePluginInfo();
        }
    }

    /**
     * The dialog is built in a runnable posted to the main looper, so updateDialog stays null
     * until it runs. The show methods also post to that looper and return early while it is still
     * null; posts from one thread run in order, so calling createDialog before them keeps them
     * from returning early.
     */
    public void createDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                updateDialog = new UpdatePluginDialog(WalletPluginActivity.this);

                PluginData pluginData =
                        (PluginData) PluginManager.getInstance(getApplicationContext())
                                .getUpdatePluginDatas().get(packageName);
                if (pluginData != null) {

                    if (!TextUtils.isEmpty(pluginData.info)) {
                        // Each "&" in the info text becomes a line break.
                        updateDialog.setContentText(pluginData.info.replaceAll("&", "\n"));
                    }

                    // The right title formats version and size, e.g. version 2.1 with size 3.5
                    // yields "2.1/3.5M" inside the tips string.
                    updateDialog.setRightTitleText(String.format(
                            ResUtils.getString(WalletPluginActivity.this,
                                    "ebpay_update_version_tips"),
                            pluginData.version + "/" + pluginData.size + "M"));
                } else {
                    updateDialog.setContentText("");
                    updateDialog.setRightTitleText("");
                }

                setDialogKeyListener();
            }
        });
    }

    public UpdatePluginDialog getUpdateDialog() {
        return updateDialog;
    }

    public void initActionBar(String txtId) {
        BdActionBar actionBar = (BdActionBar) findViewById(ResUtils.id(getActivity(), "bdactionbar"));
        if (null != actionBar) {
            actionBar.setTitle(ResUtils.string(this, txtId));
            actionBar.setTitleAlignment(1);
            actionBar.setTitleColor(Color.WHITE);
            // The left zone hides the keyboard and finishes the activity.
            actionBar.setLeftZoneOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalUtils.hideKeyboard(getActivity());
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * IDs are resolved by name through ResUtils; this runs only when the detail layout is set, so
     * these views exist only on that path.
     */
    private void bindViews() {
        progressBar = (ProgressBar) findViewById(ResUtils.id(getActivity(), "progress"));
        progressLayout = (RelativeLayout) findViewById(ResUtils.id(getActivity(), "progress_layout"));

        pluginImage = (NetImageView) findViewById(ResUtils.id(getActivity(), "plugin_image"));
        pluginNameView = (TextView) findViewById(ResUtils.id(getActivity(), "plugin_name"));
        downloadInfoView = (TextView) findViewById(ResUtils.id(getActivity(), "download_info"));
        downloadSpeedView = (TextView) findViewById(ResUtils.id(getActivity(), "download_speed"));

        contentLayout = (RelativeLayout) findViewById(ResUtils.id(getActivity(), "layout"));
    }

    /**
     * Uses the update data keyed by plugin name; missing data or empty fields leave the views
     * unchanged.
     */
    private void updatePluginInfo() {
        PluginData pluginData =
                (PluginData) PluginManager.getInstance(getApplicationContext()).getUpdatePluginDatas()
                        .get(packageName);

        if (pluginData != null) {
            if (!TextUtils.isEmpty(pluginData.icon_url)) {
                pluginImage.setImageUrl(pluginData.icon_url);
            }
            if (!TextUtils.isEmpty(pluginData.name)) {
                pluginNameView.setText(pluginData.name);
            }

        }
    }

    /**
     * Shows the dialog's failure variant: a retry positive button and the fail title. It returns
     * early if createDialog hasn't built the dialog yet. The network row appears only without
     * Wi-Fi, and isRet chooses the negative label and whether the progress layout stays visible.
     */
    public void showFailDialogStyle(final View.OnClickListener left, final View.OnClickListener right,
            final boolean isRet) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (updateDialog == null)
                    return;

                contentLayout.setVisibility(View.VISIBLE);

                if (!NetworkUtils.isWifiNetworkAvailable(getActivity())) {
                    updateDialog.setNetworkTyptViewVisibility(View.VISIBLE);
                    updateDialog.setNetworkTypeText(ResUtils.getString(getActivity(),
                            "bd_wallet_non_wifi_info"));
                } else {
                    updateDialog.setNetworkTyptViewVisibility(View.GONE);
                }

                updateDialog.setPositiveBtn(ResUtils.getString(getActivity(),
                        "bd_wallet_update_again_btn"), left);
                if (isRet) {
                    updateDialog.setNegativeBtn(ResUtils.string(getActivity(), "bd_wallet_update_ret_home_index_btn"), right);
                    progressLayout.setVisibility(View.VISIBLE);
                } else {
                    updateDialog.setNegativeBtn(ResUtils.string(WalletPluginActivity.this,
                            "bd_wallet_next_update_tips"), right);
                    progressLayout.setVisibility(View.GONE);
                }
                updateDialog.setLeftTitleText(ResUtils.getString(getActivity(), "bd_wallet_fail_tips"));
                updateDialog.show();
            }
        });

    }

    /**
     * Same arrangement as the failure variant, but with the update button and the update-info
     * title.
     */
    public void showDialog(final View.OnClickListener left, final View.OnClickListener right, final boolean isRet) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (updateDialog == null)
                    return;

                contentLayout.setVisibility(View.VISIBLE);

                if (!NetworkUtils.isWifiNetworkAvailable(WalletPluginActivity.this)) {
                    updateDialog.setNetworkTyptViewVisibility(View.VISIBLE);
                    updateDialog.setNetworkTypeText(ResUtils.getString(WalletPluginActivity.this,
                            "bd_wallet_non_wifi_info"));
                } else {
                    updateDialog.setNetworkTyptViewVisibility(View.GONE);
                }
                updateDialog.setPositiveBtn(ResUtils.getString(WalletPluginActivity.this,
                        "bd_wallet_update_btn"), left);

                updateDialog.setLeftTitleText(ResUtils.getString(WalletPluginActivity.this, "ebpay_update_info_tips"));
                if (isRet) {
                    updateDialog.setNegativeBtn(ResUtils.string(WalletPluginActivity.this,
                            "bd_wallet_update_ret_home_index_btn"), right);
                    progressLayout.setVisibility(View.VISIBLE);
                } else {
                    updateDialog.setNegativeBtn(ResUtils.string(WalletPluginActivity.this,
                            "bd_wallet_next_update_tips"), right);
                    progressLayout.setVisibility(View.GONE);
                }
                updateDialog.show();
            }
        });
    }

    /**
     * The first key event of any kind dismisses the dialog, resets the plugin and finishes the
     * activity; returning true consumes the event.
     */
    private void setDialogKeyListener() {
        if (null != updateDialog) {
            updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    dialog.dismiss();
                    PluginManager.getInstance(getApplicationContext()).unloadPlugin(packageName);
                    WalletPluginActivity.this.finishWithoutAnim();
                    return true;
                }
            });
        }
    }
}
