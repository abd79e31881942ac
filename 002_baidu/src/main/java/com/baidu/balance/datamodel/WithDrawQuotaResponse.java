package com.baidu.balance.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * The user's daily withdrawal limit and the server switches of the withdraw screen.
 */
public class WithDrawQuotaResponse implements IBeanResponse {

    /** The user's own limit; only quota (fen) is read. */
    public WithDrawQuotaInfo user_quota;

    /** Rows of the quota dialog. */
    public WithDrawQuotaInfo[] quota_info;

    public String prompt_switch;

    public String prompt_msg;

    public String offline_switch;

    public String offline_msg;

    public String banner_switch;

    public String banner_msg;

    public String banner_url;

    /** Arrival time tip. */
    public String estimated_msg;

    /**
     * One kind of user and its limit.
     */
    public static class WithDrawQuotaInfo {

        public String user_desc;

        /** Fen. */
        public String quota;

        public WithDrawQuotaInfo() {
        }
    }

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {

    }
}
