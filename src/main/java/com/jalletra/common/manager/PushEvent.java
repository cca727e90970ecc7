package com.jalletra.common.manager;

/**
 * Push message types. OrderUpdate is taken by the open order screens; the other five open their
 * notice screen when no handler takes them.
 */
public enum PushEvent {
    OrderUpdate,
    OrderAccepted,
    OrderRejected,
    CargoLoaded,
    OrderUnload,
    OrderClosed
}
