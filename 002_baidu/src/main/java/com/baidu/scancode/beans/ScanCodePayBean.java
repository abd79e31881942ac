/*
 * Request bean that pays an order with a scan code. setPayParams supplies the merchant number,
 * order number, pay code and mobile password. The request carries these with the password
 * processed under a fresh seed, the SafePay-encrypted seed and a SafePay key. It goes with method
 * code 1 to the pay path, and the reply is parsed as ScanCodeLimitPayResponse.
 */
package com.baidu.scancode.beans;

import android.content.Context;

import com.baidu.android.pay.SafePay;
import com.baidu.scancode.datamodel.ScanCodeLimitPayResponse;
import com.baidu.wallet.base.controllers.PasswordController;
import com.baidu.wallet.core.DebugConfig;
import com.baidu.wallet.core.beans.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ScanCodePayBean extends BaseBean {
    private String spNo;
    private String orderNo;
    private String payCode;
    private String mobilePwd;

    public ScanCodePayBean(Context ctx) {
        super(ctx);
    }

    /**
     * Must be called before execBean. The password is stored as given and is processed only when
     * the parameters are built.
     */
    public void setPayParams(String spNo, String orderNo, String payCode, String mobilePwd) {
        this.spNo = spNo;
        this.orderNo = orderNo;
        this.payCode = payCode;
        this.mobilePwd = mobilePwd;
    }

    public int getBeanId() {
        return ScanCodeBeanFactory.SCAN_CODE_PAY;
    }

    @Override
    public List generateRequestParam() {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("sp_no", spNo));
        params.add(new BasicNameValuePair("order_no", orderNo));
        params.add(new BasicNameValuePair("pay_code", payCode));

        // One seed per parameter build feeds both the password processing and the encrypted seed
        // field, so the two must come from this same value.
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
        sb.append(DebugConfig.getInstance(mContext).getWalletHttpsHost()).append("/_u/o2o/b2c/pay");
        return sb.toString();
    }

    public void execBean() {
        super.execBean(ScanCodeLimitPayResponse.class);
    }


    @Override
    public int getHttpMethod() {
        return 1;
    }
}
