/*
 * Carries the payee array of a recent-payees answer without keeping it anywhere.
 */
package com.baidu.transfer.datamodel;

import android.content.Context;

import com.baidu.wallet.core.beans.IBeanResponse;

/** The recent payees of the user. */
public class TransferHistoryResponse implements IBeanResponse {
    public Payee[] payee;

    @Override
    public boolean checkResponseValidity() {
        // Accepted even when payee is null or empty.
        return true;
    }

    @Override
    public void storeResponse(Context context) {
    }
}
