// Stand-in for the Samsung Rich Notification SDK (not available here): an action that takes
// input on the Gear (a choice from a list or typed text) and calls the phone back with it.
package com.c.b.a.a.a;

import java.util.ArrayList;
import java.util.List;

public class b_2 extends com.c.b.a.a.d {
    public h input;

    public b_2(String label) {
        super(label);
    }

    public void a(h input) {
        this.input = input;
    }

    /** How the Gear takes the input. */
    public abstract static class h {
    }

    public static class c {
        public static f a() {
            return new f();
        }

        public static d b() {
            return new d();
        }
    }

    /** Typed text of at most limit characters. */
    public static class d extends h {
        public enum a_2 { NORMAL }

        public int limit = Integer.MAX_VALUE;
        public a_2 keyboard = a_2.NORMAL;

        public d a(int limit) {
            this.limit = limit;
            return this;
        }

        public d a(a_2 keyboard) {
            this.keyboard = keyboard;
            return this;
        }
    }

    /** One of the listed choices. */
    public static class f extends h {
        public final List<String> texts = new ArrayList<>();
        public final List<String> ids = new ArrayList<>();

        public f b(String text, String id) {
            texts.add(text);
            ids.add(id);
            return this;
        }
    }
}
