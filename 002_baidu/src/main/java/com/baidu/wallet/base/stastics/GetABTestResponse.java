package com.baidu.wallet.base.stastics;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * The A/B test answer: the experiment number and the switches it sets.
 */
public class GetABTestResponse implements IBeanResponse, NoProguard {

    /** Experiment number, sent with every page as dim_page_exp_no. */
    public String exp_no;
    /** "1" when the bind form fills in the phone's own number. */
    public String auto_fill_phone;

    @Override
    public boolean checkResponseValidity() {
        return !TextUtils.isEmpty(exp_no) || !TextUtils.isEmpty(auto_fill_phone);
    }

    @Override
    public void storeResponse(Context context) {
    }
}
