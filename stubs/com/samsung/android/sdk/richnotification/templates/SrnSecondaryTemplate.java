// Stand-in for the Samsung Rich Notification SDK (not available here): the secondary template of
// a rich notification.
package com.samsung.android.sdk.richnotification.templates;

public abstract class SrnSecondaryTemplate {
}
