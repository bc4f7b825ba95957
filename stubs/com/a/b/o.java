package com.a.b;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Volley short name: RequestQueue. Forwards to the served Volley queue that k.a(ctx) made.
 */
public class o {

    private final RequestQueue queue;

    public o(RequestQueue queue) {
        this.queue = queue;
    }

    /** add */
    @SuppressWarnings("unchecked")
    public <T> n<T> a(n<T> request) {
        queue.add((Request<T>) request);
        return request;
    }
}
