/*
 * Stand-in for Play services' Plus: the API, the login scope and the people API. The API connects
 * a client whose account the device's AccountManager holds as a Google account; any other account
 * needs signing in.
 */
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public class Plus {
    public static final Api API = new Api("Plus.API") {
        @Override
        protected int onConnect(Context context, String accountName) {
            return People.findAccount(context, accountName) != null
                    ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED;
        }
    };

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final People PeopleApi = new People();
}
