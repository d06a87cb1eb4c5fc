/*
 * Converts bytes to standard Base64 text and back; decoding uses the MIME decoder, which skips
 * line breaks and other characters outside the alphabet, and reports bad input as IOException.
 */
package org.norlenix.core.others;

import java.io.IOException;

/**
 * Base64 text of binary data, handed on to java.util.Base64
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid Base64 data", ex);
        }
    }
}
