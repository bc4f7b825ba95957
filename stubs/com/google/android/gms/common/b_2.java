package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * Stand-in for Play services, short name of ConnectionResult. Every result the client stand-in
 * hands out is one of these, so it reaches listeners of either name.
 */
public class b_2 extends ConnectionResult {
    public b_2(int errorCode) {
        super(errorCode);
    }

    public b_2(int errorCode, PendingIntent resolution) {
        super(errorCode, resolution);
    }
}
