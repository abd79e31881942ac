/*
 * Makes the balance module's network beans from integer ids, through a lazily created synchronized
 * singleton. Each bean made is registered with BeanManager under the caller's tag, so the caller
 * can later drop all its beans at once by that tag, as WithdrawPwdCheckActivity does in onDestroy.
 * Each id constant below matches the getBeanId of the bean it creates, which is how responses are
 * routed back to callers.
 */
package com.baidu.balance.beans;

import android.content.Context;

import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.IBeanFactory;

public final class BalanceBeanFactory implements IBeanFactory {

    public static final int BEAN_ID_WIDTHDRAW_LIMIT = 2;

    public static final int BEAN_ID_WIDTHDRAW = 3;

    public static final int BEAN_ID_BALANCE_HISTORY = 4;

    public static final int BEAN_ID_BAIZHUANFEN_CORE_INFO = 5;

    public static final int BEAN_ID_CASHBACK_CORE_INFO = 6;

    private static BalanceBeanFactory instance = null;

    private BalanceBeanFactory() {

    }

    /**
     * Being synchronized keeps two threads from each creating an instance on first use.
     */
    public synchronized static BalanceBeanFactory getInstance() {

        if (instance == null) {
            instance = new BalanceBeanFactory();
        }

        return instance;
    }

    @Override
    public BaseBean getBean(Context context, int beanId, String tag) {
        BaseBean bean = null;
        // An id with no case leaves bean null, so nothing is registered and the caller receives
        // null.
        switch (beanId) {
            case BEAN_ID_WIDTHDRAW_LIMIT:
                bean = new WithdrawQuotaBean(context);
                break;
            case BEAN_ID_WIDTHDRAW:
                bean = new WithdrawBean(context);
                break;
            case BEAN_ID_BALANCE_HISTORY:
                bean = new BalanceHistoryBean(context);
                break;
            case BEAN_ID_BAIZHUANFEN_CORE_INFO:
                bean = new BaizhuanfenCoreInfoBean(context);
                break;
            case BEAN_ID_CASHBACK_CORE_INFO:
                bean = new CashBackQueryBean(context);
                break;
        }

        if (bean != null) {
            //tag is the class name of the Activity or Fragment or something else
            BeanManager.getInstance().addBean(tag, bean);
        }

        return bean;
    }
}
