/*
 * Wraps each HttpRequest in an anonymous Volley Request that takes its params and headers from the
 * HttpRequest, runs its parser and hands the result or error back. The queue is built once from
 * ContextProvider's context, so ContextProvider.init must run before the first getInstance. Volley
 * errors are mapped onto the same HttpError texts the other dispatcher uses.
 */
package com.chonwhite.http.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.chonwhite.core.ContextProvider;
import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;

import java.util.Map;

/**
 * Sends requests through one Volley RequestQueue: GET with the params in the query string, POST
 * as a form. Replies are never cached and POSTs are never retried. The request's parser runs on
 * Volley's network thread; both listeners are called on the main thread.
 */
public class VolleyDispatcher {

    private static VolleyDispatcher instance;

    private final RequestQueue requestQueue;

    private VolleyDispatcher() {
        requestQueue = Volley.newRequestQueue(ContextProvider.getContext());
    }

    public static synchronized VolleyDispatcher getInstance() {
        if (instance == null) {
            instance = new VolleyDispatcher();
        }
        return instance;
    }

    /** The queue, shared with the image loader. */
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void dispatch(final HttpRequest<?> request) {
        if (request.getUrl() == null) {
            // Reported later on the main thread, like any other failure.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    request.deliverError(new HttpError(HttpError.MSG_NO_URL));
                }
            });
            return;
        }
        int method = request.getMethod();
        // Only GET puts the params into the URL; for other methods they are left to getParams,
        // which Volley reads when it builds a body.
        String url = method == Request.Method.GET ? request.getUrlWithParams() : request.getUrl();

        Request<Object> volleyRequest = new Request<Object>(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.deliverError(toHttpError(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return request.getParams();
            }

            @Override
            public Map<String, String> getHeaders() {
                // A fresh copy on each call, so the headers are the defaults at the moment Volley
                // asks for them.
                return HttpRequest.getDefaultHeaders();
            }

            @Override
            protected Response<Object> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Volley's own default is ISO-8859-1, which garbles Chinese text.
                    String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                    Object result = request.getParser().parse(new String(response.data, charset));
                    // The cache entry is null, in line with setShouldCache(false).
                    return Response.success(result, null);
                } catch (Exception e) {
                    // Any parser exception becomes a ParseError, which toHttpError maps to
                    // MSG_PARSE.
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(Object response) {
                // Volley calls this on the main thread, which meets deliverResult's requirement.
                request.deliverResult(response);
            }
        };
        volleyRequest.setShouldCache(false);
        // A POST gets zero retries, so a timed-out POST is not sent a second time. Other methods
        // keep Volley's default retry count and timeout.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                method == Request.Method.POST ? 0 : DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(volleyRequest);
    }

    private static HttpError toHttpError(VolleyError error) {
        // Timeout and parse errors are checked first. A reply with a status of 400 or more comes
        // next, and whatever remains, such as no connection, counts as a network failure.
        if (error instanceof TimeoutError) {
            return new HttpError(HttpError.MSG_TIMEOUT);
        }
        if (error instanceof ParseError) {
            return new HttpError(HttpError.MSG_PARSE);
        }
        if (error.networkResponse != null && error.networkResponse.statusCode >= 400) {
            return HttpError.forStatus(error.networkResponse.statusCode);
        }
        return new HttpError(HttpError.MSG_NETWORK);
    }
}
