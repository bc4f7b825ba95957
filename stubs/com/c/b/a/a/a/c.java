// Stand-in for the Samsung Rich Notification SDK (not available here): an action that only
// calls the phone back.
package com.c.b.a.a.a;

public class c extends com.c.b.a.a.d {
    public c(String label) {
        super(label);
    }
}
