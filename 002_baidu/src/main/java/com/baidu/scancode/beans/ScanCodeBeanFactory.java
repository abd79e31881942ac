/*
 * Singleton factory that turns a bean type id into a new request bean and registers it with
 * BeanManager under the caller's tag.
 */
package com.baidu.scancode.beans;

import android.content.Context;

import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.IBeanFactory;

public final class ScanCodeBeanFactory implements IBeanFactory {

    /**
     * Ids passed to getBean. CREATE_FIRST_SCAN_CODE and MANPOWER_CREATE_SCAN_CODE have no case in
     * getBean, so passing either returns null; WalletPlugin uses the former as the id in
     * CreateScanCodeBean.setParams.
     */
    public static final int OPEN_SCAN_CODE = 53249;
    public static final int CREATE_SCAN_CODE = 53250;
    public static final int CREATE_FIRST_SCAN_CODE = 53253;
    public static final int SCAN_CODE_PAY = 53251;
    public static final int QUERY_SCAN_CODE_RESULT = 53252;
    public static final int MANPOWER_CREATE_SCAN_CODE = 53254;
    private static ScanCodeBeanFactory instance = null;

    public static synchronized ScanCodeBeanFactory getInstance() {
        if (instance == null) {
            instance = new ScanCodeBeanFactory();
        }
        return instance;
    }


    private ScanCodeBeanFactory() {
    }

    /**
     * Each call creates a fresh bean. An unknown type returns null and registers nothing. Callers
     * cast the result, for example CREATE_SCAN_CODE to CreateScanCodeBean.
     */
    public BaseBean getBean(Context ctx, int type, String tag) {
        BaseBean bean = null;
        switch (type) {
            case OPEN_SCAN_CODE:
                bean = new OpenScanCodeBean(ctx);
                break;
            case CREATE_SCAN_CODE:
                bean = new CreateScanCodeBean(ctx);
                break;
            case SCAN_CODE_PAY:
                bean = new ScanCodePayBean(ctx);
                break;
            case QUERY_SCAN_CODE_RESULT:
                bean = new QueryPayResultBean(ctx);
                break;
        }
        if (bean != null) {
            BeanManager.getInstance().addBean(tag, bean);
        }
        return bean;
    }

}
