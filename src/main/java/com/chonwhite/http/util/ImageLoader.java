package com.chonwhite.http.util;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.chonwhite.http.volley.VolleyDispatcher;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews with Volley's ImageLoader, on the dispatcher's RequestQueue and
 * with a small memory cache. A view that is given a new URL drops its earlier load, so recycled
 * rows never show a stale image. Call on the main thread.
 */
public class ImageLoader {

    private static com.android.volley.toolbox.ImageLoader loader;
    /** The load each view waits for. */
    private static final Map<ImageView, com.android.volley.toolbox.ImageLoader.ImageContainer> loads =
            new WeakHashMap<ImageView, com.android.volley.toolbox.ImageLoader.ImageContainer>();

    /**
     * Shows defaultResId while loading and errorResId when the load fails; a null or empty URL
     * shows errorResId without a request.
     */
    public static void load(String url, ImageView view, int defaultResId, int errorResId) {
        com.android.volley.toolbox.ImageLoader.ImageContainer previous = loads.remove(view);
        if (previous != null) {
            previous.cancelRequest();
        }
        if (url == null || url.length() == 0) {
            view.setImageResource(errorResId);
            return;
        }
        loads.put(view, getLoader().get(url,
                com.android.volley.toolbox.ImageLoader.getImageListener(view, defaultResId, errorResId)));
    }

    private static com.android.volley.toolbox.ImageLoader getLoader() {
        if (loader == null) {
            loader = new com.android.volley.toolbox.ImageLoader(
                    VolleyDispatcher.getInstance().getRequestQueue(), new MemoryCache());
        }
        return loader;
    }

    /** Keeps up to 4 MB of decoded bitmaps. */
    private static class MemoryCache extends LruCache<String, Bitmap>
            implements com.android.volley.toolbox.ImageLoader.ImageCache {

        MemoryCache() {
            super(4 * 1024 * 1024);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
