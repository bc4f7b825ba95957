// Stand-in for the Samsung Rich Notification SDK (not available here): the rich notification
// manager. It hands notifications to the Gear stand-in (GearWatch), dismisses them on request and
// passes the Gear's removed events to the registered listeners. Notifying needs the
// permission the SDK asks of the app's manifest.
package com.samsung.android.sdk.richnotification;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

public class SrnRichNotificationManager {
    static final String PERMISSION = "com.samsung.wmanager.ENABLE_NOTIFICATION";

    /** Errors the Gear reports for a notification. */
    public enum ErrorType { }

    public interface EventListener {
        void onError(UUID uuid, ErrorType error);

        void onRead(UUID uuid);

        void onRemoved(UUID uuid);
    }

    private final Context context;
    private boolean started;

    public SrnRichNotificationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void registerRichNotificationListener(EventListener listener) {
        GearWatch.listeners.add(listener);
    }

    public void unregisterRichNotificationListener(EventListener listener) {
        GearWatch.listeners.remove(listener);
    }

    public UUID notify(SrnRichNotification notification) {
        if (!started)
            throw new IllegalStateException("manager is not started");
        if (!hasPermission())
            throw new SecurityException(PERMISSION + " permission is required");
        GearWatch.shown.put(notification.uuid, notification);
        return notification.uuid;
    }

    public void dismiss(UUID uuid) {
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
