package org.norlenix.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The program's own cipher for its protocol and data files.
 * Every byte transform XORs the data with a keystream made of SHA-256(key + block counter) blocks,
 * starting again at the first keystream byte on every call: the same call encrypts and decrypts,
 * keeps the length, and holds no state between calls. Text is given back as Base64 text.
 */
public class FastCrypt {

    private static final SecureRandom random = new SecureRandom();
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    // XOR len bytes of buf from off with the keystream of the key
    private static void transform(byte[] buf, String key, int off, int len) {
        MessageDigest sha = sha256();
        byte[] bKey = key.getBytes(StandardCharsets.UTF_8);
        byte[] block = null;
        int counter = 0;
        for (int i = 0; i < len; i++) {
            int pos = i % 32;
            if (pos == 0) {
                sha.update(bKey);
                sha.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
                block = sha.digest();
                counter++;
            }
            buf[off + i] ^= block[pos];
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String hex(String algorithm, String s) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // Encrypt a text into Base64 text
    public static String Encrypt(String s, String key) {
        if (s == null) {
            return "";
        }
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        transform(data, key, 0, data.length);
        return Base64.getEncoder().encodeToString(data);
    }

    // Decrypt a text made by Encrypt; "" when it is not one
    public static String Decrypt(String s, String key) {
        if (s == null) {
            return "";
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(s.trim());
        } catch (IllegalArgumentException ex) {
            Log.debug("FastCrypt::Decrypt  not an encrypted text: %s", ex.getMessage());
            return "";
        }
        transform(data, key, 0, data.length);
        return new String(data, StandardCharsets.UTF_8);
    }

    // Encrypt the first n bytes into a new array
    public static byte[] Encrypt1(byte[] b, String key, int n) {
        byte[] result = new byte[n];
        System.arraycopy(b, 0, result, 0, n);
        transform(result, key, 0, n);
        return result;
    }

    public static byte[] Decrypt1(byte[] b, String key, int n) {
        return Encrypt1(b, key, n);
    }

    // Encrypt len bytes of the buffer from off, in place
    public static void EncryptBuf(byte[] b, String key, int off, int len) {
        transform(b, key, off, len);
    }

    public static void DecryptBuf(byte[] b, String key, int off, int len) {
        transform(b, key, off, len);
    }

    // Encrypt the remaining bytes of src into dst, advancing both
    public static void Encrypt(ByteBuffer src, ByteBuffer dst, String key) {
        byte[] data = new byte[src.remaining()];
        src.get(data);
        transform(data, key, 0, data.length);
        dst.put(data);
    }

    // Decrypt the first len bytes into a new array
    public static byte[] Decrypt(byte[] b, String key, int len) {
        return Encrypt1(b, key, len);
    }

    public static void EncryptBufToFile(byte[] b, String file, String key) {
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            EncryptBufToFile(b, out, key);
        } catch (IOException ex) {
            Log.error(ex, "FastCrypt::EncryptBufToFile  %s", file);
        }
    }

    // Write the encrypted buffer to the stream, exactly b.length bytes
    public static void EncryptBufToFile(byte[] b, BufferedOutputStream out, String key) throws IOException {
        out.write(Encrypt1(b, key, b.length));
    }

    // The decrypted content of a file, null when it is missing or unreadable
    public static byte[] DecryptFileToBuf(String file, String key) {
        File f = new File(file);
        if (!f.isFile()) {
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            transform(data, key, 0, data.length);
            return data;
        } catch (IOException ex) {
            Log.error(ex, "FastCrypt::DecryptFileToBuf  %s", file);
            return null;
        }
    }

    // The next len bytes of the stream, decrypted
    public static byte[] DecryptFileToBuf(BufferedInputStream in, int len, String key) throws IOException {
        byte[] data = in.readNBytes(len);
        transform(data, key, 0, data.length);
        return data;
    }

    public static void EncryptStringToFile(String s, String file, String key) {
        EncryptBufToFile(s.getBytes(StandardCharsets.UTF_8), file, key);
    }

    // Write the encrypted UTF-8 bytes of the text to the stream
    public static void EncryptStringToFile(String s, BufferedOutputStream out, String key) throws IOException {
        EncryptBufToFile(s.getBytes(StandardCharsets.UTF_8), out, key);
    }

    // The decrypted text of a file, "" when it is missing
    public static String DecryptFileToString(String file, String key) {
        byte[] data = DecryptFileToBuf(file, key);
        if (data == null) {
            return "";
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String HashStr(String s) {
        return hex("SHA-256", s);
    }

    public static String HashStrOld(String s) {
        return hex("MD5", s);
    }

    // A random key of 32 letters and digits
    public static String generateKey() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return sb.toString();
    }
}
