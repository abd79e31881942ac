package com.baidu.wallet.core.beans;

import android.content.Context;

import com.baidu.wallet.core.restframework.RestClient;
import com.baidu.wallet.core.utils.PhoneUtils;
import com.baidu.wallet.core.utils.ResUtils;
import com.baidu.wallet.core.utils.UploadUtils;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * A bean that uploads one file as multipart/form-data with its parameters (UploadUtils). A
 * non-null result is a success; HTTP failures are reported by UploadUtils with -2/-3/-4.
 */
public abstract class UploadBean extends BaseBean {

    private RestClient mExecutor;

    private Class<?> mResultClass;

    public UploadBean(Context context) {
        super(context);
    }

    public abstract String getFilePath();

    public abstract String getFieldName();

    public abstract String getContentType();

    public abstract String getExtra();

    /** The client of this bean, created on first use. */
    public synchronized RestClient getExecutor() {
        if (mExecutor == null) {
            mExecutor = new RestClient(mContext, PhoneUtils.getUA(mContext));
        }
        return mExecutor;
    }

    /** The callback, reached on the main thread while this request is wanted; null when none. */
    public IBeanResponseCallback getCallback() {
        final int generation = currentGeneration();
        if (liveCallback(generation) == null) {
            return null;
        }
        return new IBeanResponseCallback() {

            @Override
            public void onBeanExecSuccess(int beanId, Object response, String rawData) {
                deliverSuccess(generation, response, rawData);
            }

            @Override
            public void onBeanExecFailure(int beanId, int errCode, String errMsg) {
                deliverFailure(generation, errCode, errMsg, null);
            }
        };
    }

    public Context getContext() {
        return mContext;
    }

    /** The class given to execBean. */
    public Class<?> getResultClass() {
        return mResultClass;
    }

    @SuppressWarnings("unchecked")
    public List<NameValuePair> getRequestParams() {
        return generateRequestParam();
    }

    @Override
    protected void execBean(Class<?> responseClass) {
        mResultClass = responseClass;
        final int generation = currentGeneration();
        runInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    Object result = UploadUtils.uploadRest(UploadBean.this);
                    if (result != null) {
                        deliverSuccess(generation, result, null);
                    }
                } catch (Exception e) {
                    deliverFailure(generation, -8, ResUtils.getString(mContext, "ebpay_no_network"), null);
                }
            }
        });
    }
}
