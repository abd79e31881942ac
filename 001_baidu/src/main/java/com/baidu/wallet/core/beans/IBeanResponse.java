package com.baidu.wallet.core.beans;

import android.content.Context;

/**
 * A parsed answer that can judge itself and store itself. Screens call these, not the framework.
 */
public interface IBeanResponse {

    boolean checkResponseValidity();

    void storeResponse(Context context);
}
