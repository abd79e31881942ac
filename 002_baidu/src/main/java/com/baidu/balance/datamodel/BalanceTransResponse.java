package com.baidu.balance.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * One page of the balance transaction list.
 */
public class BalanceTransResponse implements IBeanResponse {

    /** One page of balance records. */
    public AccountInfo[] account_info;

    /** Number of all records; paging goes on while fewer are loaded. */
    public int total_count;

    /**
     * One balance record. The server sends the display time under the key mCreateTime.
     */
    public static class AccountInfo {

        /** Yuan text, may carry a sign. */
        public String amount;

        public String remark;

        /** Icon URL, empty for none. */
        public String annotation_url;

        /** Display time. */
        public String mCreateTime;
    }

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {

    }
}
