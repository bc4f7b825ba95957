// Stand-in for the Samsung Rich Notification SDK (not available here): the SDK entry point.
// The rich notification service lives in the Gear plugin, so a phone without that package is
// reported as unsupported.
package com.samsung.android.sdk.richnotification;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Srn {
    static final String PLUGIN = "com.samsung.android.gearoplugin";

    public void initialize(Context context) throws SsdkUnsupportedException {
        try {
            context.getPackageManager().getPackageInfo(PLUGIN, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new SsdkUnsupportedException("rich notification is not supported on this device");
        }
    }
}
