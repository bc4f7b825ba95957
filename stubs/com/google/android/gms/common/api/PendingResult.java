/*
 * Stand-in for Play services' PendingResult. The stand-in link does each call at once, so the
 * result is already there when it is awaited.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
