// Stand-in for the Samsung Rich Notification SDK (not available here): an action of a rich
// notification and the callback intent the phone gets when the Gear user takes it.
package com.samsung.android.sdk.richnotification;

import android.content.Intent;

public abstract class SrnAction {
    public final String label;
    public SrnImageAsset icon;
    public CallbackIntent callback;

    protected SrnAction(String label) {
        this.label = label;
    }

    public void setIcon(SrnImageAsset icon) {
        this.icon = icon;
    }

    public void setCallbackIntent(CallbackIntent callback) {
        this.callback = callback;
    }

    /** A callback delivered by starting the app's service with the given intent. */
    public static class CallbackIntent {
        public final Intent intent;

        private CallbackIntent(Intent intent) {
            this.intent = intent;
        }

        public static CallbackIntent getServiceCallback(Intent intent) {
            return new CallbackIntent(intent);
        }
    }
}
