package com.baidu.wallet.core.utils.contacts;

/**
 * A contact's mobile number (in the "xxx xxxx xxxx" form) with its name.
 */
public class ContractInfo {

    private final String mobile;
    private final String name;
    private final int errordigit;

    public ContractInfo(String mobile, String name) {
        this(mobile, name, -1);
    }

    ContractInfo(String mobile, String name, int errordigit) {
        this.mobile = mobile;
        this.name = name;
        this.errordigit = errordigit;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    /** Index of the one differing character in a fix suggestion; -1 for none. */
    public int getErrordigit() {
        return errordigit;
    }
}
