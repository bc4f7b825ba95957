package com.a.b;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley short name: Response, here only its listener interfaces, which hand the served
 * callbacks on to the short-named methods.
 */
public final class p {

    private p() {
    }

    /** Response.Listener: a = onResponse */
    public interface b_2<T> extends Response.Listener<T> {

        void a(T response);

        @Override
        default void onResponse(T response) {
            a(response);
        }
    }

    /** Response.ErrorListener: a = onErrorResponse */
    public interface a_2 extends Response.ErrorListener {

        void a(u error);

        @Override
        default void onErrorResponse(VolleyError error) {
            a(error instanceof u ? (u) error : new u(error));
        }
    }
}
