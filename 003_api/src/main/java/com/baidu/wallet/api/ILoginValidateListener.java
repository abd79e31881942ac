package com.baidu.wallet.api;

import java.util.Map;

/**
 * Reports a web session that was checked against the account system. The result carries
 * "pass_bduss" and may carry "pass_uid" and "pass_user_name".
 */
public interface ILoginValidateListener {
    void onValidateSuccess(Map result);
}
