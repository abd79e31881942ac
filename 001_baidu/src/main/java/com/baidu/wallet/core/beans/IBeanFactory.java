package com.baidu.wallet.core.beans;

import android.content.Context;

/**
 * Builds a bean for an id and registers it under the tag (null for an unknown id).
 */
public interface IBeanFactory {

    BaseBean getBean(Context context, int beanId, String tag);
}
