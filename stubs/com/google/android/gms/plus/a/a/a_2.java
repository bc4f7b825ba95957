/*
 * Stand-in for Play services' Plus Person, short name: c() display name, d() image (whose c() is
 * its URL).
 */
package com.google.android.gms.plus.a.a;

public class a_2 {
    private final String displayName;
    private final Image image;

    public a_2(String displayName, String imageUrl) {
        this.displayName = displayName;
        this.image = new Image(imageUrl);
    }

    /** Short name of getDisplayName(). */
    public String c() {
        return displayName;
    }

    /** Short name of getImage(). */
    public Image d() {
        return image;
    }

    /** The person's profile image; c() is short for getUrl(). */
    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String c() {
            return url;
        }
    }
}
