/*
 * Known-answer and round-trip tests for the block engine and its padded wrapper. The first test
 * checks one 16-byte block in both directions under a 24-byte key. The second encrypts texts of 0,
 * 15, 16 and 23 bytes through CipherFactory.PaddedCipher with 16-byte PKCS#7 padding, checks the
 * sealed length, then decrypts the result again.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.crypto.engine.CipherEngineImpl;
import app.crypto.factory.CipherFactory;
import app.crypto.padding.Pkcs7Padding;
import app.crypto.wrapper.CipherWrapper;

import java.nio.charset.Charset;

import org.junit.Test;

public class CipherKnownAnswerTest {

    /**
     * Turns a hex string into bytes two digits at a time; an odd trailing digit is ignored.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void lea192KnownAnswerBothWays() {
        byte[] key = hex("0f1e2d3c4b5a69788796a5b4c3d2e1f0f0e1d2c3b4a59687");
        byte[] plain = hex("202122232425262728292a2b2c2d2e2f");
        byte[] cipher = hex("6fb95e325aad1b878cdcf5357674c6f2");
        CipherEngine engine = new CipherEngineImpl();
        byte[] out = new byte[16];

        engine.init(CipherEngine.Mode.ENCRYPT, key);
        engine.processBlock(plain, 0, out, 0);
        assertArrayEquals(cipher, out);

        // The test reuses one engine, so it relies on init replacing both the mode and the key.
        engine.init(CipherEngine.Mode.DECRYPT, key);
        engine.processBlock(cipher, 0, out, 0);
        assertArrayEquals(plain, out);
    }

    @Test
    public void paddedEcbAddsOneBlockAndRoundTrips() {
        byte[] key = "REPLACE_WITH_24_BYTE_KEY".getBytes(Charset.forName("UTF-8"));
        for (String text : new String[] {"", "fifteen bytes!!", "sixteen bytes!!!", "a longer reply log line"}) {
            byte[] plain = text.getBytes(Charset.forName("UTF-8"));
            CipherWrapper enc = new CipherFactory.PaddedCipher();
            enc.init(CipherEngine.Mode.ENCRYPT, key);
            enc.setPadding(new Pkcs7Padding(16));
            // Expected sealed lengths: 0 bytes gives 16, 15 gives 16, 16 gives 32 and 23 gives 32.
            byte[] sealed = enc.doFinal(plain);
            // PKCS#7 always pads: an aligned text gets a whole block more
            assertEquals((plain.length / 16 + 1) * 16, sealed.length);

            CipherWrapper dec = new CipherFactory.PaddedCipher();
            dec.init(CipherEngine.Mode.DECRYPT, key);
            dec.setPadding(new Pkcs7Padding(16));
            byte[] opened = dec.doFinal(sealed);
            assertArrayEquals(plain.length == 0 ? null : plain, opened);
        }
    }
}
