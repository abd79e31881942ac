package com.baidu.wallet.base.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.core.BaseActivity;
import com.baidu.wallet.core.beans.BeanConstants;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * The base of the wallet's in-plugin pages (support-library fragments on the host activity). A
 * page opens child pages for a result, has the shared numbered dialogs (the host forwards its
 * dialog calls to the current page) and receives bean answers on the UI thread.
 */
public class DialogFragment extends Fragment implements IBeanResponseCallback {

    private static final String TAG = "DialogFragment";

    private static final int DIALOG_WAIT_S0 = 0;
    private static final int DIALOG_WAIT_S1 = -1;
    private static final int DIALOG_WAIT_S2 = -2;
    private static final int DIALOG_PROMPT = 3;
    private static final int DIALOG_NO_NETWORK = 11;
    private static final int DIALOG_TIP_CLOSE = 12;

    /** The host activity. */
    protected BaseActivity mAct;

    /** Message of dialogs 3 and 12; set it before showing them. */
    public String mDialogMsg = "";

    /** True when this page was opened by another page and sits on the back stack. */
    private boolean mStartedFromPage;

    private int mRequestCode = -1;

    private Bundle mResult;

    public void setActivity(Activity act) {
        mAct = (BaseActivity) act;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mAct == null && activity instanceof BaseActivity) {
            mAct = (BaseActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAct = null;
    }

    @Override
    public void onActivityCreated(Bundle saved) {
        super.onActivityCreated(saved);
        if (saved != null) {
            onRestoreInstanceState(saved);
        }
    }

    public void onRestoreInstanceState(Bundle saved) {
    }

    /**
     * Sets up the "bdactionbar" inside root: title, white and centred, and a back zone that hides
     * the keyboard and closes this page.
     */
    protected void initActionBar(View root, String titleResName) {
        BdActionBar bar = findBar(root);
        if (bar == null) {
            return;
        }
        setupBar(bar, titleResName);
        bar.setLeftZoneOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAct != null) {
                    GlobalUtils.hideKeyboard(mAct.getActivity());
                }
                finish();
            }
        });
    }

    /**
     * The root page's bar: back closes the host (and marks the wallet as left when it has no home
     * page).
     */
    protected void initHomeActionBar(View root, String titleResName) {
        BdActionBar bar = findBar(root);
        if (bar == null) {
            return;
        }
        setupBar(bar, titleResName);
        bar.setLeftZoneOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BeanConstants.mHasHomePage) {
                    PayDataCache.getInstance().setmPpHome(true);
                }
                if (mAct != null) {
                    GlobalUtils.hideKeyboard(mAct.getActivity());
                    mAct.finish();
                }
            }
        });
    }

    private BdActionBar findBar(View root) {
        if (root == null || mAct == null) {
            return null;
        }
        View bar = root.findViewById(ResUtils.id(mAct, "bdactionbar"));
        return bar instanceof BdActionBar ? (BdActionBar) bar : null;
    }

    private void setupBar(BdActionBar bar, String titleResName) {
        bar.setTitle(ResUtils.string(mAct, titleResName));
        bar.setTitleAlignment(1);
        bar.setTitleColor(Color.WHITE);
    }

    /**
     * Opens a child page in this page's container, on the back stack. With requestCode >= 0 the
     * child's result comes back through onReceiveResult when it finishes.
     */
    public void startFragmentForResult(DialogFragment fragment, String tag, int requestCode, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        fragment.setTargetFragment(this, requestCode);
        fragment.mStartedFromPage = true;
        fragment.mRequestCode = requestCode;
        fragment.setActivity(mAct);
        getFragmentManager().beginTransaction().replace(getId(), fragment, tag).addToBackStack(tag).commit();
    }

    /** Keeps the result given to the opener on finish. */
    public void setResult(Bundle data) {
        mResult = data;
    }

    public void onReceiveResult(int requestCode, Bundle resultData) {
        LogUtil.d(TAG, "onReceiveResult. requestCode = " + requestCode);
    }

    /**
     * A child page goes back to its opener (with its result); a root page closes the host.
     */
    public void finish() {
        FragmentManager fm = getFragmentManager();
        if (mStartedFromPage && fm != null && fm.getBackStackEntryCount() > 0) {
            Fragment target = getTargetFragment();
            fm.popBackStackImmediate();
            if (mRequestCode >= 0 && target instanceof DialogFragment) {
                ((DialogFragment) target).onReceiveResult(mRequestCode, mResult);
            }
        } else if (mAct != null) {
            mAct.finish();
        }
    }

    /** false lets the host pop or close. */
    public boolean onBackPressed() {
        return false;
    }

    /** Wait dialogs for 0, -1 and -2; a PromptDialog for every other id. */
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_WAIT_S0:
            case DIALOG_WAIT_S1:
            case DIALOG_WAIT_S2:
                return new LoadingDialog(mAct);
            default:
                return new PromptDialog(mAct);
        }
    }

    /**
     * The shared dialogs, as the plugin activities prepare them.
     */
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_WAIT_S0:
                dialog.setCancelable(false);
                break;
            case DIALOG_WAIT_S1:
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (mAct != null) {
                            mAct.onBackPressed();
                        }
                    }
                });
                break;
            case DIALOG_WAIT_S2:
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        cancleRequest();
                    }
                });
                break;
            case DIALOG_PROMPT: {
                PromptDialog prompt = (PromptDialog) dialog;
                prompt.setMessage(mDialogMsg);
                prompt.setCanceledOnTouchOutside(false);
                prompt.hideNegativeButton();
                break;
            }
            case DIALOG_NO_NETWORK: {
                PromptDialog noNet = (PromptDialog) dialog;
                noNet.setMessage(ResUtils.string(mAct, "ebpay_no_network"));
                noNet.setCanceledOnTouchOutside(false);
                noNet.setNegativeBtn(ResUtils.string(mAct, "ebpay_cancel"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, DIALOG_NO_NETWORK);
                    }
                });
                noNet.setPositiveBtn(ResUtils.string(mAct, "ebpay_setting"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, DIALOG_NO_NETWORK);
                        try {
                            mAct.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        } catch (Exception e) {
                            LogUtil.e(TAG, "open settings", e);
                        }
                    }
                });
                break;
            }
            case DIALOG_TIP_CLOSE: {
                PromptDialog tip = (PromptDialog) dialog;
                tip.setMessage(mDialogMsg);
                tip.setCanceledOnTouchOutside(false);
                tip.setPositiveBtn(ResUtils.string(mAct, "ebpay_confirm"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalUtils.safeDismissDialog(mAct, DIALOG_TIP_CLOSE);
                    }
                });
                tip.hideNegativeButton();
                break;
            }
            default:
                break;
        }
    }

    /** Drops the beans this page started (tagged with its class simple name). */
    protected void cancleRequest() {
        BeanManager.getInstance().removeAllBeans(getClass().getSimpleName());
    }

    public void handleResponse(int beanId, Object response, String msg) {
        LogUtil.d(TAG, "unhandled response of bean " + beanId);
    }

    /** Shows the no-network dialog for -8; other failures are left to the page. */
    public void handleFailure(int beanId, int errorCode, String msg) {
        if (errorCode == -8 && mAct != null) {
            GlobalUtils.safeShowDialog(mAct, DIALOG_NO_NETWORK, "");
        }
    }

    @Override
    public void onBeanExecSuccess(final int beanId, final Object response, final String rawData) {
        final BaseActivity act = mAct;
        if (act == null) {
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAct != null) {
                    handleResponse(beanId, response, rawData);
                }
            }
        });
    }

    @Override
    public void onBeanExecFailure(final int beanId, final int errCode, final String errMsg) {
        final BaseActivity act = mAct;
        if (act == null) {
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAct != null) {
                    handleFailure(beanId, errCode, errMsg);
                }
            }
        });
    }
}
