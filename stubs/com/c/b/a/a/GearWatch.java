// Stand-in for a Samsung Gear watch reached through the Rich Notification SDK (not available
// here): it keeps the notifications the phone has notified and not dismissed, and plays what its
// user does: taking an action (the action's callback intent goes to the phone with the chosen or
// typed text) or removing a notification (the manager's listeners hear of it).
package com.c.b.a.a;

import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GearWatch {
    static final Map<UUID, f> shown = new LinkedHashMap<>();
    static final List<g.b_2> listeners = new ArrayList<>();

    private GearWatch() {
    }

    /** The notifications on the watch, oldest first. */
    public static List<f> notifications() {
        return new ArrayList<>(shown.values());
    }

    /**
     * The user takes the action labelled label, giving input: one of the choices of a choice
     * action, typed text within the limit of a keyboard action, nothing for a plain action.
     * Returns the intent the phone's service is started with.
     */
    public static Intent act(UUID uuid, String label, String input) {
        f n = shown.get(uuid);
        if (n == null)
            throw new IllegalArgumentException("no notification " + uuid);
        for (d action : n.actions) {
            if (!action.label.equals(label))
                continue;
            if (action instanceof com.c.b.a.a.a.b_2) {
                com.c.b.a.a.a.b_2.h mode = ((com.c.b.a.a.a.b_2) action).input;
                if (mode instanceof com.c.b.a.a.a.b_2.f
                        && !((com.c.b.a.a.a.b_2.f) mode).texts.contains(input))
                    throw new IllegalArgumentException("not a choice: " + input);
                if (mode instanceof com.c.b.a.a.a.b_2.d
                        && (input == null || input.length() > ((com.c.b.a.a.a.b_2.d) mode).limit))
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
            for (g.b_2 l : new ArrayList<>(listeners))
                l.b(uuid);
    }

    /** Turns the watch off and on: nothing shown, nobody listening. */
    public static void reset() {
        shown.clear();
        listeners.clear();
    }
}
