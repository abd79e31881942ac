package com.baidu.transfer.datamodel;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pay.SafePay;
import com.baidu.paysdk.storage.PayDataCache;
import com.baidu.wallet.core.NoProguard;
import com.baidu.wallet.core.beans.IBeanResponse;

import java.io.Serializable;

/** What the server knows of a payee account, and the user's limits for it. */
public class TransferAccountConfigResponse implements IBeanResponse, Serializable, NoProguard {
    private static final long serialVersionUID = 1L;

    public PayeeInfo payee_info;
    public UserQuota user_quota;
    public QuotaInfo[] quota_info;
    public Announce announce;

    /**
     * The payee: recv type "1" a wallet user, "2" a user without pass id, "3" only a phone or
     * e-mail. The personal fields come encrypted until decrypt() runs.
     */
    public static class PayeeInfo implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;

        public String payee_recv_type;
        public String payee_true_name;
        public String payee_username;
        private boolean mDecrypted;

        /** Decrypts the personal fields in place, once. */
        public void decrypt() {
            if (mDecrypted) {
                return;
            }
            SafePay safePay = SafePay.getInstance();
            if (!TextUtils.isEmpty(payee_true_name)) {
                payee_true_name = safePay.localDecrypt(payee_true_name);
            }
            if (!TextUtils.isEmpty(payee_username)) {
                payee_username = safePay.localDecrypt(payee_username);
            }
            mDecrypted = true;
        }
    }

    /**
     * A notice: type "1"/"2" a banner with notice (click opens url), "2" with tip a prompt before
     * confirming, "3" with tip a prompt that closes the screen.
     */
    public static class Announce implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;

        public String type;
        public String notice;
        public String url;
        public String tip;
    }

    @Override
    public boolean checkResponseValidity() {
        return user_quota != null;
    }

    /** Hands the config to the account transfer screen through PayDataCache. */
    @Override
    public void storeResponse(Context context) {
        PayDataCache.getInstance().setTransferAccountConfig(this);
    }
}
