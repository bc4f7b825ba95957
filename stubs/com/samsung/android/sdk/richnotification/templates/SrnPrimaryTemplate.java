// Stand-in for the Samsung Rich Notification SDK (not available here): the primary template of a
// rich notification.
package com.samsung.android.sdk.richnotification.templates;

public abstract class SrnPrimaryTemplate {
}
