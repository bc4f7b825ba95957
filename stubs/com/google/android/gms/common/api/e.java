/*
 * Stand-in for Play services, short name of GoogleApiClient, with its short callbacks (b_2
 * ConnectionCallbacks, c OnConnectionFailedListener) and Builder (a_2).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

public class e extends GoogleApiClient {

    e(GoogleApiClient.Builder builder) {
        super(builder);
    }

    /** ConnectionCallbacks: a(Bundle) onConnected, a(int) onConnectionSuspended. */
    public interface b_2 {
        void a(Bundle connectionHint);
        void a(int cause);
    }

    /** OnConnectionFailedListener: a(result) onConnectionFailed. */
    public interface c {
        void a(com.google.android.gms.common.b_2 result);
    }

    /** Builder: a(...) adds an Api, callbacks, listener, account or scope; b() builds. */
    public static class a_2 extends GoogleApiClient.Builder {
        public a_2(Context context) {
            super(context);
        }

        public a_2 a(Api api) {
            addApi(api);
            return this;
        }

        public a_2 a(Scope scope) {
            addScope(scope);
            return this;
        }

        public a_2 a(String accountName) {
            setAccountName(accountName);
            return this;
        }

        public a_2 a(b_2 callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public a_2 a(c listener) {
            failedListeners.add(listener);
            return this;
        }

        public e b() {
            return new e(this);
        }
    }
}
