package com.baidu.transfer.datamodel;

import android.content.Context;

import com.baidu.transfer.manager.TransferDataManager;
import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

import java.io.Serializable;

/** The config of a transfer to a bank card: fee, arrival time, limits and notice. */
public class TransferBankCardConfigResponse implements IBeanResponse, Serializable, NoProguard {
    private static final long serialVersionUID = 1L;

    public Payee[] payee;
    public Fee fee;
    public UserQuota user_quota;
    public QuotaInfo[] quota_info;
    public TransferAccountConfigResponse.Announce announce;

    /** The fees by transfer speed. */
    public static class Fee implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;

        public QuickFee quick;
    }

    @Override
    public boolean checkResponseValidity() {
        return user_quota != null;
    }

    /** Keeps the config for the bank card screen after recreation. */
    @Override
    public void storeResponse(Context context) {
        TransferDataManager.getInstance().setBankCardConfig(this);
    }
}
