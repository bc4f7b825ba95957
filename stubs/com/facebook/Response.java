/*
 * Stand-in for the Facebook SDK 3.x Response: the answer to one Graph request, a user or an error.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Response {
    private final GraphUser user;
    private final FacebookRequestError error;

    Response(GraphUser user, FacebookRequestError error) {
        this.user = user;
        this.error = error;
    }

    GraphUser getUser() {
        return user;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
