// Stand-in for the Samsung Rich Notification SDK (not available here): an action that only
// calls the phone back.
package com.samsung.android.sdk.richnotification.actions;

import com.samsung.android.sdk.richnotification.SrnAction;

public class SrnHostAction extends SrnAction {
    public SrnHostAction(String label) {
        super(label);
    }
}
