// Stands in for Google Analytics (short name of the event hit builder).
package com.google.android.gms.analytics.d;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
    private final Map<String, String> hit = new HashMap<String, String>();

    public b_2() {
        hit.put("type", "event");
    }

    /** setCategory */
    public b_2 a(String category) {
        hit.put("category", category);
        return this;
    }

    /** setAction */
    public b_2 b(String action) {
        hit.put("action", action);
        return this;
    }

    /** setLabel */
    public b_2 c(String label) {
        hit.put("label", label);
        return this;
    }

    /** setValue */
    public b_2 a(long value) {
        hit.put("value", Long.toString(value));
        return this;
    }

    /** build */
    public Map<String, String> a() {
        return new HashMap<String, String>(hit);
    }
}
