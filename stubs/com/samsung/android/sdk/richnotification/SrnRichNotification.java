// Stand-in for the Samsung Rich Notification SDK (not available here): a rich notification, the
// data a Gear shows (it is not drawn here).
package com.samsung.android.sdk.richnotification;

import android.content.Context;

import com.samsung.android.sdk.richnotification.templates.SrnPrimaryTemplate;
import com.samsung.android.sdk.richnotification.templates.SrnSecondaryTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SrnRichNotification {
    public enum AlertType { VIBRATION }

    final Context context;
    public final UUID uuid;
    public SrnPrimaryTemplate primary;
    public SrnSecondaryTemplate secondary;
    public SrnImageAsset icon;
    public String title;
    public final List<SrnAction> actions = new ArrayList<>();
    public AlertType alert;

    public SrnRichNotification(Context context, UUID uuid) {
        this.context = context.getApplicationContext();
        this.uuid = uuid;
    }

    public void setPrimaryTemplate(SrnPrimaryTemplate template) {
        primary = template;
    }

    public void setSecondaryTemplate(SrnSecondaryTemplate template) {
        secondary = template;
    }

    public void setIcon(SrnImageAsset icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addActions(List<SrnAction> actions) {
        this.actions.addAll(actions);
    }

    public void setAlertType(AlertType alert) {
        this.alert = alert;
    }
}
