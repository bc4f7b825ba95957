// Stand-in for the Samsung Rich Notification SDK (not available here): an action of a rich
// notification and the callback intent the phone gets when the Gear user takes it.
package com.c.b.a.a;

import android.content.Intent;

public abstract class d {
    public final String label;
    public e icon;
    public b_2 callback;

    protected d(String label) {
        this.label = label;
    }

    public void a(e icon) {
        this.icon = icon;
    }

    public void a(b_2 callback) {
        this.callback = callback;
    }

    /** A callback delivered by starting the app's service with the given intent. */
    public static class b_2 {
        public final Intent intent;

        private b_2(Intent intent) {
            this.intent = intent;
        }

        public static b_2 a(Intent intent) {
            return new b_2(intent);
        }
    }
}
