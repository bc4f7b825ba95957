package com.a.b.a;

import android.content.Context;

import com.a.b.o;
import com.android.volley.toolbox.Volley;

/**
 * Volley short name: toolbox.Volley.
 */
public class k {

    /** newRequestQueue */
    public static o a(Context context) {
        return new o(Volley.newRequestQueue(context));
    }
}
