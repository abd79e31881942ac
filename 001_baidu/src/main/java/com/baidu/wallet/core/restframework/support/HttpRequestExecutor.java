/*
 * Turns a URI, a method, a header list and text or byte content into an HttpResponse request over
 * HttpURLConnection; the caller runs it with execute to get a ResponseMessage. The string overload
 * folds GET content into the query string and encodes POST content with the first header's
 * charset. Both paths end in the byte overload, which resolves relative URIs against the root URL,
 * sets the timeouts and wraps the connection. Headers set on the request reach the connection only
 * inside execute, so they must be set before it. The request and its answer share one connection,
 * and closing either one disconnects it.
 */
package com.baidu.wallet.core.restframework.support;

import android.content.Context;

import com.baidu.wallet.core.restframework.client.HttpResponse;
import com.baidu.wallet.core.restframework.client.ResponseMessage;
import com.baidu.wallet.core.restframework.http.HttpHeader;
import com.baidu.wallet.core.restframework.http.HttpHeaders;
import com.baidu.wallet.core.restframework.http.HttpMethod;
import com.baidu.wallet.core.restframework.http.HttpStatus;

import org.apache.http.conn.ConnectTimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Builds requests over HttpURLConnection. GET puts the content into the query string, POST sends it
 * as the body with the Content-Type of the first header entry.
 */
public class HttpRequestExecutor {

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 30000;

    private final URI mUrl;

    /**
     * Base for relative request URIs; when it is null, relative URIs are left unresolved.
     */
    private final String mRootUrl;

    public HttpRequestExecutor(URI url, Context context, String rootUrl) {
        mUrl = url;
        mRootUrl = rootUrl;
    }

    /**
     * Example: a GET to "/a?x=1" with content "y=2" becomes "/a?x=1&y=2", and with no '?' in the
     * URL the separator is '?'. The content is appended as given, without encoding; null or empty
     * content leaves the URL unchanged.
     */
    public HttpResponse createRequest(URI url, HttpMethod method, List<HttpHeader> headers, String contentData)
            throws IOException {
        if (method == HttpMethod.GET) {
            if (contentData != null && contentData.length() > 0) {
                String full = url.toString();
                url = URI.create(full + (full.indexOf('?') < 0 ? "?" : "&") + contentData);
            }
            return createRequest(url, method, headers, (byte[]) null);
        }
        // Only the first header is consulted, for the charset here and for the Content-Type in the
        // byte overload. With no headers or no charset, UTF-8 is used, and a POST with null
        // content sends an empty body.
        HttpHeader type = headers != null && !headers.isEmpty() ? headers.get(0) : null;
        Charset charset = type != null && type.getCharset() != null ? type.getCharset() : Charset.forName("UTF-8");
        return createRequest(url, method, headers, contentData == null ? new byte[0] : contentData.getBytes(charset.name()));
    }

    /** A request with a body of bytes (POST) or none. */
    public HttpResponse createRequest(URI url, HttpMethod method, List<HttpHeader> headers, byte[] body)
            throws IOException {
        // A null url falls back to the one given to the constructor; a relative target with no
        // root URL makes URI.toURL throw IllegalArgumentException.
        URI target = url != null ? url : mUrl;
        if (!target.isAbsolute() && mRootUrl != null) {
            target = URI.create(mRootUrl).resolve(target);
        }
        HttpURLConnection conn = (HttpURLConnection) target.toURL().openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setUseCaches(false);
        conn.setRequestMethod(method.name());
        // A body passed with any method other than POST is dropped, so only POST requests write
        // output.
        UrlConnectionRequest request = new UrlConnectionRequest(conn, method == HttpMethod.POST ? body : null);
        if (method == HttpMethod.POST && headers != null && !headers.isEmpty()) {
            request.getHeaders().set("Content-Type", headers.get(0).toString());
        }
        return request;
    }

    /** A request on one connection; close() disconnects. */
    private static class UrlConnectionRequest implements HttpResponse {

        private final HttpURLConnection conn;

        private final byte[] body;

        private final HttpHeaders headers = new HttpHeaders();

        UrlConnectionRequest(HttpURLConnection conn, byte[] body) {
            this.conn = conn;
            this.body = body;
        }

        @Override
        public HttpHeaders getHeaders() {
            return headers;
        }

        @Override
        public ResponseMessage execute() throws IOException {
            // Headers are copied onto the connection only now, because setRequestProperty must be
            // called before connect.
            for (Map.Entry<String, String> e : headers.toMap().entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            if (body != null) {
                conn.setDoOutput(true);
                // Fixed-length streaming sends a Content-Length of exactly body.length, which
                // matches because the whole array is written below.
                conn.setFixedLengthStreamingMode(body.length);
            }
            try {
                conn.connect();
            } catch (SocketTimeoutException e) {
                // A timeout during connect is rethrown as ConnectTimeoutException, which is still
                // an IOException; timeouts while reading surface later as SocketTimeoutException.
                throw new ConnectTimeoutException(e.getMessage());
            }
            if (body != null) {
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // Reading the status code sends the request and reads the response headers, so network
            // failures are thrown from execute rather than from the response getters.
            conn.getResponseCode();
            return new UrlConnectionResponse(conn);
        }

        @Override
        public void close() {
            conn.disconnect();
        }
    }

    /** The answer of one connection. */
    private static class UrlConnectionResponse implements ResponseMessage {

        private final HttpURLConnection conn;

        private HttpHeaders headers;

        UrlConnectionResponse(HttpURLConnection conn) {
            this.conn = conn;
        }

        @Override
        public HttpStatus getStatusCode() throws IOException {
            return HttpStatus.valueOf(conn.getResponseCode());
        }

        @Override
        public String getStatusText() throws IOException {
            return conn.getResponseMessage();
        }

        @Override
        public HttpHeaders getHeaders() {
            // Built on the first call and cached afterwards. The null key that HttpURLConnection
            // uses for the status line is skipped, and for a repeated header only its first value
            // is kept.
            if (headers == null) {
                headers = new HttpHeaders();
                for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                    if (e.getKey() != null && !e.getValue().isEmpty()) {
                        headers.set(e.getKey(), e.getValue().get(0));
                    }
                }
            }
            return headers;
        }

        /** The body (the error stream for 4xx/5xx), inflated when gzip-encoded. */
        @Override
        public InputStream getBody() throws IOException {
            // A status of 400 or more reads the error stream, which may be null and is then
            // returned as null. The stream is wrapped for gzip only when Content-Encoding equals
            // "gzip", ignoring case.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null && "gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            return in;
        }

        @Override
        public void close() {
            conn.disconnect();
        }
    }
}
