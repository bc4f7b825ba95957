// Stand-in for the Samsung Rich Notification SDK (not available here): the exception its entry
// point throws on a phone that cannot reach a Gear.
package com.c.b.a;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
