package com.a.b;

import com.android.volley.VolleyError;

/**
 * Volley short name: VolleyError. Carries the served error (its network response and cause).
 */
public class u extends VolleyError {

    public u(VolleyError error) {
        super(error.networkResponse);
        initCause(error);
    }

    @Override
    public String toString() {
        return String.valueOf(getCause());
    }
}
