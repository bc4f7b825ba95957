/*
 * Stand-in for Play services' Api: names one service a GoogleApiClient connects to. A service
 * whose connection can fail overrides onConnect and answers with a ConnectionResult code.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    /** Called on connect; the result code decides whether the client connects. */
    protected int onConnect(Context context, String accountName) {
        return ConnectionResult.SUCCESS;
    }

    @Override
    public String toString() {
        return name;
    }
}
