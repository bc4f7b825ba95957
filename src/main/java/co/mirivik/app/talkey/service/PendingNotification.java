/*
 * Holds a notification waiting for its delayed reply, together with the future of the scheduled
 * task and the messenger type. The type is -1 until setType is called.
 */
package co.mirivik.app.talkey.service;

import android.service.notification.StatusBarNotification;

import java.util.concurrent.ScheduledFuture;

public class PendingNotification {

    StatusBarNotification notification;
    ScheduledFuture future;
    int type;

    public PendingNotification(StatusBarNotification sbn){
        this.notification = sbn;
        this.type = -1;
    }

    public StatusBarNotification getNotification() {
        return notification;
    }

    public void setFuture(ScheduledFuture future) {
        this.future = future;
    }

    public void setType(int type) {
        this.type = type;
    }

}
