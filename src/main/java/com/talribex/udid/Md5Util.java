/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the 16-byte digest as hex, two lowercase
 * digits per byte.
 */
package com.talribex.udid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex chars: "" gives d41d8cd98f00b204e9800998ecf8427e.
     */
    public static String getMD5String(String str) throws NoSuchAlgorithmException {
        // A null str throws NullPointerException, and NoSuchAlgorithmException goes to the caller
        // rather than being caught.
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff keeps each byte in 0..255, so every byte prints as exactly two
            // digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
