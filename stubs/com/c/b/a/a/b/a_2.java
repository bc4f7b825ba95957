// Stand-in for the Samsung Rich Notification SDK (not available here): the primary template of a
// rich notification.
package com.c.b.a.a.b;

public abstract class a_2 {
}
