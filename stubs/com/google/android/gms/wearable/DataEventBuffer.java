/*
 * Stand-in for Play services' Wearable DataEventBuffer: the events of one delivery to a listener,
 * readable until the listener service releases the buffer.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;
    private boolean released;

    DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<>(events);
    }

    void release() {
        released = true;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        if (released) {
            throw new IllegalStateException("DataEventBuffer was released");
        }
        return events.iterator();
    }
}
