package com.baidu.personal.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/**
 * One page of transaction records.
 */
public class TransRecordsResponse implements IBeanResponse {

    public TransRecord[] trans_info;

    /** Number of all records. */
    public int total_count;

    @Override
    public boolean checkResponseValidity() {
        return true;
    }

    /**
     * Nothing to keep: the bean layer already saved the envelope's token.
     */
    @Override
    public void storeResponse(Context context) {

    }
}
