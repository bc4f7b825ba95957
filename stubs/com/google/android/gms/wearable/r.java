/*
 * Stand-in for Play services, short name of Wearable: a DataApi, c MessageApi, f API.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class r extends Wearable {
    public static final DataApi a = Wearable.DataApi;
    public static final MessageApi c = Wearable.MessageApi;
    public static final Api f = Wearable.API;
}
