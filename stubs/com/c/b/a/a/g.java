// Stand-in for the Samsung Rich Notification SDK (not available here): the rich notification
// manager. It hands notifications to the Gear stand-in (GearWatch), dismisses them on request and
// passes the Gear's removed events to the registered listeners. Notifying needs the
// permission the SDK asks of the app's manifest.
package com.c.b.a.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

public class g {
    static final String PERMISSION = "com.samsung.wmanager.ENABLE_NOTIFICATION";

    /** Errors the Gear reports for a notification. */
    public enum a_2 { }

    public interface b_2 {
        void a(UUID uuid, a_2 error);

        void a(UUID uuid);

        void b(UUID uuid);
    }

    private final Context context;
    private boolean started;

    public g(Context context) {
        this.context = context.getApplicationContext();
    }

    public void a() {
        started = true;
    }

    public void b() {
        started = false;
    }

    public void a(b_2 listener) {
        GearWatch.listeners.add(listener);
    }

    public void b(b_2 listener) {
        GearWatch.listeners.remove(listener);
    }

    public UUID a(f notification) {
        if (!started)
            throw new IllegalStateException("manager is not started");
        if (!hasPermission())
            throw new SecurityException(PERMISSION + " permission is required");
        GearWatch.shown.put(notification.uuid, notification);
        return notification.uuid;
    }

    public void a(UUID uuid) {
        if (!started)
            throw new IllegalStateException("manager is not started");
        GearWatch.shown.remove(uuid);
    }

    private boolean hasPermission() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null)
                for (String p : info.requestedPermissions)
                    if (PERMISSION.equals(p))
                        return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }
}
