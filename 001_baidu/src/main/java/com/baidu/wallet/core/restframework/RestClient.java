/*
 * Sends a POST with a form-encoded or multipart body and turns the answer into the requested type.
 * post and execute only build the body bytes and content type, then pass them to send. send
 * creates the request, applies the Content-Type override, then User-Agent, then the interceptors,
 * executes it, runs the failure handlers and converts the body. BodyResponse buffers the body on
 * first read, so handlers and the converter can each read it. Once the request is created, it is
 * closed on every exit.
 */
package com.baidu.wallet.core.restframework;

import android.content.Context;

import com.baidu.wallet.core.restframework.client.HttpResponse;
import com.baidu.wallet.core.restframework.client.RequestInterceptor;
import com.baidu.wallet.core.restframework.client.ResponseHandler;
import com.baidu.wallet.core.restframework.client.ResponseMessage;
import com.baidu.wallet.core.restframework.client.RestResponse;
import com.baidu.wallet.core.restframework.http.HttpHeader;
import com.baidu.wallet.core.restframework.http.HttpMethod;
import com.baidu.wallet.core.restframework.http.HttpStatus;
import com.baidu.wallet.core.restframework.http.MultipartBody;
import com.baidu.wallet.core.restframework.support.HttpRequestExecutor;
import com.baidu.wallet.core.utils.JsonUtils;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A small HTTP client for form posts and multipart uploads. When a handler finds the answer a
 * failure, it is told and the call returns null; otherwise the body is converted (String, byte[]
 * or, through JsonUtils, any other type).
 */
public class RestClient {

    private final Context mContext;

    private final String mUserAgent;

    /**
     * setInterceptors replaces this with the caller's own list; null is allowed, and send then
     * skips interception.
     */
    private List<RequestInterceptor> mInterceptors = new ArrayList<RequestInterceptor>();

    /**
     * Checked in insertion order; only the first handler that reports a failure runs.
     */
    private final List<ResponseHandler> mHandlers = new ArrayList<ResponseHandler>();

    public RestClient(Context context, String userAgent) {
        mContext = context;
        mUserAgent = userAgent;
    }

    public void setInterceptors(List<RequestInterceptor> interceptors) {
        mInterceptors = interceptors;
    }

    public void addHandler(ResponseHandler handler) {
        mHandlers.add(handler);
    }

    /** Posts the parameters form-encoded in the charset. */
    public <T> T post(String url, List<? extends NameValuePair> params, String charset, Class<T> type)
            throws RestRuntimeException {
        // Pairs are joined as name=value with '&', each URL-encoded in the given charset, and a
        // null value is sent as empty; e.g. a=1 and b="x y" give a=1&b=x+y. Null params give an
        // empty body.
        StringBuilder form = new StringBuilder();
        try {
            if (params != null) {
                for (NameValuePair p : params) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(p.getName(), charset)).append('=')
                            .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), charset));
                }
            }
            // The same charset names the Content-Type parameter and encodes the body bytes; an
            // unknown name fails before any request is made.
            HttpHeader contentType = new HttpHeader("application", "x-www-form-urlencoded", Charset.forName(charset));
            return send(url, contentType, null, form.toString().getBytes(charset), charset, type);
        } catch (IOException e) {
            throw new RestRuntimeException("I/O error: " + e.getMessage(), e);
        }
    }

    /** Posts the multipart body. */
    public <T> T execute(String url, MultipartBody body, String charset, Class<T> type) throws RestRuntimeException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole multipart body is buffered in memory so it can be sent as one byte array.
            body.writeTo(out);
            HttpHeader contentType = new HttpHeader("multipart", "form-data");
            // The header object has no boundary parameter, so the full value, e.g.
            // "multipart/form-data; boundary=XYZ", is passed separately for send to set over it.
            return send(url, contentType, contentType + "; boundary=" + body.getBoundary(), out.toByteArray(),
                    charset, type);
        } catch (IOException e) {
            throw new RestRuntimeException("I/O error: " + e.getMessage(), e);
        }
    }

    /** Sends the body; contentTypeValue, when given, replaces the Content-Type header. */
    private <T> T send(String url, HttpHeader contentType, String contentTypeValue, byte[] data, String charset,
            Class<T> type)
            throws IOException {
        URI uri = URI.create(url);
        List<HttpHeader> headers = new ArrayList<HttpHeader>();
        headers.add(contentType);
        HttpResponse request = new HttpRequestExecutor(uri, mContext, null).createRequest(uri, HttpMethod.POST, headers, data);
        try {
            // Set after creation so it replaces the Content-Type built from the header list.
            if (contentTypeValue != null) {
                request.getHeaders().set("Content-Type", contentTypeValue);
            }
            if (mUserAgent != null) {
                request.getHeaders().set("User-Agent", mUserAgent);
            }
            // Interceptors run after User-Agent, so they see every header set here and can change
            // it.
            if (mInterceptors != null) {
                for (RequestInterceptor interceptor : mInterceptors) {
                    interceptor.intercept(mContext, request);
                }
            }
            ResponseMessage message = request.execute();
            BodyResponse response = new BodyResponse(message, charset);
            // A failing handler gets onFailure and the call returns null, so a null result can
            // mean a handled failure as well as a null or Void type.
            for (ResponseHandler handler : mHandlers) {
                if (handler.isFailure(response)) {
                    handler.onFailure(response);
                    return null;
                }
            }
            return convert(response, type);
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            request.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(BodyResponse response, Class<T> type) throws Exception {
        // A null or Void type never reads the body; byte[] gives the raw bytes, String the decoded
        // text, and any other type is parsed from that text as JSON.
        if (type == null || Void.class.equals(type)) {
            return null;
        }
        if (byte[].class.equals(type)) {
            return (T) response.getBytes();
        }
        if (String.class.equals(type)) {
            return (T) response.getBody();
        }
        return JsonUtils.fromJson(response.getBody(), type);
    }

    /** The answer with its body read once. */
    private static final class BodyResponse implements RestResponse {

        private final ResponseMessage message;

        private final String charset;

        /**
         * Filled on the first getBytes and reused, since the stream can be read only once.
         */
        private byte[] bytes;

        BodyResponse(ResponseMessage message, String charset) {
            this.message = message;
            this.charset = charset;
        }

        @Override
        public HttpStatus getStatus() throws IOException {
            return message.getStatusCode();
        }

        byte[] getBytes() throws IOException {
            if (bytes == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = message.getBody();
                if (in != null) {
                    try {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
                bytes = out.toByteArray();
            }
            return bytes;
        }

        @Override
        public String getBody() throws IOException {
            HttpHeader type = message.getHeaders().getContentType();
            // A charset in the answer's Content-Type wins over the caller's; e.g.
            // text/html;charset=ISO-8859-1 with a UTF-8 caller charset decodes as ISO-8859-1.
            Charset cs = type != null && type.getCharset() != null ? type.getCharset() : Charset.forName(charset);
            return new String(getBytes(), cs.name());
        }
    }
}
