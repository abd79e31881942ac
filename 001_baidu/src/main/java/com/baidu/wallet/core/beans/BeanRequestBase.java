package com.baidu.wallet.core.beans;

import java.io.Serializable;

/**
 * A flow request that can be cached in BeanRequestCache and restored.
 */
public abstract class BeanRequestBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The cache key of this request. */
    public abstract String getRequestId();

    public abstract boolean checkRequestValidity();
}
