// Stand-in for the Samsung Rich Notification SDK (not available here): the exception its entry
// point throws on a phone that cannot reach a Gear.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    /**
     * Takes only a message, whereas the SDK's exception also carries an error type.
     */
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
