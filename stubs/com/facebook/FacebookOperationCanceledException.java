/*
 * Stand-in for the Facebook SDK 3.x FacebookOperationCanceledException: the login was given up.
 */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
