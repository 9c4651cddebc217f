/*
 * Gives a String.hashCode-style hash of a string and an emptiness check that accepts null.
 */
package com.talribex.udid;

public class StringUtils {
    /**
     * Same formula as String.hashCode, wrapping on overflow: "ab" gives 97*31+98 = 3105. Empty
     * gives 0.
     */
    public static int hashCode(String str) {
        // str must not be null: length() throws NullPointerException before any hashing.
        int len = str.length();
        if (len > 0) {
            char[] chars = str.toCharArray();
            int index = 0;
            int hash = 0;
            while (index < chars.length) {
                // The int multiplication wraps without error, so long strings can give negative
                // hashes.
                hash = (hash * 31) + chars[index];
                index++;
            }
            return hash;
        }
        return 0;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() <= 0;
    }
}
