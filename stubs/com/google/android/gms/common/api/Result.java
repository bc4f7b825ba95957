package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Result: anything a PendingResult yields carries a Status.
 */
public interface Result {
    Status getStatus();
}
