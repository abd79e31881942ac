/*
 * Request bean that opens scan-code payment with the user's mobile password. The password set
 * through setMobilePwd is processed with a fresh seed from PasswordController, and the seed is
 * encrypted through SafePay. Password, seed and key go with method code 1 to the open path, and
 * the reply is parsed as OpenScanCodeResponse.
 */
package com.baidu.scancode.beans;

import android.content.Context;

import com.baidu.android.pay.SafePay;
import com.baidu.scancode.datamodel.OpenScanCodeResponse;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class OpenScanCodeBean extends BaseBean {

    public OpenScanCodeBean(Context ctx) {
        super(ctx);
    }

    public int getBeanId() {
        return ScanCodeBeanFactory.OPEN_SCAN_CODE;
    }

    /**
     * Must be set before execBean, since generateRequestParam reads it when the parameters are
     * built.
     */
    private String mobilePwd;

    public void setMobilePwd(String pwd) {
        mobilePwd = pwd;
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        // One seed is fetched and used for both handlePwd and encryptProxy, so the password and
        // the seed field refer to the same value.
        String seed = PasswordController.getSeed();
        String pwd = PasswordController.handlePwd(
                mobilePwd, seed);
        String seedEnc = SafePay.getInstance().encryptProxy(
                seed);
        params.add(new BasicNameValuePair("mobile_pwd",
                pwd));
        params.add(new BasicNameValuePair("seed", seedEnc));
        params.add(new BasicNameValuePair("key", SafePay.getInstance().getpwProxy()));
        return params;
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(DebugConfig.getInstance(mContext).getWalletHttpsHost()).append("/_u/o2o/b2c/open");
        return sb.toString();
    }

    public void execBean() {
        super.execBean(OpenScanCodeResponse.class);
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

}
