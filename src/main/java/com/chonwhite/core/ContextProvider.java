package com.chonwhite.core;

import android.content.Context;

/**
 * Holds the application context and the server base URL for code that has no context of its own.
 * The Application class calls init before any screen exists.
 */
public class ContextProvider {

    private static Context context;
    private static String baseURL;

    public static void init(Context appContext, String url) {
        context = appContext;
        baseURL = url;
    }

    public static Context getContext() {
        return context;
    }

    /** The server base, without a trailing slash: callers append paths that start with "/". */
    public static String getBaseURL() {
        return baseURL;
    }
}
