package com.google.android.gms.wearable;

import java.util.List;

/**
 * Stand-in for Play services, short name of DataEventBuffer.
 */
public class g extends DataEventBuffer {
    g(List<f> events) {
        super(events);
    }
}
