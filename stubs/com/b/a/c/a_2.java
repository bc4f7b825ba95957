/*
 * Stands in for the Microsoft Translator client's translate calls (an outside service that
 * can't be had here).
 */
package com.b.a.c;

/**
 * The translation service can't be reached from here: the credentials are kept, and every
 * translate call reports the service unreachable by throwing, so the callers fall back to the text
 * as it is.
 */
public class a_2 {

    private static String clientId;
    private static String clientSecret;

    /** setClientId */
    public static void a(String id) {
        clientId = id;
    }

    /** setClientSecret */
    public static void b(String secret) {
        clientSecret = secret;
    }

    /** translate one text */
    public static String a(String text, com.b.a.b.a_2 from, com.b.a.b.a_2 to) throws Exception {
        throw unreachable();
    }

    /** translate several texts */
    public static String[] a(String[] texts, com.b.a.b.a_2 from, com.b.a.b.a_2 to) throws Exception {
        throw unreachable();
    }

    private static Exception unreachable() {
        if (clientId == null || clientSecret == null)
            return new IllegalStateException("translator credentials not set");
        return new java.io.IOException("translation service unreachable");
    }
}
