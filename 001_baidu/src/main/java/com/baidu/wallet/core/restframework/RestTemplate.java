/*
 * Sends GET and POST requests and turns each response into either a converted object or a
 * ResponseEntity. Each public call adds a temporary Accept-header interceptor to the instance's
 * shared interceptor list. doExecute then builds the request through HttpRequestExecutor, runs
 * every interceptor on it and executes it. It next consults the optional ErrorHandler and hands
 * the response to an extractor backed by the message converters. Exceptions raised inside that
 * sequence come back wrapped in RestRuntimeException, and the request object is closed on every
 * path that created it.
 */
package com.baidu.wallet.core.restframework;

import android.content.Context;
import android.util.Log;

import com.baidu.wallet.core.restframework.support.MessageConverterExtractor;
import com.baidu.wallet.core.restframework.support.HttpRequestExecutor;
import com.baidu.wallet.core.restframework.converter.ByteArrayConverter;
import com.baidu.wallet.core.restframework.converter.ConverterEntry;
import com.baidu.wallet.core.restframework.converter.StringConverter;
import com.baidu.wallet.core.restframework.client.ErrorHandler;
import com.baidu.wallet.core.restframework.client.HttpResponse;
import com.baidu.wallet.core.restframework.client.RequestInterceptor;
import com.baidu.wallet.core.restframework.client.ResponseExtractor;
import com.baidu.wallet.core.restframework.client.ResponseMessage;
import com.baidu.wallet.core.restframework.http.HttpMethod;
import com.baidu.wallet.core.restframework.http.ResponseEntity;
import com.baidu.wallet.core.restframework.http.HttpHeader;
import com.baidu.wallet.core.utils.Assert;
import com.baidu.wallet.core.utils.LogUtil;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

public class RestTemplate
{
  /**
   * Every call on this instance shares this list; each request method appends its own entry and
   * later removes it, so the list must support add and remove.
   */
  private List<RequestInterceptor> interceptors = new ArrayList();

  private List<com.baidu.wallet.core.restframework.converter.ConverterEntry> messageConverters = new ArrayList();

  /**
   * Optional; while it is null, responses skip the error check before extraction.
   */
  private ErrorHandler errorHandler = null;

  private Context context = null;
  private String rootUrl = null;

  /**
   * With useDefaultConverters set to false, the converter list starts empty, so
   * AcceptHeaderInterceptor finds no media types and sets no Accept header until converters are
   * supplied.
   */
  public RestTemplate(boolean useDefaultConverters, Context mContext, String pRootUrl) {
    if (useDefaultConverters) {
      DefaultConverters.addDefaultConverters(this.messageConverters);
    }
    this.context = mContext;
    rootUrl = pRootUrl;
  }

  public RestTemplate(Context mContext, String pRootUrl) {
    this(true, mContext, pRootUrl);
  }

  public void setInterceptors(List<RequestInterceptor> interceptors) {
    // Replaces the list outright; a list that rejects add, such as one from
    // Collections.unmodifiableList, makes every request method throw at its add call.
    this.interceptors = interceptors;
  }

  public List<RequestInterceptor> getInterceptors() {
    return this.interceptors;
  }

  public void setMessageConverters(List<com.baidu.wallet.core.restframework.converter.ConverterEntry> messageConverters)
  {
    // Both the Accept values and the extractors read this list at call time, so replacing it
    // affects later requests.
    this.messageConverters = messageConverters;
  }

  public List<com.baidu.wallet.core.restframework.converter.ConverterEntry> getMessageConverters() {
    return this.messageConverters;
  }

  public void setErrorHandler(ErrorHandler errorHandler) {
    this.errorHandler = errorHandler;
  }

  public ErrorHandler getErrorHandler() {
    return this.errorHandler;
  }

  public Object getForObject(String url, List<HttpHeader> headers, String contentData, Class<?> responseType)
    throws RestRuntimeException
  {
    // Added to the shared interceptor list for this call only. It sets Accept from the converters
    // that can read responseType.
    final RestTemplate.AcceptHeaderInterceptor headerInterceptor = new RestTemplate.AcceptHeaderInterceptor(responseType);
    getInterceptors().add(headerInterceptor);
    try {
      ResponseExtractor responseExtractor = new MessageConverterExtractor(responseType, 
          getMessageConverters());
      // This extractor yields only the converted body, without headers or status.
      return execute(url, headers, contentData, HttpMethod.GET, responseExtractor);
    } finally {
      // Removing the entry in finally stops one-off interceptors from piling up on the shared list
      // when execute throws.
      getInterceptors().remove(headerInterceptor);
    }
  }

  public ResponseEntity getForEntity(String url, List<HttpHeader> headers, String contentData, Class<?> responseType)
    throws RestRuntimeException
  {
    final RestTemplate.AcceptHeaderInterceptor headerInterceptor = new RestTemplate.AcceptHeaderInterceptor(responseType);
    getInterceptors().add(headerInterceptor);
    try {
      // The body is wrapped together with the response headers and status code.
      ResponseExtractor responseExtractor = new RestTemplate.ResponseEntityExtractor(responseType);
      return (ResponseEntity)execute(url, headers, contentData, HttpMethod.GET, responseExtractor);
    } finally {
      getInterceptors().remove(headerInterceptor);
    }
  }

  public ResponseEntity postForEntity(String url, List<HttpHeader> headers, String contentData, Class<?> responseType)
    throws RestRuntimeException
  {
    // Same flow as getForEntity; only the HTTP method differs.
    LogUtil.d("#####. postForEntity. url = " + url);
    final RestTemplate.AcceptHeaderInterceptor headerInterceptor = new RestTemplate.AcceptHeaderInterceptor(responseType);
    getInterceptors().add(headerInterceptor);
    try {
      ResponseExtractor responseExtractor = new RestTemplate.ResponseEntityExtractor(responseType);
      return (ResponseEntity)execute(url, headers, contentData, HttpMethod.POST, responseExtractor);
    } finally {
      getInterceptors().remove(headerInterceptor);
    }
  }

  private Object execute(String url, List<HttpHeader> headers, String contentData, HttpMethod method, ResponseExtractor responseExtractor)
    throws RestRuntimeException
  {
    LogUtil.d("#####. execute");
    // URI.create runs outside doExecute's try block, so a malformed url reaches the caller as
    // IllegalArgumentException rather than RestRuntimeException.
    return doExecute(URI.create(url), headers, contentData, method, responseExtractor);
  }

  private Object doExecute(URI url, List<HttpHeader> headers, String contentData, HttpMethod method, ResponseExtractor responseExtractor)
    throws RestRuntimeException
  {
    Assert.notNull(url, "'url' must not be null");
    Assert.notNull(method, "'method' must not be null");
    ResponseMessage response = null;
    HttpResponse clientHttpResponse = null;
    try
    {
      HttpRequestExecutor requestFactory = new HttpRequestExecutor(url, context, rootUrl);
      clientHttpResponse = requestFactory.createRequest(url, method, headers, contentData);
      // Interceptors run after the request object is built and before execute(), so headers they
      // set, such as Accept, are present when it is sent.
      for (RequestInterceptor interceptor : getInterceptors()) {
        interceptor.intercept(context, clientHttpResponse);
      }

      response = clientHttpResponse.execute();
      // Without an error handler the response is extracted unchecked. The error handler may
      // throw; if it returns normally, the caller gets null.
      if (getErrorHandler() != null && getErrorHandler().hasError(response)) {
        handleResponseError(method, url, response);
        return null;
      }
      // Reached only when no error handler is set or the handler reports no error.
      logResponse(method, url, response);

      // With no extractor or no response, the error handler is called and null is returned.
      if (responseExtractor == null || response == null) {
        handleResponseError(method, url, response);
        return null;
      }
      // ConnectTimeoutException is an IOException, so its catch must come first; otherwise it
      // would be unreachable and would not compile.
      return responseExtractor.extractData(response); } catch (ConnectTimeoutException ce) {
      ce.printStackTrace();
      throw new RestRuntimeException("Connection Timeout: " + ce.getMessage(), ce);
    } catch (IOException ex) {
      ex.printStackTrace();
      throw new RestRuntimeException("I/O error: " + ex.getMessage(), ex);
    } catch (Exception e) {
      // Anything else, including an exception thrown by the error handler, is wrapped again here.
      e.printStackTrace();
      throw new RestRuntimeException("RestRuntimeException: " + e.getMessage(), e);
    } finally {
      // Closing the request object also clears response, so the second branch closes a response
      // only when no request object exists.
      if (clientHttpResponse != null) {
        clientHttpResponse.close();
        response = null;
      }
      if (response != null) {
        response.close();
        response = null;
      }
    }
  }

  private void logResponse(HttpMethod method, URI url, ResponseMessage response) {
    // Logs only when the RestTemplate tag is loggable at DEBUG; an IOException while reading the
    // status is logged rather than thrown.
    if (Log.isLoggable("RestTemplate", Log.DEBUG))
      try {
        Log.d("RestTemplate", method.name() + " request for \"" + url + "\" resulted in " + response
          .getStatusCode() + " (" + response.getStatusText() + ")");
      } catch (IOException e) {
        Log.d("RestTemplate", "IOException : " + e.getMessage());
      }
  }

  private void handleResponseError(HttpMethod method, URI url, ResponseMessage response) throws IOException {
    // The warning needs a non-null response, but the handler below is called either way.
    if ((Log.isLoggable("RestTemplate", Log.WARN)) && 
      (null != response)) {
      try {
        Log.w("RestTemplate", method
          .name() + " request for \"" + url + "\" resulted in " + response
          .getStatusCode() + " (" + response.getStatusText() + "); invoking error handler");
      } catch (IOException e) {
        Log.d("RestTemplate", "IOException : " + e.getMessage());
      }

    }

    getErrorHandler().handleError(response);
  }

  /**
   * Non-static inner class, so it reads the template's current converter list whenever a request
   * is intercepted.
   */
  private final class AcceptHeaderInterceptor
    implements RequestInterceptor
  {
    private final Class<?> responseType;

    private AcceptHeaderInterceptor(Class<?> responseType)
    {
      this.responseType = responseType;
    }

    @Override
    public void intercept(Context context, HttpResponse response) {
      if (this.responseType != null) {
        List converterSupportedMediaTypes = new ArrayList();
        for (ConverterEntry converter : RestTemplate.this.getMessageConverters()) {
          if (converter.canRead(this.responseType, null)) {
            List<HttpHeader> supportedMediaTypes = converter.getSupportedMediaTypes();
            for (HttpHeader supportedMediaType : supportedMediaTypes) {
              // Charset parameters are dropped, so a type/subtype carrying charset UTF-8 becomes
              // plain type/subtype; duplicates from several converters are kept.
              if (supportedMediaType.getCharset() != null) {
                supportedMediaType = new HttpHeader(supportedMediaType.getType(), supportedMediaType.getSubtype());
              }

              converterSupportedMediaTypes.add(supportedMediaType);
            }
          }
        }
        // When no converter can read the type, the request keeps whatever Accept header it already
        // had.
        if (!converterSupportedMediaTypes.isEmpty()) {
          HttpHeader.sort(converterSupportedMediaTypes);
          if (Log.isLoggable("RestTemplate", Log.DEBUG)) {
            Log.d("RestTemplate", "Setting request Accept header to " + converterSupportedMediaTypes);
          }
          response.getHeaders().setAccept(converterSupportedMediaTypes);
        }
      }
    }
  }

  private class ResponseEntityExtractor
    implements ResponseExtractor
  {
    private final MessageConverterExtractor extractor;

    public ResponseEntityExtractor(Class<?> responseType)
    {
      // A null or Void type means no body is read; the entity then carries only headers and
      // status.
      if ((responseType != null) && (!Void.class.equals(responseType)))
        this.extractor = new MessageConverterExtractor(responseType, RestTemplate.this.getMessageConverters());
      else
        this.extractor = null;
    }

    @Override
    public ResponseEntity extractData(ResponseMessage response)
      throws IOException
    {
      if (this.extractor != null) {
        Object body = this.extractor.extractData(response);
        return new ResponseEntity(body, response.getHeaders(), response.getStatusCode());
      }
      return new ResponseEntity(response.getHeaders(), response.getStatusCode());
    }
  }

  private static class DefaultConverters
  {
    public static void addDefaultConverters(List<com.baidu.wallet.core.restframework.converter.ConverterEntry> messageConvertersList)
    {
      // Converters are added in this order: the string converter first, then the byte array
      // converter.
      messageConvertersList.add(new StringConverter());
      messageConvertersList.add(new ByteArrayConverter());
    }
  }
}
