/*
 * Stand-in for the Facebook SDK 3.x Session. Opening logs in the user that the setting "user" of
 * the shared preferences "facebook_stand_in" names, a JSON object of the user's Graph fields
 * (id, name, email, first_name, username, link). The login runs on the main thread after the open
 * call returns: the session turns OPENED with an access token made from the user ("EAA." + the id
 * in URL-safe Base64 + "." + 16 random bytes in hex), or, with no user set, CLOSED_LOGIN_FAILED
 * with a FacebookOperationCanceledException. Nothing is fetched.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import co.mirivik.app.talkey.stub.Tokens;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
    public static final String SETTINGS_NAME = "facebook_stand_in";
    public static final String SETTING_USER = "user";

    private static Session activeSession;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private final Activity activity;
        private List<String> permissions = new ArrayList<>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setPermissions(String... permissions) {
            this.permissions = new ArrayList<>(Arrays.asList(permissions));
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private final Context context;
    private final List<StatusCallback> callbacks = new ArrayList<>();
    private final List<String> permissions = new ArrayList<>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private GraphUser user;

    public Session(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * With allowLoginUI false the SDK opens only a session that has a cached token, and otherwise
     * returns null without making the session active; this stub keeps no token, so it makes an
     * unopened session active and returns it.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        if (allowLoginUI) {
            session.openForRead(new OpenRequest(activity).setCallback(callback));
        } else if (callback != null) {
            session.addCallback(callback);
        }
        return session;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    GraphUser getUser() {
        return user;
    }

    public void openForRead(OpenRequest request) {
        if (state != SessionState.CREATED) {
            throw new UnsupportedOperationException("Cannot open a session in state " + state);
        }
        if (request != null) {
            addCallback(request.callback);
            permissions.addAll(request.permissions);
        }
        setState(SessionState.OPENING, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                logIn();
            }
        });
    }

    private void logIn() {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        String userJson = settings.getString(SETTING_USER, null);
        if (userJson == null) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in attempt aborted."));
            return;
        }
        try {
            JSONObject fields = new JSONObject(userJson);
            String id = fields.getString("id");
            if (!permissions.contains("email")) {
                fields.remove("email");
            }
            user = new GraphUser(fields);
            accessToken = Tokens.of("EAA", id);
            setState(SessionState.OPENED, null);
        } catch (JSONException e) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookAuthorizationException("No such user: " + userJson));
        }
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : new ArrayList<>(callbacks)) {
            callback.call(this, newState, exception);
        }
    }
}
