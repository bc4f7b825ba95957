/*
 * Stand-in for Play services, short name of DataEventBuffer: the events of one delivery to a
 * listener, readable until the listener service releases the buffer.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class g implements Iterable<f> {
    private final List<f> events;
    private boolean released;

    g(List<f> events) {
        this.events = new ArrayList<>(events);
    }

    void release() {
        released = true;
    }

    @Override
    public Iterator<f> iterator() {
        if (released) {
            throw new IllegalStateException("DataEventBuffer was released");
        }
        return events.iterator();
    }
}
