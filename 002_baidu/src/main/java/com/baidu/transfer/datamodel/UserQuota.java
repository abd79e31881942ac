package com.baidu.transfer.datamodel;

import com.baidu.wallet.core.NoProguard;

import java.io.Serializable;

/** The user's transfer limits, in fen. */
public class UserQuota implements Serializable, NoProguard {
    private static final long serialVersionUID = 1L;

    public String single_limit;
    public String quota;
}
