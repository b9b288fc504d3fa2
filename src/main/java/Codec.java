/**
 * the two encodings the score protocol needs: Base64 decoding (RFC 4648) for the captcha image
 * and the server's messages, and MD5 (RFC 1321) for the upload check sum.
 */
public class Codec {
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private static final String HEX = "0123456789abcdef";

    /** the per-step rotation amounts, four for each of the four rounds. */
    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

    /** T[i] = floor(abs(sin(i + 1)) * 2^32), the table of RFC 1321. */
    private static final int[] T = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,
        0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be,
        0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa,
        0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed,
        0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c,
        0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05,
        0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039,
        0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1,
        0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };

    /**
     * every character outside the alphabet (the '=' padding, line breaks) is skipped; the bits
     * left over at the end are padding and are dropped.
     */
    public static byte[] decode(char[] data) {
        byte[] out = new byte[data.length * 3 / 4];
        int length = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < data.length; ++i) {
            int value = BASE64.indexOf(data[i]);
            if (value < 0) {
                continue;
            }

            bits = bits << 6 | value;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out[length++] = (byte)(bits >> count);
            }
        }

        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }

    /** the MD5 of the text's UTF-8 bytes as 32 lower-case hex digits. */
    public static String md5(String text) {
        byte[] message;
        try {
            message = text.getBytes("UTF-8");
        } catch (Exception e) {
            message = text.getBytes();
        }

        // the message, a 0x80 byte, zeros, and the bit length in 8 bytes, low byte first, filling
        // whole 64-byte blocks.
        byte[] buffer = new byte[((message.length + 8) / 64 + 1) * 64];
        System.arraycopy(message, 0, buffer, 0, message.length);
        buffer[message.length] = (byte)0x80;
        long bitLength = (long)message.length * 8L;
        for (int i = 0; i < 8; ++i) {
            buffer[buffer.length - 8 + i] = (byte)(bitLength >>> (i * 8));
        }

        int[] state = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
        int[] words = new int[16];
        for (int offset = 0; offset < buffer.length; offset += 64) {
            for (int i = 0; i < 16; ++i) {
                int p = offset + i * 4;
                words[i] = (buffer[p] & 0xff) | (buffer[p + 1] & 0xff) << 8 | (buffer[p + 2] & 0xff) << 16 | (buffer[p + 3] & 0xff) << 24;
            }

            int a = state[0];
            int b = state[1];
            int c = state[2];
            int d = state[3];
            for (int i = 0; i < 64; ++i) {
                int f;
                int g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (b & d) | (c & ~d);
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }

                int sum = a + f + T[i] + words[g];
                int shift = SHIFTS[(i >> 4) * 4 + (i & 3)];
                a = d;
                d = c;
                c = b;
                b = b + (sum << shift | sum >>> (32 - shift));
            }

            state[0] += a;
            state[1] += b;
            state[2] += c;
            state[3] += d;
        }

        // each state word is written low byte first.
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < 16; ++i) {
            int value = state[i >> 2] >>> ((i & 3) * 8) & 0xff;
            hex.append(HEX.charAt(value >> 4)).append(HEX.charAt(value & 15));
        }

        return hex.toString();
    }
}
