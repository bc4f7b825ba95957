package com.google.android.gms.common.data;

import java.util.ArrayList;

/**
 * Stand-in for Play services, short name of FreezableUtils.
 */
public class d extends FreezableUtils {
    /** freezeIterable */
    public static <T> ArrayList<T> a(Iterable<T> iterable) {
        return freezeIterable(iterable);
    }
}
