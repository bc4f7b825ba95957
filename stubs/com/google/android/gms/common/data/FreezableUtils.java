/*
 * Stand-in for Play services' FreezableUtils: copies the entries of a data buffer into a list
 * that stays valid after the buffer is released.
 */
package com.google.android.gms.common.data;

import java.util.ArrayList;

public class FreezableUtils {
    public static <T> ArrayList<T> freezeIterable(Iterable<T> iterable) {
        ArrayList<T> frozen = new ArrayList<>();
        for (T item : iterable) {
            // Adds each item unchanged, whereas Play services' freezeIterable calls freeze() on
            // each item.
            frozen.add(item);
        }
        return frozen;
    }
}
