// Stand-in for the Samsung Rich Notification SDK (not available here): an action that takes
// input on the Gear (a choice from a list or typed text) and calls the phone back with it.
package com.samsung.android.sdk.richnotification.actions;

import com.samsung.android.sdk.richnotification.SrnAction;

import java.util.ArrayList;
import java.util.List;

public class SrnRemoteInputAction extends SrnAction {
    public InputMode input;

    public SrnRemoteInputAction(String label) {
        super(label);
    }

    public void setRequestedInputMode(InputMode input) {
        this.input = input;
    }

    /** How the Gear takes the input. */
    public abstract static class InputMode {
    }

    public static class InputModeFactory {
        public static SingleSelectInputMode createSingleSelectInputMode() {
            return new SingleSelectInputMode();
        }

        public static KeyboardInputMode createKeyboardInputMode() {
            return new KeyboardInputMode();
        }
    }

    /** Typed text of at most limit characters. */
    public static class KeyboardInputMode extends InputMode {
        public enum KeyboardType { NORMAL }

        public int limit = Integer.MAX_VALUE;
        public KeyboardType keyboard = KeyboardType.NORMAL;

        public KeyboardInputMode setCharacterLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public KeyboardInputMode setKeyboardType(KeyboardType keyboard) {
            this.keyboard = keyboard;
            return this;
        }
    }

    /** One of the listed choices. */
    public static class SingleSelectInputMode extends InputMode {
        public final List<String> texts = new ArrayList<>();
        public final List<String> ids = new ArrayList<>();

        public SingleSelectInputMode addChoice(String text, String id) {
            texts.add(text);
            ids.add(id);
            return this;
        }
    }
}
