package com.a.b;

import com.android.volley.DefaultRetryPolicy;

/**
 * Volley short name: DefaultRetryPolicy.
 */
public class d extends DefaultRetryPolicy implements r {

    public d(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
