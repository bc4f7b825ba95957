package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Play services' Wearable DataEventBuffer: the events of one delivery to a
 * listener. Short name: wearable.g; the buffers the stand-in hands out are those.
 */
public class DataEventBuffer implements Iterable<f> {
    private final List<f> events;
    private boolean released;

    DataEventBuffer(List<f> events) {
        this.events = new ArrayList<>(events);
    }

    public int getCount() {
        return released ? 0 : events.size();
    }

    public f get(int position) {
        return events.get(position);
    }

    public void release() {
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
