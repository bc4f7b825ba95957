package com.a.b;

/**
 * Volley short name: Request. The short-named requests (a.h) extend the served Volley request
 * classes and take this type too, so that o.a can hand them to the served queue.
 */
public interface n<T> {

    /** setRetryPolicy */
    n<T> a(r retryPolicy);
}
