/*
 * Runs one server request per execBean call. The caller's thread checks the network and
 * form-encodes the parameters, a pool thread sends the request and reads the answer, and every
 * result is posted to the main looper. A generation counter ties each answer to its request:
 * execBean records the counter, destroyBean raises it and clears the callback, and delivery looks
 * the callback up only while the counter still matches. Subclasses supply getBeanId,
 * generateRequestParam, getUrl and execBean, which calls one of the protected execBean forms, and
 * they may override getHttpMethod and getEncode.
 */
package com.baidu.wallet.core.beans;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.paysdk.PayUtils;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.restframework.RestRuntimeException;
import com.baidu.wallet.core.restframework.RestTemplate;
import com.baidu.wallet.core.restframework.client.ErrorHandler;
import com.baidu.wallet.core.restframework.client.HttpResponse;
import com.baidu.wallet.core.restframework.client.RequestInterceptor;
import com.baidu.wallet.core.restframework.client.ResponseMessage;
import com.baidu.wallet.core.restframework.http.HttpHeader;
import com.baidu.wallet.core.restframework.http.HttpStatus;
import com.baidu.wallet.core.restframework.http.ResponseEntity;
import com.baidu.wallet.core.utils.JsonUtils;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.NetworkUtils;
import com.baidu.wallet.core.utils.PhoneUtils;
import com.baidu.wallet.core.utils.ResUtils;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A server request. The subclass names the URL, parameters, method and charset; execBean sends it
 * off the main thread through RestTemplate, reads the answer envelope {"ret", "msg", "content",
 * "token"}, keeps the token and reports to the callback on the main thread. Failure codes: -8 no
 * network or request failed, -4 empty or unreadable answer, -3 HTTP 5xx, -2 HTTP 4xx, else the
 * server's ret. A destroyed bean (BeanManager remove) delivers nothing.
 */
public abstract class BaseBean {

    private static final String TAG = "BaseBean";

    /**
     * At most four requests run at once, and further ones wait in the pool's queue; daemon threads
     * don't keep the process alive.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "wallet-bean");
            t.setDaemon(true);
            return t;
        }
    });

    protected Context mContext;

    private IBeanResponseCallback mResponseCallback;

    /** Raised by destroyBean, so answers of earlier requests are dropped. */
    private int mGeneration = 0;

    public BaseBean(Context context) {
        Context app = context.getApplicationContext();
        // Keeps the application context when there is one, so a bean doesn't keep an activity
        // alive.
        mContext = app != null ? app : context;
    }

    public abstract int getBeanId();

    /** The request parameters (NameValuePair); null sends none. */
    public abstract List generateRequestParam();

    public abstract String getUrl();

    /** 0 = GET, 1 = POST. */
    public int getHttpMethod() {
        return 0;
    }

    public String getEncode() {
        return "utf-8";
    }

    public abstract void execBean();

    protected void execBean(Class<?> responseClass) {
        execBean(responseClass, null);
    }

    /** Sends the request; on a failure with content, that content is parsed into errContentClass. */
    protected void execBean(final Class<?> responseClass, final Class<?> errContentClass) {
        // Taken before any check, so even the early failures below are dropped if the bean is
        // destroyed before they run.
        final int generation = currentGeneration();
        // This runs on the caller's thread, but the failure is still posted, so the callback never
        // runs inside execBean.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            deliverFailure(generation, -8, ResUtils.getString(mContext, "ebpay_no_network"), null);
            return;
        }
        // URL, method and charset are read here on the caller's thread and passed to the
        // background task as values.
        final String url = getUrl();
        final int method = getHttpMethod();
        final String encode = getEncode();
        final String content;
        try {
            content = formEncode(generateRequestParam(), encode);
        } catch (UnsupportedEncodingException e) {
            deliverFailure(generation, -8, ResUtils.getString(mContext, "ebpay_no_network"), null);
            return;
        }
        runInBackground(new Runnable() {

            @Override
            public void run() {
                request(generation, url, method, encode, content, responseClass, errContentClass);
            }
        });
    }

    public synchronized void setResponseCallback(IBeanResponseCallback callback) {
        mResponseCallback = callback;
    }

    /** Drops the callback and any answer in flight. */
    synchronized void destroyBean() {
        // Callback and counter change together under the lock: with execBean at 0 and destroyBean
        // raising it to 1, the answer's liveCallback(0) then gives null.
        mResponseCallback = null;
        mGeneration++;
    }

    synchronized int currentGeneration() {
        return mGeneration;
    }

    /** The callback while the request of that generation is still wanted, else null. */
    synchronized IBeanResponseCallback liveCallback(int generation) {
        return generation == mGeneration ? mResponseCallback : null;
    }

    static void runInBackground(Runnable task) {
        sExecutor.execute(task);
    }

    void deliverSuccess(final int generation, final Object response, final String rawData) {
        // The generation check runs on the main thread at delivery time, so a destroyBean made on
        // the main thread before this runs stops the callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                IBeanResponseCallback callback = liveCallback(generation);
                if (callback != null) {
                    callback.onBeanExecSuccess(getBeanId(), response, rawData);
                }
            }
        });
    }

    void deliverFailure(final int generation, final int errCode, final String errMsg, final Object errContent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                IBeanResponseCallback callback = liveCallback(generation);
                if (callback == null) {
                    return;
                }
                // Parsed error content reaches only a BeanActivity callback; other callbacks get
                // the plain failure, and the content is dropped.
                if (errContent != null && callback instanceof BeanActivity) {
                    ((BeanActivity) callback).onBeanExecFailureWithErrContent(getBeanId(), errCode, errMsg, errContent);
                } else {
                    callback.onBeanExecFailure(getBeanId(), errCode, errMsg);
                }
            }
        });
    }

    private void request(int generation, String url, int method, String encode, String content,
            Class<?> responseClass, Class<?> errContentClass) {
        // One-slot array so the anonymous handler can record the status; it stays 0 if handleError
        // never ran.
        final int[] status = new int[1];
        String body;
        try {
            URI uri = URI.create(url);
            RestTemplate rest = new RestTemplate(mContext, uri.getScheme() + "://" + uri.getRawAuthority());
            List<RequestInterceptor> interceptors = new ArrayList<RequestInterceptor>();
            interceptors.add(new RequestInterceptor() {

                @Override
                public void intercept(Context context, HttpResponse request) {
                    // Cookie is set only when non-empty; User-Agent is set on every request.
                    String cookie = PayUtils.getCookie(context);
                    if (!TextUtils.isEmpty(cookie)) {
                        request.getHeaders().set("Cookie", cookie);
                    }
                    request.getHeaders().set("User-Agent", PhoneUtils.getUA(context));
                }
            });
            rest.setInterceptors(interceptors);
            rest.setErrorHandler(new ErrorHandler() {

                @Override
                public boolean hasError(ResponseMessage response) throws IOException {
                    // Any status outside 2xx counts as an error, redirects included.
                    return response.getStatusCode().series() != HttpStatus.Series.SUCCESSFUL;
                }

                @Override
                public void handleError(ResponseMessage response) throws IOException {
                    // Records the status for the catch below before throwing.
                    status[0] = response == null ? 0 : response.getStatusCode().value();
                    throw new IOException("HTTP status " + status[0]);
                }
            });
            ResponseEntity entity;
            if (method == 1) {
                List<HttpHeader> headers = new ArrayList<HttpHeader>();
                // POST sends the form text typed as application/x-www-form-urlencoded in the
                // bean's charset.
                headers.add(new HttpHeader("application", "x-www-form-urlencoded", Charset.forName(encode)));
                entity = rest.postForEntity(url, headers, content, byte[].class);
            } else {
                entity = rest.getForEntity(url, null, content, byte[].class);
            }
            // decode and the POST header both call Charset.forName; its unknown-charset exceptions
            // are IllegalArgumentExceptions and end in the -8 branch below.
            body = decode(entity, encode);
        } catch (RestRuntimeException e) {
            LogUtil.d(TAG, "request failed: " + e.getMessage());
            // Maps the recorded status: 503 gives -3, 404 gives -2, 302 gives -4, and 0 (no status
            // recorded) gives -8.
            if (status[0] >= 500) {
                deliverFailure(generation, -3, ResUtils.getString(mContext, "fp_get_data_fail"), null);
            } else if (status[0] >= 400) {
                deliverFailure(generation, -2, ResUtils.getString(mContext, "fp_get_data_fail"), null);
            } else if (status[0] > 0) {
                deliverFailure(generation, -4, ResUtils.getString(mContext, "ebpay_resolve_error"), null);
            } else {
                deliverFailure(generation, -8, ResUtils.getString(mContext, "ebpay_no_network"), null);
            }
            return;
        } catch (IllegalArgumentException e) {
            // a malformed url
            deliverFailure(generation, -8, ResUtils.getString(mContext, "ebpay_no_network"), null);
            return;
        }
        // Still on the pool thread; only the deliveries move to the main thread.
        handleAnswer(generation, body, responseClass, errContentClass);
    }

    /** Reads the envelope and delivers success or failure. */
    private void handleAnswer(int generation, String body, Class<?> responseClass, Class<?> errContentClass) {
        String resolveError = ResUtils.getString(mContext, "ebpay_resolve_error");
        JSONObject envelope;
        try {
            // An empty body and text that isn't a JSON object both end as -4.
            envelope = TextUtils.isEmpty(body) ? null : new JSONObject(body);
        } catch (JSONException e) {
            envelope = null;
        }
        Object ret = envelope == null ? null : envelope.opt("ret");
        // ret must come out as an Integer: a string "0" or 1.5 gives -4.
        if (!(ret instanceof Integer)) {
            deliverFailure(generation, -4, resolveError, null);
            return;
        }
        // The token is stored before ret is compared with 0, so a failing answer may update it
        // too.
        if (envelope.has("token") && !envelope.isNull("token")) {
            AccountManager.getInstance(mContext).setBfbToken(envelope.optString("token"));
        }
        // A null or missing msg becomes an empty string.
        String msg = envelope.isNull("msg") ? "" : envelope.optString("msg", "");
        Object contentValue = envelope.isNull("content") ? null : envelope.opt("content");
        String contentText = null;
        if (contentValue != null) {
            // String content is quoted back into a JSON string literal so JsonUtils reads it as a
            // string; objects and arrays go as their JSON text.
            contentText = contentValue instanceof String ? JSONObject.quote((String) contentValue)
                    : contentValue.toString();
        }
        int code = (Integer) ret;
        if (code == 0) {
            Object response = null;
            // With no content or no responseClass, success is delivered with a null response;
            // rawData is always the whole body.
            if (contentText != null && responseClass != null) {
                try {
                    response = JsonUtils.fromJson(contentText, responseClass);
                } catch (Exception e) {
                    LogUtil.d(TAG, "content not readable: " + e.getMessage());
                    deliverFailure(generation, -4, resolveError, null);
                    return;
                }
            }
            deliverSuccess(generation, response, body);
        } else {
            Object errContent = null;
            // Error content that doesn't parse is dropped, and the failure still carries the
            // server's ret and msg, for example code 5 with its message.
            if (contentText != null && errContentClass != null) {
                try {
                    errContent = JsonUtils.fromJson(contentText, errContentClass);
                } catch (Exception e) {
                    errContent = null;
                }
            }
            deliverFailure(generation, code, msg, errContent);
        }
    }

    /** The body text in the answer's charset, else the bean's. */
    private static String decode(ResponseEntity entity, String encode) {
        if (entity == null || entity.getBody() == null) {
            return null;
        }
        HttpHeader type = entity.getHeaders() == null ? null : entity.getHeaders().getContentType();
        // A Content-Type with charset=GBK decodes as GBK even when getEncode gives utf-8.
        Charset charset = type != null && type.getCharset() != null ? type.getCharset() : Charset.forName(encode);
        return new String((byte[]) entity.getBody(), charset);
    }

    /** name=value pairs, URL-encoded in the charset; a null value is sent empty. */
    private static String formEncode(List params, String encode) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Object item : params) {
            // Every item must be a NameValuePair; any other type fails this cast on the caller's
            // thread, inside execBean.
            NameValuePair pair = (NameValuePair) item;
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder turns a space into '+': the pairs (a, "x y") and (b, null) give a=x+y&b=.
            sb.append(URLEncoder.encode(pair.getName(), encode)).append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), encode));
        }
        return sb.toString();
    }
}
