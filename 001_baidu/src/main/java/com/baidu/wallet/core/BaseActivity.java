/*
 * Gives wallet screens a shared base. Each instance adds itself to a static list in onCreate and
 * leaves it in onDestroy, and exitEbpay, getTopActivity and clearTasksTopOf read that list, or a
 * copy of it, under its lock. Dialogs use the platform's managed-dialog calls: onCreateDialog maps
 * an id to a dialog class, and onPrepareDialog fills it in before each showing, reading mDialogMsg
 * for ids 3 and 12 and an optional message from the show arguments for wait dialogs. The
 * WithoutAnim methods pair each transition with overridePendingTransition(0, 0).
 */
package com.baidu.wallet.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.baidu.paysdk.PayCallBackManager;
import com.baidu.paysdk.ui.widget.IdentifyCodeGetFailDialog;
import com.baidu.wallet.base.widget.BdActionBar;
import com.baidu.wallet.base.widget.LoadingDialog;
import com.baidu.wallet.base.widget.PromptDialog;
import com.baidu.wallet.base.widget.PromptImageDialog;
import com.baidu.wallet.base.widget.PromptTipDialog;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The wallet's activity base: a stack of live screens, the shared numbered dialogs with
 * mDialogMsg, the action bar set-up and transitions without animation.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * The three wait ids all build a LoadingDialog and differ only in cancelling: 0 can't be
     * cancelled, -1 acts as back, -2 calls cancleRequest.
     */
    public static final int DIALOG_WAIT_S0 = 0;

    public static final int DIALOG_WAIT_S1 = -1;

    public static final int DIALOG_WAIT_S2 = -2;

    public static final int DIALOG_IMAGE_TIP = 2;

    public static final int DIALOG_PROMPT = 3;

    public static final int DIALOG_EXIT_CLIENT = 4;

    public static final int DIALOG_NO_NETWORK = 11;

    public static final int DIALOG_TIP_CLOSE = 12;

    public static final int DIALOG_TIP_MOBILE = 13;

    public static final int DIALOG_ITP_SMS = 23;

    private static final String TAG = BaseActivity.class.getSimpleName();

    /** Live instances, oldest first. */
    private static final List<BaseActivity> sActivities = new ArrayList<BaseActivity>();

    /** Message of dialogs 3 and 12; set it before showing them. */
    protected String mDialogMsg = "";

    /**
     * Set only by setFlagPaySdk and never cleared; exitEbpay reads it on every tracked instance.
     */
    private boolean mIsPaySdk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list's own lock guards every add, remove, read and copy of it.
        synchronized (sActivities) {
            sActivities.add(this);
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (sActivities) {
            // Removal waits for onDestroy, so a screen that is finishing still counts as live
            // until then, for getTopActivity and the other helpers too.
            sActivities.remove(this);
        }
        super.onDestroy();
    }

    public Activity getActivity() {
        return this;
    }

    /** Sets up the bar with id "bdactionbar": title by string name, back on the left zone. */
    public void initActionBar(String titleName) {
        // A layout without a bar of that id gets no set-up and no error.
        BdActionBar bar = (BdActionBar) findViewById(ResUtils.id(this, "bdactionbar"));
        if (bar != null) {
            bar.setTitle(ResUtils.string(this, titleName));
            bar.setTitleAlignment(1);
            bar.setTitleColor(Color.WHITE);
            bar.setLeftZoneOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GlobalUtils.hideKeyboard(BaseActivity.this);
                    onBackPressed();
                }
            });
        }
    }

    /** Marks this activity as a pay-SDK screen, closed by exitEbpay(). */
    public void setFlagPaySdk() {
        mIsPaySdk = true;
    }

    /** Finishes every live pay-SDK screen, without animation. */
    public static void exitEbpay() {
        // Loops over a copy, so the lock isn't held while screens finish, and an onDestroy that
        // removes an instance can't disturb the loop.
        for (BaseActivity act : snapshot()) {
            if (act.mIsPaySdk) {
                act.finishWithoutAnim();
            }
        }
    }

    /** Finishes every tracked activity above the given one. */
    public void clearTasksTopOf(Activity activity) {
        List<BaseActivity> all = snapshot();
        // indexOf matches by equals; an activity that isn't tracked gives -1, and nothing is
        // finished.
        int index = all.indexOf(activity);
        if (index < 0) {
            return;
        }
        // Goes newest first down to index + 1: with [A, B, C, D] and B given, D and then C are
        // finished, while B and A stay.
        for (int i = all.size() - 1; i > index; i--) {
            all.get(i).finishWithoutAnim();
        }
    }

    /** The most recently created live tracked activity, or null. */
    public static Activity getTopActivity() {
        synchronized (sActivities) {
            return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
        }
    }

    /**
     * Copy made under the lock, so callers can loop over it without holding the lock.
     */
    private static List<BaseActivity> snapshot() {
        synchronized (sActivities) {
            return new ArrayList<BaseActivity>(sActivities);
        }
    }

    public void finishWithoutAnim() {
        finish();
        // overridePendingTransition must come directly after finish or startActivity to replace
        // that transition; (0, 0) means no animation.
        overridePendingTransition(0, 0);
    }

    public void onBackPressedWithoutAnim() {
        // Calls FragmentActivity's onBackPressed directly, so any onBackPressed override in a
        // subclass is skipped.
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    public void startActivityForResultWithoutAnim(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(0, 0);
    }

    /** Called when wait dialog -2 is cancelled: drops the beans of this screen. */
    protected void cancleRequest() {
        // The key is the runtime simple class name, so a subclass named PayActivity removes the
        // beans filed under "PayActivity".
        BeanManager.getInstance().removeAllBeans(getClass().getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and then reused; ids without their own case, such
        // as 3, 4, 11 and 12, get a PromptDialog, which onPrepareDialog then casts them to.
        switch (id) {
            case DIALOG_WAIT_S0:
            case DIALOG_WAIT_S1:
            case DIALOG_WAIT_S2:
                return new LoadingDialog(this);
            case DIALOG_TIP_MOBILE:
                return new PromptTipDialog(this);
            case DIALOG_IMAGE_TIP:
                return new PromptImageDialog(this);
            case DIALOG_ITP_SMS:
                return new IdentifyCodeGetFailDialog(this);
            default:
                return new PromptDialog(this);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Only wait dialogs take a message from the show arguments; an empty or missing message
        // leaves the dialog's current text.
        if (args != null && dialog instanceof LoadingDialog) {
            String msg = args.getString(GlobalUtils.DIALOG_MSG);
            if (!TextUtils.isEmpty(msg)) {
                ((LoadingDialog) dialog).setMessage(msg);
            }
        }
        // Hands on to the two-argument version, which sets up the behaviour for each id.
        onPrepareDialog(id, dialog);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing, so messages and listeners are set again each time; ids 2, 13
        // and 23 get nothing here.
        switch (id) {
            case DIALOG_WAIT_S0:
                // Wait 0 can't be closed with back and stays until code dismisses it.
                dialog.setCancelable(false);
                break;
            case DIALOG_WAIT_S1:
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface d) {
                        onBackPressed();
                    }
                });
                break;
            case DIALOG_WAIT_S2:
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling wait -2 drops this screen's beans, whose answers are then not
                        // delivered.
                        cancleRequest();
                    }
                });
                break;
            case DIALOG_PROMPT:
                PromptDialog prompt = (PromptDialog) dialog;
                // mDialogMsg is read at this point, so it must be set before the dialog is shown;
                // a later change appears only at the next showing.
                prompt.setMessage(mDialogMsg);
                prompt.setCanceledOnTouchOutside(false);
                prompt.hideNegativeButton();
                break;
            case DIALOG_EXIT_CLIENT:
                PromptDialog exit = (PromptDialog) dialog;
                exit.setCanceledOnTouchOutside(false);
                exit.setMessage(ResUtils.getString(this, "ebpay_confirm_abandon_pay"));
                exit.setNegativeBtn(ResUtils.string(this, "ebpay_cancel"), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(BaseActivity.this, DIALOG_EXIT_CLIENT);
                    }
                });
                exit.setPositiveBtn(ResUtils.string(this, "ebpay_abandon_pay"), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(BaseActivity.this, DIALOG_EXIT_CLIENT);
                        // Dismisses first, then reports the abandoned payment through
                        // PayCallBackManager.
                        PayCallBackManager.callBackClientCancel();
                    }
                });
                break;
            case DIALOG_NO_NETWORK:
                PromptDialog noNet = (PromptDialog) dialog;
                noNet.setMessage(ResUtils.string(this, "ebpay_no_network"));
                noNet.setCanceledOnTouchOutside(false);
                noNet.setNegativeBtn(ResUtils.string(this, "ebpay_cancel"), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(BaseActivity.this, DIALOG_NO_NETWORK);
                    }
                });
                noNet.setPositiveBtn(ResUtils.string(this, "ebpay_setting"), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(BaseActivity.this, DIALOG_NO_NETWORK);
                        // Opening settings can throw, for example ActivityNotFoundException on a
                        // device with no settings screen; the error is only logged, and the dialog
                        // is already gone.
                        try {
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                        } catch (Exception e) {
                            LogUtil.e(TAG, "onPrepareDialog. DIALOG_NO_NETWORK", e);
                        }
                    }
                });
                break;
            case DIALOG_TIP_CLOSE:
                PromptDialog tip = (PromptDialog) dialog;
                tip.setMessage(mDialogMsg);
                tip.setCanceledOnTouchOutside(false);
                tip.setPositiveBtn(ResUtils.string(this, "ebpay_confirm"), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(BaseActivity.this, DIALOG_TIP_CLOSE);
                    }
                });
                // Only the confirm button stays visible.
                tip.hideNegativeButton();
                break;
            default:
                break;
        }
    }
}
