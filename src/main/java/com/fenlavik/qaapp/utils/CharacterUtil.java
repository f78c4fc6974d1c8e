/*
 * A pure range test on one char, using no locale or Unicode character classes.
 */
package com.fenlavik.qaapp.utils;

public class CharacterUtil {

    // ASCII 数字或英文字母
    public static boolean isDigitOrLetter(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
