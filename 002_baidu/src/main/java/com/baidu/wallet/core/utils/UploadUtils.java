/*
 * Uploads one local file plus form parameters as a multipart POST and turns the response into an
 * object of the bean's result class. Both public entry points first call buildMultipart, which
 * reads the bean's parameters, file path, field name, content type and extra data. uploadRest then
 * sends through the bean's REST executor with a status-checking handler, while uploadUrlConnection
 * uses a plain HttpURLConnection. Each entry point releases the body when its request ends, so
 * every call builds its own body.
 */
package com.baidu.wallet.core.utils;

import com.baidu.wallet.core.beans.UploadBean;
import com.baidu.wallet.core.restframework.client.ResponseHandler;
import com.baidu.wallet.core.restframework.client.RestResponse;
import com.baidu.wallet.core.restframework.http.HttpStatus;
import com.baidu.wallet.core.restframework.http.MultipartBody;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;

public class UploadUtils {

    public static Object uploadRest(UploadBean bean) throws Exception {
        MultipartBody body = buildMultipart(bean);
        // Registers the handler on the bean's executor before execute runs; the handler classifies
        // the response and reports failures to the bean's callback.
        bean.getExecutor().addHandler(new ResponseHandler() {

            @Override
            public boolean isFailure(RestResponse response) throws IOException {
                try {
                    if (response == null) {
                        return true;
                    }
                    if (response.getStatus().series() == HttpStatus.Series.CLIENT_ERROR
                            || response.getStatus().series() == HttpStatus.Series.SERVER_ERROR) {
                        return true;
                    }
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onFailure(RestResponse response) throws IOException {
                // Reports -2 with the body for a 4xx status, -3 with the body for 5xx, and -4 with
                // the localized resolve-error string when the response is null or reading it
                // throws; with no callback nothing is reported.
                if (bean.getCallback() == null) {
                    return;
                }
                if(response!=null){
                    try {
                        if (response.getStatus().series() == HttpStatus.Series.CLIENT_ERROR) {
                            bean.getCallback().onBeanExecFailure(bean.getBeanId(),
                                    -2, response.getBody());
                        } else if (response.getStatus().series() == HttpStatus.Series.SERVER_ERROR) {
                            bean.getCallback().onBeanExecFailure(bean.getBeanId(),
                                    -3, response.getBody());
                        }
                    } catch (IOException e) {
                        bean.getCallback().onBeanExecFailure(
                                bean.getBeanId(),
                                -4,
                                ResUtils.getString(bean.getContext(), "ebpay_resolve_error"));
                    }
                }else{
                    bean.getCallback().onBeanExecFailure(bean.getBeanId(),
                            -4,
                            ResUtils.getString(bean.getContext(), "ebpay_resolve_error"));
                }
            }
        });
        Object result;
        try {
            // The executor's return value for this URL, body, encoding and result class is passed
            // straight back to the caller.
            result = bean.getExecutor().execute(bean.getUrl(), body, bean.getEncode(),
                    bean.getResultClass());
        } finally {
            // Released whether or not execute throws.
            body.release();
        }
        return result;

    }

    public static Object uploadUrlConnection(UploadBean bean) throws Exception {
        MultipartBody body = buildMultipart(bean);
        URL url = new URL(bean.getUrl());
        // Sends one POST with caching off; the boundary in the Content-Type header comes from the
        // same body, so the part separators it writes match the header.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);

        con.setRequestMethod("POST");

        con.setRequestProperty("Connection", "Keep-Alive");
        con.setRequestProperty("Charset", "UTF-8");
        con.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                + body.getBoundary());

        // Writes the whole multipart body to the request stream before any response is read;
        // getInputStream below then fetches the reply.
        body.writeTo(con.getOutputStream());
        body.getStream().close();

        con.getOutputStream().flush();

        InputStream is = null;
        Reader reader = null;
        Object result = null;
        try {
            is = con.getInputStream();
            reader = new InputStreamReader(is);
            // Reads the full response as text with the platform default charset and parses it as
            // JSON into the result class; a JSONException returns null instead of propagating.
            String content = FileCopyUtils.copyToString(reader);
            result = JsonUtils.fromJson(content, bean.getResultClass());
        } catch (JSONException e) {
            return null;
        } finally {
            try {
                // Closing the reader also closes the stream beneath it, so the stream is closed
                // directly only when no reader was made; the inner finally still releases the body
                // and disconnects if closing throws.
                if (reader != null) {
                    reader.close();
                } else if (is != null) {
                    is.close();
                }
            } finally {
                body.release();
                con.disconnect();
            }
        }

        return result;

    }

    private static MultipartBody buildMultipart(UploadBean bean) throws Exception {
        MultipartBody body = new MultipartBody();
        List<NameValuePair> requestParams = bean.getRequestParams();
        // With a null list no form fields are added; otherwise each pair becomes one field, in
        // list order.
        if (requestParams != null) {
            for (NameValuePair nameValuePair : requestParams) {
                body.addParam(nameValuePair.getName(), nameValuePair.getValue());
            }
        }
        // A missing or unreadable path throws here, before any request is sent.
        FileInputStream fi = new FileInputStream(bean.getFilePath());

        // The part's file name is "file_name_" followed by the current time in milliseconds, so it
        // differs between calls made in different milliseconds.
        body.addFilePart(bean.getFieldName(), "file_name_" + System.currentTimeMillis(), fi,
                bean.getContentType(), true);
        body.addExtra(bean.getExtra());
        return body;
    }

}
