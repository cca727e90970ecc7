/*
 * Runs each dispatched request as a task on one worker thread, so requests go out one at a time in
 * the order they were dispatched. The task calls send, which builds a form or multipart body,
 * applies the shared default headers, rejects statuses of 400 or more and decodes the reply with
 * its own charset. The parsed result or the failure is then posted to the main thread. Exceptions
 * are sorted into HttpError texts by type, from the most to the least specific.
 */
package com.chonwhite.http;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests with HttpURLConnection on a background thread. A request with files goes as a
 * multipart/form-data POST whatever its method; otherwise GET or form POST as with Volley. The
 * parser runs on the background thread, both listeners are called on the main thread.
 */
public class URLConnectionDispatcher {

    /**
     * Both are in milliseconds: 15 s to connect and 30 s between reads. A SocketTimeoutException
     * from either becomes MSG_TIMEOUT.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private static URLConnectionDispatcher instance;

    /**
     * With a single worker thread, a slow upload holds back every request dispatched after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The instance is created on first use; synchronized so that two threads calling at once share
     * one instance.
     */
    public static synchronized URLConnectionDispatcher getInstance() {
        if (instance == null) {
            instance = new URLConnectionDispatcher();
        }
        return instance;
    }

    public void dispatch(final HttpRequest<?> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Every path that does not return assigns this, so the error post below always has
                // a value.
                HttpError error;
                if (request.getUrl() == null) {
                    error = new HttpError(HttpError.MSG_NO_URL);
                } else {
                    try {
                        // The parser runs here on the worker thread; only the delivery is posted
                        // to the main thread.
                        final Object result = request.getParser().parse(send(request));
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                request.deliverResult(result);
                            }
                        });
                        // Returning skips the error post, so a request reaches at most one of its
                        // listeners.
                        return;
                    } catch (StatusException e) {
                        // This catch sits ahead of the IOException one because StatusException
                        // extends it. For example, a 503 reply becomes forStatus(503).
                        error = HttpError.forStatus(e.status);
                    } catch (SocketTimeoutException e) {
                        error = new HttpError(HttpError.MSG_TIMEOUT);
                    } catch (IOException e) {
                        // Any other IOException, such as a refused or reset connection.
                        error = new HttpError(HttpError.MSG_NETWORK);
                    } catch (Exception e) {
                        // Everything else, parser exceptions such as JSONException included, is
                        // reported as unreadable data.
                        error = new HttpError(HttpError.MSG_PARSE);
                    }
                }
                final HttpError httpError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.deliverError(httpError);
                    }
                });
            }
        });
    }

    /** Sends the request and returns the decoded body. */
    private String send(HttpRequest<?> request) throws IOException {
        boolean multipart = !request.getFiles().isEmpty();
        // Any file forces POST even when the method is GET. Method codes other than Volley's POST
        // go as a GET with the params in the query string.
        boolean post = multipart || request.getMethod() == Request.Method.POST;
        String url = post ? request.getUrl() : request.getUrlWithParams();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            // The default headers are a copy taken under the lock, so a header set during this
            // request does not disturb the loop.
            for (Map.Entry<String, String> header : HttpRequest.getDefaultHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                byte[] body;
                if (multipart) {
                    // The boundary is made unique per request from the current time in
                    // milliseconds.
                    String boundary = "----FormBoundary" + System.currentTimeMillis();
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = multipartBody(request, boundary);
                } else {
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    body = request.getEncodedParams().getBytes("UTF-8");
                }
                // The whole body is built in memory first so its exact length is known.
                // Fixed-length mode then sends it with a Content-Length instead of chunking.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            // This sends the request if it has not gone yet and waits for the status line.
            int status = conn.getResponseCode();
            if (status >= 400) {
                // Thrown inside the try, so the finally still disconnects; dispatch turns it into
                // forStatus.
                throw new StatusException(status);
            }
            InputStream in = conn.getInputStream();
            byte[] data;
            try {
                data = readAll(in);
            } finally {
                in.close();
            }
            // For example, "application/json; charset=GBK" decodes as GBK, and a header naming no
            // charset decodes as UTF-8.
            return new String(data, charsetOf(conn.getContentType()));
        } finally {
            // Runs on every path, success or exception.
            conn.disconnect();
        }
    }

    /**
     * Each param becomes a text part and then each file a file part. Every part is a boundary
     * line, a Content-Disposition header, a blank line, the content and a CRLF.
     */
    private static byte[] multipartBody(HttpRequest<?> request, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Param values are written as UTF-8 text, not URL-encoded as in a form body.
        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
            write(out, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
                    + param.getValue() + "\r\n");
        }
        for (Map.Entry<String, File> part : request.getFiles().entrySet()) {
            File file = part.getValue();
            // A file that is not on disk (nothing picked or cropped) is left out.
            if (!file.isFile()) {
                continue;
            }
            // Every file part is labelled image/jpeg whatever the file holds.
            write(out, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + part.getKey()
                    + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n");
            InputStream in = new FileInputStream(file);
            try {
                out.write(readAll(in));
            } finally {
                in.close();
            }
            write(out, "\r\n");
        }
        // The closing delimiter ends in "--", which tells the server that no part follows.
        write(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and holds the whole content in memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The charset of a Content-Type header, UTF-8 when it names none. */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            // For example, text/html; Charset="utf-8" splits into two parts. The key of the second
            // is matched without case and its quotes are stripped, giving utf-8. The limit of 2
            // keeps any "=" inside the value.
            for (String part : contentType.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    /** An HTTP status of 400 or more. */
    private static class StatusException extends IOException {
        /**
         * The status kept for HttpError.forStatus.
         */
        final int status;

        StatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }
}
