package com.chonwhite.location;

/**
 * Events of LocationManager.
 */
public enum LocationEvent {
    /** A fix arrived; the model holds its coordinates and city. */
    OnReceiveLocation
}
