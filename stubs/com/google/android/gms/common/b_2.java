/*
 * Stand-in for Play services, short name of ConnectionResult. Every result the client stand-in
 * hands out is one of these, so it reaches listeners of either name.
 */
package com.google.android.gms.common;

public class b_2 extends ConnectionResult {
    public b_2(int errorCode) {
        super(errorCode);
    }
}
