/*
 * Hashes a string with SHA-256 over its UTF-8 bytes and writes the 32-byte digest as 64 lower-case
 * hex characters, two per byte.
 */
package ro.renriza.ppbacore.util;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256Calculator {

    /**
     * Lower-case hex SHA-256 of the text's UTF-8 bytes; null if SHA-256 is not available.
     */
    @Nullable
    public static String calculateSHA256(String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hash = messageDigest.digest(text.getBytes(StandardCharsets.UTF_8));

            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into an int from 0 to 255, so %02x
                // writes exactly two digits: -1 becomes 255, written ff, and 10 is written 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
