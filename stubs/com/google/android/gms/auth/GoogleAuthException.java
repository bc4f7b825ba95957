/*
 * Stand-in for Play services' GoogleAuthException: a sign-in the auth stand-in cannot complete.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
