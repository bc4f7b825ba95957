/*
 * Stands in for the Microsoft Translator client's translate calls (an outside service that
 * can't be had here).
 */
package com.memetix.mst.translate;

import com.memetix.mst.language.Language;

/**
 * The translation service can't be reached from here: the credentials are kept, and every
 * translate call reports the service unreachable by throwing, so the callers fall back to the text
 * as it is.
 */
public class Translate {

    private static String clientId;
    private static String clientSecret;

    public static void setClientId(String id) {
        clientId = id;
    }

    public static void setClientSecret(String secret) {
        clientSecret = secret;
    }

    /** translate one text */
    public static String execute(String text, Language from, Language to) throws Exception {
        // The text and languages are ignored here, whereas the client sends them to the service
        // and returns the translation.
        throw unreachable();
    }

    /** translate several texts */
    public static String[] execute(String[] texts, Language from, Language to) throws Exception {
        throw unreachable();
    }

    private static Exception unreachable() {
        if (clientId == null || clientSecret == null)
            return new IllegalStateException("translator credentials not set");
        return new java.io.IOException("translation service unreachable");
    }
}
