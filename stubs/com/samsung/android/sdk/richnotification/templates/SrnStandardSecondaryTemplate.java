// Stand-in for the Samsung Rich Notification SDK (not available here): a secondary template
// holding small icons, each with a text.
package com.samsung.android.sdk.richnotification.templates;

import com.samsung.android.sdk.richnotification.SrnImageAsset;

import java.util.LinkedHashMap;
import java.util.Map;

public class SrnStandardSecondaryTemplate extends SrnSecondaryTemplate {
    public final Map<SrnImageAsset, String> icons = new LinkedHashMap<>();

    public void setSmallIcon1(SrnImageAsset icon, String text) {
        icons.put(icon, text);
    }
}
