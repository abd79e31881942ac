package com.baidu.wallet.core.restframework.client;

import android.content.Context;

/**
 * Changes a request's headers before it is sent.
 */
public interface RequestInterceptor {

    void intercept(Context context, HttpResponse request);
}
