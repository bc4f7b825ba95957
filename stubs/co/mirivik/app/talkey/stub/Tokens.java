/*
 * Makes the access tokens of the stand-ins for outside services (Google sign-in, Facebook login,
 * the Talkey API server): 16 random bytes in hex, after a prefix and the owner's name where the
 * token must tell whose it is.
 */
package co.mirivik.app.talkey.stub;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

public final class Tokens {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Tokens() {
    }

    /** 16 random bytes in hex. */
    public static String random() {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        StringBuilder hex = new StringBuilder();
        for (byte b : nonce) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** prefix + "." + the owner in URL-safe Base64 + "." + random(). */
    public static String of(String prefix, String owner) {
        return prefix + "." + Base64.encodeToString(owner.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "." + random();
    }
}
