/*
 * Encodes bytes as Base64 text in one pass, turning each group of three input bytes into four
 * output characters.
 */
package com.ralnotor.troposphere.utils.iab;

/**
 * Standard alphabet, '=' padded, no line breaks; cache file names are built from this output, so
 * it must not change.
 */
public final class Base64 {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64() {
    }

    public static String encode(byte[] source) {
        // The capacity is exact because every started group of three bytes yields four characters;
        // for example, 4 bytes give (4+2)/3*4 = 8.
        StringBuilder sb = new StringBuilder((source.length + 2) / 3 * 4);
        for (int i = 0; i < source.length; i += 3) {
            // Masking with 0xFF stops negative bytes from sign-extending into the 24-bit group.
            int n = (source[i] & 0xFF) << 16;
            if (i + 1 < source.length) {
                n |= (source[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < source.length) {
                n |= source[i + 2] & 0xFF;
            }
            sb.append(ALPHABET[n >>> 18]);
            sb.append(ALPHABET[(n >>> 12) & 63]);
            // A final group of 2 bytes ends with one '=', and a final group of 1 byte ends with
            // two.
            sb.append(i + 1 < source.length ? ALPHABET[(n >>> 6) & 63] : '=');
            sb.append(i + 2 < source.length ? ALPHABET[n & 63] : '=');
        }
        return sb.toString();
    }
}
