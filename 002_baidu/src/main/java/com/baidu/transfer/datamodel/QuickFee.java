package com.baidu.transfer.datamodel;

import com.baidu.wallet.core.NoProguard;

import java.io.Serializable;

/** The quick transfer to a card: arrival time and fee text. */
public class QuickFee implements Serializable, NoProguard {
    private static final long serialVersionUID = 1L;

    /** "quick" shows the arrival time. */
    public String key;
    /** Arrival time text. */
    public String desc;
    public FeeDetail[] fee_detail;

    /** One fee line; only the first one's text is shown. */
    public static class FeeDetail implements Serializable, NoProguard {
        private static final long serialVersionUID = 1L;

        public String fee;
    }
}
