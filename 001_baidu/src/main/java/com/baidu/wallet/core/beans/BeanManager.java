package com.baidu.wallet.core.beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registry of live beans by tag. Removing a bean destroys it, so its answer is dropped.
 */
public class BeanManager {

    private static final BeanManager sInstance = new BeanManager();

    private final Map<String, List<BaseBean>> mBeans = new HashMap<String, List<BaseBean>>();

    private BeanManager() {
    }

    public static BeanManager getInstance() {
        return sInstance;
    }

    public synchronized void addBean(String tag, BaseBean bean) {
        if (bean == null) {
            return;
        }
        List<BaseBean> list = mBeans.get(tag);
        if (list == null) {
            list = new ArrayList<BaseBean>();
            mBeans.put(tag, list);
        }
        if (!list.contains(bean)) {
            list.add(bean);
        }
    }

    /** Destroys the bean and drops it from its tag. */
    public synchronized void removeBean(BaseBean bean) {
        if (bean == null) {
            return;
        }
        bean.destroyBean();
        Iterator<Map.Entry<String, List<BaseBean>>> it = mBeans.entrySet().iterator();
        while (it.hasNext()) {
            List<BaseBean> list = it.next().getValue();
            list.remove(bean);
            if (list.isEmpty()) {
                it.remove();
            }
        }
    }

    /** Destroys every bean of the tag and drops the tag. */
    public synchronized void removeAllBeans(String tag) {
        List<BaseBean> list = mBeans.remove(tag);
        if (list != null) {
            for (BaseBean bean : list) {
                bean.destroyBean();
            }
        }
    }
}
