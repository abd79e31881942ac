package com.baidu.transfer.datamodel;

import com.baidu.wallet.core.NoProguard;

import java.io.Serializable;

/** The limits of one kind of user (fen), shown in the limits dialog. */
public class QuotaInfo implements Serializable, NoProguard {
    private static final long serialVersionUID = 1L;

    public String user_desc;
    public String single_limit;
    public String quota;

    public QuotaInfo() {
    }
}
