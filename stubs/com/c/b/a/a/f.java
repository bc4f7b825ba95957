// Stand-in for the Samsung Rich Notification SDK (not available here): a rich notification, the
// data a Gear shows (it is not drawn here).
package com.c.b.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class f {
    public enum a_2 { VIBRATION }

    final Context context;
    public final UUID uuid;
    public com.c.b.a.a.b.a_2 primary;
    public com.c.b.a.a.b.b_2 secondary;
    public e icon;
    public String title;
    public final List<d> actions = new ArrayList<>();
    public a_2 alert;

    public f(Context context, UUID uuid) {
        this.context = context.getApplicationContext();
        this.uuid = uuid;
    }

    public void a(com.c.b.a.a.b.a_2 template) {
        primary = template;
    }

    public void a(com.c.b.a.a.b.b_2 template) {
        secondary = template;
    }

    public void a(e icon) {
        this.icon = icon;
    }

    public void a(String title) {
        this.title = title;
    }

    public void a(List<d> actions) {
        this.actions.addAll(actions);
    }

    public void a(a_2 alert) {
        this.alert = alert;
    }
}
