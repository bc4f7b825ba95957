// Stand-in for the Samsung Rich Notification SDK (not available here): a primary template with a
// background image and a body text.
package com.c.b.a.a.b;

import com.c.b.a.a.e;

public class d extends a_2 {
    public enum a_2 { FULL_SCREEN }

    public final a_2 layout;
    public e background;
    public String text;

    public d(a_2 layout) {
        this.layout = layout;
    }

    public void a(e background) {
        this.background = background;
    }

    public void a(String text) {
        this.text = text;
    }
}
