package com.fenlavik.qaapp.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Digests of a UTF-8 string as lowercase hex, e.g. getSHA256("abc") is 64 hex characters.
 * A null input is hashed as "".
 */
public class HashUtil {

    public static String getSHA256(String str) {
        return digest("SHA-256", str);
    }

    public static String getMD5(String str) {
        return digest("MD5", str);
    }

    private static String digest(String algorithm, String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            byte[] bytes = messageDigest.digest((str == null ? "" : str).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // & 0xff keeps the byte unsigned, and %02x pads each byte to two characters: 0x0a
                // becomes "0a" and 0xff becomes "ff".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure an empty string is returned instead of throwing.
            return "";
        }
    }
}
