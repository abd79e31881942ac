/*
 * Single entry point that turns a transfer bean id into a new bean instance. getBean builds the
 * bean for one of the six id constants and registers it with BeanManager under the caller's tag.
 * Each bean returns the same constant from its own getBeanId.
 */
package com.baidu.transfer.beans;

import android.content.Context;

import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.IBeanFactory;

/**
 * Single factory for the transfer beans. The ids below select which bean getBean builds.
 */
public final class TransferBeanFactory implements IBeanFactory {

    public static final int BEAN_ID_TRANSFER_BANKCARD_ORDER = 1;

    public static final int BEAN_ID_TRANSFER_CONFIG = 2;

    public static final int BEAN_ID_IDENTIFY_BANK = 4;

    public static final int BEAN_ID_TRANSFER_HISTORY = 5;

    public static final int BEAN_ID_ACCOUNT_CONFIG = 6;

    public static final int BEAN_ID_ACCOUNT_ORDER = 7;

    private static TransferBeanFactory instance = null;

    /**
     * The constructor is private, so getInstance is the only way to get the factory.
     */
    private TransferBeanFactory() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still end with one factory.
     */
    public static synchronized TransferBeanFactory getInstance() {
        if (instance == null) {
            instance = new TransferBeanFactory();
        }
        return instance;
    }

    /** A new bean for a known id, registered under the tag; null for an unknown id. */
    @Override
    public BaseBean getBean(Context context, int beanId, String tag) {
        BaseBean bean = null;
        // Each call builds a fresh bean. For example, beanId 4 yields a new IdentifyBankBean,
        // while 3 or any other unknown id falls to default and leaves bean null.
        switch (beanId) {
            case BEAN_ID_TRANSFER_BANKCARD_ORDER:
                bean = new TransferBankcardOrderBean(context);
                break;
            case BEAN_ID_TRANSFER_CONFIG:
                bean = new TransferConfigBean(context);
                break;
            case BEAN_ID_IDENTIFY_BANK:
                bean = new IdentifyBankBean(context);
                break;
            case BEAN_ID_TRANSFER_HISTORY:
                bean = new TransferHistoryBean(context);
                break;
            case BEAN_ID_ACCOUNT_CONFIG:
                bean = new TransferAccountConfigBean(context);
                break;
            case BEAN_ID_ACCOUNT_ORDER:
                bean = new TransferAccountBean(context);
                break;
            default:
                break;
        }
        // Only a built bean is registered; for an unknown id nothing reaches BeanManager and the
        // caller gets null.
        if (bean != null) {
            BeanManager.getInstance().addBean(tag, bean);
        }
        return bean;
    }
}
