// Stand-in for a Samsung Gear watch reached through the Rich Notification SDK (not available
// here): it keeps the notifications the phone has notified and not dismissed, and plays what its
// user does: taking an action (the action's callback intent goes to the phone with the chosen or
// typed text) or removing a notification (the manager's listeners hear of it).
package com.samsung.android.sdk.richnotification;

import android.content.Intent;

import com.samsung.android.sdk.richnotification.actions.SrnRemoteInputAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GearWatch {
    static final Map<UUID, SrnRichNotification> shown = new LinkedHashMap<>();
    static final List<SrnRichNotificationManager.EventListener> listeners = new ArrayList<>();

    private GearWatch() {
    }

    /** The notifications on the watch, oldest first. */
    public static List<SrnRichNotification> notifications() {
        return new ArrayList<>(shown.values());
    }

    /**
     * The user takes the action labelled label, giving input: one of the choices of a choice
     * action, typed text within the limit of a keyboard action, nothing for a plain action.
     * Returns the intent the phone's service is started with.
     */
    public static Intent act(UUID uuid, String label, String input) {
        SrnRichNotification n = shown.get(uuid);
        if (n == null)
            throw new IllegalArgumentException("no notification " + uuid);
        for (SrnAction action : n.actions) {
            if (!action.label.equals(label))
                continue;
            if (action instanceof SrnRemoteInputAction) {
                SrnRemoteInputAction.InputMode mode = ((SrnRemoteInputAction) action).input;
                if (mode instanceof SrnRemoteInputAction.SingleSelectInputMode
                        && !((SrnRemoteInputAction.SingleSelectInputMode) mode).texts.contains(input))
                    throw new IllegalArgumentException("not a choice: " + input);
                if (mode instanceof SrnRemoteInputAction.KeyboardInputMode
                        && (input == null || input.length() > ((SrnRemoteInputAction.KeyboardInputMode) mode).limit))
                    throw new IllegalArgumentException("bad typed text");
            }
            Intent intent = new Intent(action.callback.intent);
            if (input != null)
                intent.putExtra("extra_action_data", input);
            n.context.startService(intent);
            return intent;
        }
        throw new IllegalArgumentException("no action " + label);
    }

    /** The user removes the notification on the watch. */
    public static void remove(UUID uuid) {
        if (shown.remove(uuid) != null)
            for (SrnRichNotificationManager.EventListener l : new ArrayList<>(listeners))
                l.onRemoved(uuid);
    }

    /** Turns the watch off and on: nothing shown, nobody listening. */
    public static void reset() {
        shown.clear();
        listeners.clear();
    }
}
