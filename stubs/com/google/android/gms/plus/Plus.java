/*
 * Stand-in for Play services' Plus under its real name; the short names d (scope) and e (people
 * API) are those of c.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public class Plus extends c {
    public static final Api API = c.b;
}
