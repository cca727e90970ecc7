package com.chonwhite.core;

/**
 * Receives the events of a ModelManager, on the main thread. The model may be null.
 */
public interface ModelStatusListener<E, M> {

    void onModelEvent(E event, M model);
}
