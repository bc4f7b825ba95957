/*
 * Stand-in for Play services' UserRecoverableAuthException: a sign-in the user can complete
 * through the carried intent.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** A copy of the intent that lets the user recover. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
