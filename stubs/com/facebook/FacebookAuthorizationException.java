/*
 * Stand-in for the Facebook SDK 3.x FacebookAuthorizationException: the login was refused.
 */
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
