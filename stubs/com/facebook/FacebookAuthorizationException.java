package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x FacebookAuthorizationException: the login was refused.
 */
public class FacebookAuthorizationException extends RuntimeException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
