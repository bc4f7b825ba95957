package com.a.b;

import com.android.volley.RetryPolicy;

/**
 * Volley short name: RetryPolicy.
 */
public interface r extends RetryPolicy {
}
