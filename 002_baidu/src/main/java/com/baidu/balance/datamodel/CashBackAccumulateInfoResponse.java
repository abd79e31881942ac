package com.baidu.balance.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

import java.io.Serializable;

/**
 * Cash-back total plus one page (10) of cash-back records.
 */
public class CashBackAccumulateInfoResponse implements IBeanResponse, Serializable {

    private static final long serialVersionUID = 1L;

    /** Cash-back balance, yuan text. */
    public String total_amount;

    /** Number of all records. */
    public int total_count;

    public CashBackItem[] detail;

    /**
     * One cash-back record.
     */
    public static class CashBackItem implements Serializable {

        private static final long serialVersionUID = 1L;

        public String remark;

        /** Display time. */
        public String date;

        /** Yuan text. */
        public String amount;

        /** 1 spent, 2 earned. */
        public int behav;

        public String type_name;

        /** Icon URL, empty for none. */
        public String banner_url;
    }

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    @Override
    public void storeResponse(Context context) {

    }
}
