// Stand-in for the Samsung Rich Notification SDK (not available here): the secondary template of
// a rich notification.
package com.c.b.a.a.b;

public abstract class b_2 {
}
