/*
 * Central creator for the home-screen beans. getBean maps each of the four ids below to a new bean
 * of the matching class and registers it with BeanManager under the caller's tag. getInstance
 * creates the single shared instance lazily.
 */
package com.baidu.home.beans;

import android.content.Context;

import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.IBeanFactory;

public final class WalletHomeBeanFactory implements IBeanFactory {
    //钱包首页配置拉取
    public static final int BEAN_ID_HOME_CFG = 0xC001;
    //钱包首页配置(New)拉取
    public static final int BEAN_ID_HOME_CFG_NEW = 0xC002;
    //新版本检测
    public static final int BEAN_ID_CHECK_NEW = 0xC003;
    //VIP配置拉取
    public static final int BEAN_ID_HOME_CFG_VIP = 0xC004;

    private static WalletHomeBeanFactory instance = null;

    private WalletHomeBeanFactory() {}

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized WalletHomeBeanFactory getInstance() {
        if (instance == null) {
            instance = new WalletHomeBeanFactory();
        }
        return instance;
    }

    @Override
    public BaseBean getBean(Context context, int beanId, String tag) {
        BaseBean bean = null;
        switch (beanId) {
        case BEAN_ID_HOME_CFG:
            bean = new HomeConfigBean(context);
            break;
        case BEAN_ID_HOME_CFG_NEW:
            bean = new NewConfigBean(context);
            break;
        case BEAN_ID_CHECK_NEW:
            bean = new CheckNewBean(context);
            break;
        case BEAN_ID_HOME_CFG_VIP:
            bean = new VipConfigBean(context);
            break;
        default:
            break;
        }
        // An unknown id leaves bean null, so nothing is registered and null is returned; each
        // known id yields a new bean on every call.
        if (bean != null) {
            BeanManager.getInstance().addBean(tag, bean);
        }
        return bean;
    }

}
