/*
 * Sends the PC pay password, encrypted through PayParams.enc, together with the key, and asks the
 * inherited execBean to read the answer as CheckPcPwdResponse. setPcPwd must be called before the
 * request parameters are built, because the password is read only at that point.
 */
package com.baidu.paysdk.beans;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.baidu.paysdk.datamodel.CheckPcPwdResponse;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

/** Checks the PC (web) pay password and returns a session key. */
public class CheckPcPwdBean extends BaseBean {

    /**
     * Plain password held until generateRequestParam runs; when it is null or empty, pc_password
     * goes out as the empty string because enc skips encryption.
     */
    private String mPcPwd;

    public CheckPcPwdBean(Context context) {
        super(context);
    }

    public void setPcPwd(String pcPassword) {
        mPcPwd = pcPassword;
    }

    @Override
    public int getBeanId() {
        return PayBeanFactory.BEAN_ID_CHECK_PC_PASSWORD;
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getUrl() {
        return DebugConfig.getInstance(mContext).getWalletHttpsHost() + "/_u/paysdk/check_pc_password";
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        PayParams.add(params, "pc_password", PayParams.enc(mPcPwd));
        PayParams.addKey(params);
        return params;
    }

    @Override
    public void execBean() {
        execBean(CheckPcPwdResponse.class);
    }
}
