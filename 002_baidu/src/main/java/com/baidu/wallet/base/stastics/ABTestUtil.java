package com.baidu.wallet.base.stastics;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponseCallback;
import com.baidu.wallet.core.utils.SharedPreferencesUtils;

/**
 * Fetches the A/B test and keeps its result: the experiment number goes to the statistics,
 * the switches to the preferences. A failure keeps the previous values.
 */
public class ABTestUtil {

    private static final String PREFS = "com.baidu.wallet.preferences_name";
    private static final String KEY_AUTO_FILL_PHONE = "abtest_auto_fill_phone";
    private static ABTestUtil instance = new ABTestUtil();

    private ABTestUtil() {
    }

    public static ABTestUtil getInstance() {
        return instance;
    }

    /** Asks the server for the experiment; the answer is stored when it arrives. */
    public void getABTest(Context context) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        GetABTestBean bean = new GetABTestBean(appContext);
        bean.setResponseCallback(new IBeanResponseCallback() {

            @Override
            public void onBeanExecSuccess(int beanId, Object response, String rawData) {
                if (response instanceof GetABTestResponse
                        && ((GetABTestResponse) response).checkResponseValidity()) {
                    GetABTestResponse ab = (GetABTestResponse) response;
                    if (ab.exp_no != null) {
                        BasicStoreTools.getInstance().setExperimentID(appContext, ab.exp_no);
                    }
                    if (ab.auto_fill_phone != null) {
                        SharedPreferencesUtils.setParam(appContext, PREFS, KEY_AUTO_FILL_PHONE,
                                "1".equals(ab.auto_fill_phone));
                    }
                }
            }

            @Override
            public void onBeanExecFailure(int beanId, int errCode, String errMsg) {
                // The previous values stay.
            }
        });
        bean.execBean();
    }

    /** The stored auto-fill switch; false when nothing is stored. */
    public boolean doAutoFillPhone(Context context) {
        return (Boolean) SharedPreferencesUtils.getParam(context, PREFS, KEY_AUTO_FILL_PHONE, false);
    }
}
