// Stand-in for the Samsung Rich Notification SDK (not available here): a secondary template
// holding small icons, each with a text.
package com.c.b.a.a.b;

import com.c.b.a.a.e;

import java.util.LinkedHashMap;
import java.util.Map;

public class c extends b_2 {
    public final Map<e, String> icons = new LinkedHashMap<>();

    public void a(e icon, String text) {
        icons.put(icon, text);
    }
}
