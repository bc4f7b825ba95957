/*
 * Stand-in for Play services' Wearable MessageEvent: a one-off message that reached this node.
 * The app's listener only hears that it came, so the event carries nothing more.
 */
package com.google.android.gms.wearable;

/**
 * It has no path, data or source node, unlike Play services' MessageEvent.
 */
public class MessageEvent {
    MessageEvent() {
    }
}
