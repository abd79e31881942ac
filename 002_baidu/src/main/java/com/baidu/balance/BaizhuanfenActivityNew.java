/*
 * On create it shows a wait dialog and starts the points request through the bean factory, with
 * this activity as the callback; handleResponse or handleFailure then dismisses the dialog. A
 * response fills in the score and rebuilds the log list with one text row per entry, or with a
 * single "no record" row when the log is empty. Beans are tagged with TAG so that onDestroy can
 * drop them all together.
 */
package com.baidu.balance;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.balance.beans.BaizhuanfenCoreInfoBean;
import com.baidu.balance.beans.BalanceBeanFactory;
import com.baidu.balance.datamodel.BaizhuanfenCoreInfoResponse;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.plugins.pluginfake.PluginBeanActivity;
import com.baidu.wallet.core.utils.GlobalUtils;
import com.baidu.wallet.core.utils.ResUtils;

/**
 * The points (Baizhuanfen) page: the user's points and the latest entries of the points log, from
 * BaizhuanfenCoreInfoBean.
 */
public class BaizhuanfenActivityNew extends PluginBeanActivity {

    private static final String TAG = "BaizhuanfenActivityNew";

    private TextView scoreView;

    private LinearLayout logLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout(mAct, "wallet_balance_baizhuanfen"));
        initActionBar("wallet_balance_baizhuanfen");
        scoreView = (TextView) findViewById(ResUtils.id(mAct, "wallet_baizhuanfen_score"));
        logLayout = (LinearLayout) findViewById(ResUtils.id(mAct, "wallet_baizhuanfen_log"));

        GlobalUtils.safeShowDialog(mAct, DIALOG_WAIT_S0, "");
        BaizhuanfenCoreInfoBean bean = (BaizhuanfenCoreInfoBean) BalanceBeanFactory.getInstance()
                .getBean(mAct, BalanceBeanFactory.BEAN_ID_BAIZHUANFEN_CORE_INFO, TAG);
        bean.setIndex(0);
        bean.setResponseCallback(this);
        bean.execBean();
    }

    @Override
    public void handleResponse(int beanId, Object response, String msg) {
        GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        // Any other response type is ignored after the dialog closes, leaving the screen
        // unchanged.
        if (!(response instanceof BaizhuanfenCoreInfoResponse)) {
            return;
        }
        BaizhuanfenCoreInfoResponse info = (BaizhuanfenCoreInfoResponse) response;
        // A null or empty total shows as "0".
        scoreView.setText(TextUtils.isEmpty(info.total_score) ? "0" : info.total_score);
        // Rows from an earlier response are removed first, so repeated responses do not pile up.
        logLayout.removeAllViews();
        if (info.log == null || info.log.length == 0) {
            TextView empty = new TextView(mAct);
            empty.setTextColor(Color.GRAY);
            empty.setText(ResUtils.getString(mAct, "bd_wallet_no_record"));
            logLayout.addView(empty);
            return;
        }
        for (BaizhuanfenCoreInfoResponse.CoreLog entry : info.log) {
            TextView row = new TextView(mAct);
            row.setTextColor(Color.DKGRAY);
            row.setPadding(0, 8, 0, 8);
            // Example: time "10:00", desc "sign-in" and score "+5" give "10:00  sign-in  +5"; a
            // null field becomes empty text but keeps its double-space separators.
            row.setText((entry.time == null ? "" : entry.time) + "  "
                    + (entry.desc == null ? "" : entry.desc) + "  "
                    + (entry.score == null ? "" : entry.score));
            logLayout.addView(row);
        }
    }

    @Override
    public void handleFailure(int beanId, int errorCode, String msg) {
        super.handleFailure(beanId, errorCode, msg);
        GlobalUtils.safeDismissDialog(mAct, DIALOG_WAIT_S0);
        // No toast appears for error codes 5003 or -8, or for an empty message;
        // super.handleFailure runs first in every case.
        if (errorCode != 5003 && errorCode != -8 && !TextUtils.isEmpty(msg)) {
            GlobalUtils.toast(mAct, msg);
        }
    }

    @Override
    public void onDestroy() {
        // Drops every bean registered under TAG for this page before the activity is destroyed.
        BeanManager.getInstance().removeAllBeans(TAG);
        super.onDestroy();
    }
}
