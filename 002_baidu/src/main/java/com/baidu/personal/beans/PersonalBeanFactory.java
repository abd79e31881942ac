/*
 * Maps the personal-wallet bean ids to bean classes and registers each built bean with BeanManager
 * under the caller's tag. Beans such as CloseTransferBean have package-private constructors, so
 * code outside this package gets them through getInstance().getBean. The ids are sparse (1, 2, 3,
 * 8, 9, 16), and any other id yields null and registers nothing.
 */
package com.baidu.personal.beans;

import android.content.Context;

import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.IBeanFactory;

/**
 * Single factory for the personal beans. The ids below select which bean getBean builds.
 */
public final class PersonalBeanFactory implements IBeanFactory {

    public static final int BEAN_ID_TRANS_RECORDS = 1;

    public static final int BEAN_ID_CLOSE_TRANS = 2;

    public static final int BEAN_ID_CLOSE_TRANSFER = 3;

    public static final int BEAN_ID_SMS_SEND = 8;

    public static final int BEAN_ID_SMS_VERIFY = 9;

    public static final int BEAN_ID_WAITING_RECV_COUNT = 16;

    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot each build an
     * instance.
     */
    private static PersonalBeanFactory instance = null;

    private PersonalBeanFactory() {
    }

    public static synchronized PersonalBeanFactory getInstance() {
        if (instance == null) {
            instance = new PersonalBeanFactory();
        }
        return instance;
    }

    /**
     * Builds the bean for beanId and registers it under tag; null for an unknown id.
     */
    @Override
    public BaseBean getBean(Context context, int beanId, String tag) {
        // Stays null when no case matches, which also skips the registration below.
        BaseBean bean = null;
        // For example, getBean(ctx, 8, tag) builds an SmsSendBean, stores it under tag and returns
        // it, while getBean(ctx, 4, tag) returns null.
        switch (beanId) {
            case BEAN_ID_TRANS_RECORDS:
                bean = new TransRecordsBean(context);
                break;
            case BEAN_ID_CLOSE_TRANS:
                bean = new CloseTransBean(context);
                break;
            case BEAN_ID_CLOSE_TRANSFER:
                bean = new CloseTransferBean(context);
                break;
            case BEAN_ID_SMS_SEND:
                bean = new SmsSendBean(context);
                break;
            case BEAN_ID_SMS_VERIFY:
                bean = new SmsVerifyBean(context);
                break;
            case BEAN_ID_WAITING_RECV_COUNT:
                bean = new WaitingRecvCountBean(context);
                break;
            default:
                break;
        }
        // Only a built bean is registered, so addBean is never called with null for an unknown id.
        if (bean != null) {
            BeanManager.getInstance().addBean(tag, bean);
        }
        return bean;
    }
}
