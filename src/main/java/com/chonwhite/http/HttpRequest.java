package com.chonwhite.http;

import com.chonwhite.http.parser.ResponseParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to the server: URL, method (Volley's Request.Method codes, GET by default), params,
 * files, the parser of the reply and the two listeners. A dispatcher sends it and calls back on
 * the main thread: every parsed reply goes to the result listener, a failure to the error
 * listener (dropped when none is set).
 */
public class HttpRequest<T> {

    public interface ResultListener<T> {
        void onResult(HttpRequest<T> request, T data);
    }

    public interface ErrorListener {
        void onError(HttpRequest<?> request, HttpError error);
    }

    private static final Map<String, String> defaultHeaders = new HashMap<String, String>();

    private final String url;
    private final ResultListener<T> resultListener;
    private int method;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, File> files = new LinkedHashMap<String, File>();
    private ResponseParser<?> parser;
    private ErrorListener errorListener;
    private Object attachment;

    public HttpRequest(String url, ResultListener<T> listener) {
        this.url = url;
        this.resultListener = listener;
    }

    /** Sets a header sent with every request of both dispatchers; a null value removes it. */
    public static void setDefaultHeader(String name, String value) {
        synchronized (defaultHeaders) {
            if (value == null) {
                defaultHeaders.remove(name);
            } else {
                defaultHeaders.put(name, value);
            }
        }
    }

    public static Map<String, String> getDefaultHeaders() {
        synchronized (defaultHeaders) {
            return new HashMap<String, String>(defaultHeaders);
        }
    }

    /** A null value is left out. */
    public void addParam(String name, String value) {
        if (value != null) {
            params.put(name, value);
        }
    }

    /** A null file is left out; any file makes the request a multipart POST. */
    public void addFile(String name, File file) {
        if (file != null) {
            files.put(name, file);
        }
    }

    public void setMethod(int method) {
        this.method = method;
    }

    /** Loose on purpose: the reply is handed to the listener as T, unchecked. */
    public void setParser(ResponseParser<?> parser) {
        this.parser = parser;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    @SuppressWarnings("unchecked")
    public <A> A getAttachment(Class<A> type) {
        return (A) attachment;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, File> getFiles() {
        return files;
    }

    public ResponseParser<?> getParser() {
        return parser;
    }

    /** The params as application/x-www-form-urlencoded text (UTF-8). */
    public String getEncodedParams() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /** The URL with the params in its query string, for a GET. */
    public String getUrlWithParams() {
        if (params.isEmpty()) {
            return url;
        }
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + getEncodedParams();
    }

    /** Hands a parsed reply to the result listener; call on the main thread. */
    @SuppressWarnings("unchecked")
    public void deliverResult(Object result) {
        resultListener.onResult(this, (T) result);
    }

    /** Hands a failure to the error listener, if any; call on the main thread. */
    public void deliverError(HttpError error) {
        if (errorListener != null) {
            errorListener.onError(this, error);
        }
    }
}
