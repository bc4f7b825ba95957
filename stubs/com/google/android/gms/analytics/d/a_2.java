// Stands in for Google Analytics (short name of the screen-view hit builder).
package com.google.android.gms.analytics.d;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    /** build */
    public Map<String, String> a() {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("type", "screenview");
        return hit;
    }
}
