/*
 * Checks Codec.md5 against fixed digests and against the JDK's MD5 over a growing UTF-8 text, then
 * checks Codec.decode as Base64 on standard vectors, high bytes and an embedded line break.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

public class CodecTest {
    @Test
    public void md5AndBase64MatchTheirRfcVectors() throws Exception {
        // RFC 1321 A.5
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Codec.md5(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Codec.md5("a"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Codec.md5("abc"));
        assertEquals("f96b697d7cb7938d525a2f31aaf161d0", Codec.md5("message digest"));
        assertEquals("c3fcd3d76192e4007dfb496cca67e13b", Codec.md5("abcdefghijklmnopqrstuvwxyz"));
        assertEquals("d174ab98d277d9f5a5611c2c9f419d9f", Codec.md5("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", Codec.md5("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
        // every padding length up to three blocks, and UTF-8 text, against the JDK's MD5
        StringBuffer text = new StringBuffer("积分");
        // The text starts at 6 UTF-8 bytes and gains one ASCII byte per pass, so the 190 passes
        // hash every length from 6 to 195 bytes, across the 64-byte block edges where MD5 padding
        // changes.
        for (int i = 0; i < 190; i++) {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
            // BigInteger with sign 1 reads the digest as unsigned and %032x keeps leading zeros,
            // so Codec.md5 must give 32 lowercase hex digits.
            assertEquals(String.format("%032x", new java.math.BigInteger(1, digest)), Codec.md5(text.toString()));
            text.append((char) ('a' + i % 26));
        }
        // RFC 4648 section 10, then bytes of 0x80 and up, and a line break that is skipped
        String[] plain = {"", "f", "fo", "foo", "foob", "fooba", "foobar"};
        String[] coded = {"", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy"};
        for (int i = 0; i < plain.length; i++) {
            assertArrayEquals(plain[i].getBytes("US-ASCII"), Codec.decode(coded[i].toCharArray()));
        }
        // All three bytes have their top bit set.
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xef, (byte) 0x80}, Codec.decode("/++A".toCharArray()));
        assertArrayEquals("foobar".getBytes("US-ASCII"), Codec.decode("Zm9v\r\nYmFy".toCharArray()));
    }
}
