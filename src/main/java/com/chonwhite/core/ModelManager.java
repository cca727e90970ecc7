package com.chonwhite.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an ordered list of listeners and hands them events about a model, always on the main
 * thread. Every register is paired with an unregister, so the references are strong.
 */
public class ModelManager<E, M> {

    private final List<ModelStatusListener<E, M>> listeners = new ArrayList<ModelStatusListener<E, M>>();

    public void registerListener(ModelStatusListener<E, M> listener) {
        // A screen may register again when its view is configured again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(ModelStatusListener<E, M> listener) {
        listeners.remove(listener);
    }

    /** Calls the listeners now when on the main thread, else posts the call to it. */
    public void notifyEvent(final E event, final M model) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fire(event, model);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fire(event, model);
                }
            });
        }
    }

    private void fire(E event, M model) {
        // A listener may unregister itself while being called.
        for (ModelStatusListener<E, M> listener : new ArrayList<ModelStatusListener<E, M>>(listeners)) {
            listener.onModelEvent(event, model);
        }
    }
}
