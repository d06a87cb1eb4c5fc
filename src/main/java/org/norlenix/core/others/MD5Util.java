/*
 * Hashes text with MD5 over its UTF-8 bytes and returns the 32-character lowercase hex form of the
 * 16-byte digest.
 */
package org.norlenix.core.others;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    // Lowercase hex MD5 of the UTF-8 bytes of the text
    public static String md5Hex(String message) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x gives two digits even for a negative byte, e.g. -1 becomes "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(ex);
        }
    }
}
