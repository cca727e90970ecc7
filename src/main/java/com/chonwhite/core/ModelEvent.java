package com.chonwhite.core;

/**
 * Generic event of a ModelManager whose model changed.
 */
public enum ModelEvent {
    OnModelUpdate
}
