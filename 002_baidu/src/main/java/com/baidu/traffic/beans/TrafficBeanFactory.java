/*
 * Creates the request beans for the traffic module on demand and registers each one it creates
 * with BeanManager under the caller's module name. Callers such as BaiduTraffic.startOrder cast
 * the returned BaseBean to the concrete bean type.
 */
package com.baidu.traffic.beans;

import android.content.Context;

import com.baidu.wallet.core.beans.BaseBean;
import com.baidu.wallet.core.beans.BeanManager;
import com.baidu.wallet.core.beans.IBeanFactory;

/**
 * 流量bean工厂类
 * 
 */
public final class TrafficBeanFactory implements IBeanFactory {
    
    private static TrafficBeanFactory instance = null;

    private TrafficBeanFactory() {}

    /**
     * 获取流量bean工厂类
     */
    public synchronized static TrafficBeanFactory getInstance() {
        if (null == instance) {
            instance = new TrafficBeanFactory();
        }
        return instance;
    }
    
    public final static int BEAN_ID_TRAFFIC_GET_ORDER = 49409;
    public final static int BEAN_ID_MOBILE_TRAFFIC_FACE = 49410;
    public final static int BEAN_ID_MOBILE_DEFAULT_TRAFFIC_FACE = 49411;
    /**
     * Id 49411 (BEAN_ID_MOBILE_DEFAULT_TRAFFIC_FACE) has no case here, so that id and any other
     * unknown id return null and nothing is registered.
     */
    @Override
    public BaseBean getBean(Context context, int beanId, String moudleName) {
        BaseBean bean = null;
        switch (beanId) {
        case BEAN_ID_TRAFFIC_GET_ORDER:
            bean = new TrafficOrderBean(context);
            break;
        case BEAN_ID_MOBILE_TRAFFIC_FACE:
            bean = new TrafficFaceBean(context);
            break;
        }
        if (null != bean) {
            BeanManager.getInstance().addBean(moudleName, bean);
		}
        return bean;
    }

}
