package com.a.b.a;

import com.a.b.n;
import com.a.b.p;
import com.a.b.r;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Volley short name: toolbox.JsonObjectRequest.
 */
public class h extends JsonObjectRequest implements n<JSONObject> {

    public h(int method, String url, JSONObject jsonRequest, p.b_2<JSONObject> listener,
             p.a_2 errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public h a(r retryPolicy) {
        setRetryPolicy(retryPolicy);
        return this;
    }
}
