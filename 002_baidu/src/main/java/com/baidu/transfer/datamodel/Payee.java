package com.baidu.transfer.datamodel;

import com.baidu.wallet.core.NoProguard;

import java.io.Serializable;

/**
 * A recent payee from the transfer history: a bank card (recv_type "1") or a wallet account
 * (recv_type "10").
 */
public class Payee implements Serializable, NoProguard {
    private static final long serialVersionUID = 1L;

    /** Card number or account. */
    public String recv_card_num;
    public String recv_type;
    public String recv_bank_code;
    public String recv_bank_name;
    public String recv_name;
    public String id_tpl;
}
