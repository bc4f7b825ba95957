package com.google.android.gms.auth;

/**
 * Stand-in for Play services' GoogleAuthException: a sign-in the auth stand-in cannot complete.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
