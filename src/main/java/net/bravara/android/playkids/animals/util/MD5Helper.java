/*
 * Turns text into its MD5 digest as a hex string through one static method.
 */
package net.bravara.android.playkids.animals.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Helper {

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, e.g. "" gives "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and prints a negative byte as its unsigned
                // value, so -1 becomes ff and the 16 bytes always give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
