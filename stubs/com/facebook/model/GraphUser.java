/*
 * Stand-in for the Facebook SDK 3.x GraphUser: the /me object, read from its JSON fields.
 */
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here; in the SDK GraphUser is an interface over GraphObject.
 */
public class GraphUser {
    private final JSONObject json;

    public GraphUser(JSONObject json) {
        this.json = json;
    }

    public Object getProperty(String name) {
        return json.opt(name);
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getName() {
        return json.optString("name", null);
    }

    public String getFirstName() {
        return json.optString("first_name", null);
    }

    public String getUsername() {
        return json.optString("username", null);
    }

    public String getLink() {
        return json.optString("link", null);
    }
}
