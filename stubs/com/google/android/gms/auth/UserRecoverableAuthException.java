/*
 * Stand-in for Play services' UserRecoverableAuthException: a sign-in the user can complete
 * through the carried intent. Short name b() = getIntent().
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** Short name of getIntent(): a copy of the intent that lets the user recover. */
    public Intent b() {
        return intent == null ? null : new Intent(intent);
    }
}
