/*
 * A single shared factory maps a numeric bean id to a new bean instance and records that instance
 * with BeanManager under the caller's tag. Each call creates a fresh bean, so two calls with the
 * same id give two distinct objects, and both are registered. Beans such as CheckPcPwdBean and
 * SmsPayBean return these same constants from getBeanId, so the id used here and a bean's own id
 * agree.
 */
package com.baidu.paysdk.beans;

import android.content.Context;

import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.IBeanFactory;

/** Builds the pay beans by id and registers them under the caller's tag. */
public final class PayBeanFactory implements IBeanFactory {

    /**
     * These are the switch labels in getBean, so a new bean needs both a constant here and a
     * matching case there.
     */
    public static final int BEAN_ID_CARD_INFO = 4;
    public static final int BEAN_ID_CARD_CHECK = 5;
    public static final int BEAN_ID_USER_INFO = 6;
    public static final int BEAN_ID_SMS_VERIFY = 11;
    public static final int BEAN_ID_PAY_QUERY = 12;
    public static final int BEAN_ID_SMS_PAY = 13;
    public static final int BEAN_ID_BALANCE_PAY = 14;
    public static final int BEAN_ID_SCORE_TIP = 15;
    public static final int BEAN_ID_CALC_PAYMENT = 16;
    public static final int BEAN_ID_CHECK_PASSWORD = 258;
    public static final int BEAN_ID_CHECK_PC_PASSWORD = 261;
    public static final int BEAN_ID_CREDIT_PAY = 263;
    public static final int BEAN_ID_BIND_CARD = 513;
    public static final int BEAN_ID_COMPLETE_CARD = 515;

    /**
     * Created on the first getInstance call; because that method is synchronized, concurrent first
     * calls still create only one instance.
     */
    private static PayBeanFactory instance;

    /**
     * Private so that instances come only from getInstance.
     */
    private PayBeanFactory() {
    }

    public static synchronized PayBeanFactory getInstance() {
        if (instance == null) {
            instance = new PayBeanFactory();
        }
        return instance;
    }

    @Override
    public BaseBean getBean(Context context, int beanId, String tag) {
        // Stays null for any id without a case below, for example 7 or 262.
        BaseBean bean = null;
        switch (beanId) {
            case BEAN_ID_CARD_INFO:
                bean = new CardInfoBean(context);
                break;
            case BEAN_ID_CARD_CHECK:
                bean = new CardCheckBean(context);
                break;
            case BEAN_ID_USER_INFO:
                bean = new UserInfoBean(context);
                break;
            case BEAN_ID_SMS_VERIFY:
                bean = new SmsVerifyBean(context);
                break;
            case BEAN_ID_PAY_QUERY:
                bean = new PayQueryBean(context);
                break;
            case BEAN_ID_SMS_PAY:
                bean = new SmsPayBean(context);
                break;
            case BEAN_ID_BALANCE_PAY:
                bean = new BalancePayBean(context);
                break;
            case BEAN_ID_SCORE_TIP:
                bean = new ScoreTipBean(context);
                break;
            case BEAN_ID_CALC_PAYMENT:
                bean = new CalcPaymentBean(context);
                break;
            case BEAN_ID_CHECK_PASSWORD:
                bean = new CheckPasswordBean(context);
                break;
            case BEAN_ID_CHECK_PC_PASSWORD:
                bean = new CheckPcPwdBean(context);
                break;
            case BEAN_ID_CREDIT_PAY:
                bean = new CreditPayBean(context);
                break;
            case BEAN_ID_BIND_CARD:
                bean = new BindCardBean(context);
                break;
            case BEAN_ID_COMPLETE_CARD:
                bean = new CompleteCardBean(context);
                break;
            default:
                break;
        }
        // An unknown id returns null and registers nothing, so callers must check the result
        // before using it.
        if (bean != null) {
            BeanManager.getInstance().addBean(tag, bean);
        }
        return bean;
    }
}
