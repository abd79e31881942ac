package com.baidu.paysdk.datamodel;

import java.io.Serializable;

import com.baidu.wallet.core.NoProguard;

/**
 * Error content of a pay or card check: which card items must be entered again ("1"), or an
 * offer of another pay method, of SMS pay, or of a marketing price.
 */
public class CardInfoUpdateContent implements Serializable, NoProguard {

    private static final long serialVersionUID = 1L;

    public String mkt_solution;
    public String need_other_pay_method;
    public String use_vcode_to_pay;
    public String valid_date;
    public String valid_code;
    public String mobile;

    public boolean isNeedValidDate() {
        return "1".equals(valid_date);
    }

    public boolean isNeedValidCode() {
        return "1".equals(valid_code);
    }

    public boolean isNeedPhoneNum() {
        return "1".equals(mobile);
    }
}
