// Stand-in for the Samsung Rich Notification SDK (not available here): a primary template with a
// background image and a body text.
package com.samsung.android.sdk.richnotification.templates;

import com.samsung.android.sdk.richnotification.SrnImageAsset;

public class SrnStandardTemplate extends SrnPrimaryTemplate {
    public enum HeaderSizeType { FULL_SCREEN }

    public final HeaderSizeType layout;
    public SrnImageAsset background;
    public String text;

    public SrnStandardTemplate(HeaderSizeType layout) {
        this.layout = layout;
    }

    public void setBackgroundImage(SrnImageAsset background) {
        this.background = background;
    }

    public void setBody(String text) {
        this.text = text;
    }
}
