// Stand-in for the Samsung Rich Notification SDK (not available here): the SDK entry point.
// The rich notification service lives in the Gear plugin, so a phone without that package is
// reported as unsupported.
package com.c.b.a.a;

import android.content.Context;
import android.content.pm.PackageManager;

public class c {
    static final String PLUGIN = "com.samsung.android.gearoplugin";

    public void a(Context context) throws com.c.b.a.a_2 {
        try {
            context.getPackageManager().getPackageInfo(PLUGIN, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new com.c.b.a.a_2("rich notification is not supported on this device");
        }
    }
}
