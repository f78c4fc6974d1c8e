/*
 * Turns counts and ratings into short display strings. Counts below 1000 stay as plain digits,
 * thousands get a K suffix and ten-thousands a W suffix, and digits after the point are cut off
 * rather than rounded.
 */
package com.fenlavik.qaapp.utils;

/**
 * Desc: 数量格式化类
 * 换算方式：1000以下：其数值
 * 1000以上：K
 * 1万以上：W
 */

public class NumberCountUtil {

    public static String formatCount(int count) {

        if (count < 0) {
            count = 0;
        }

        if (count < 1000) {
            return count + "";
        }

        // 1234 gives quotient 1 and temp 2, so "1.2K"; 1050 gives temp 0, so plain "1K".
        if (count < 10000) {
            int quotient = count / 1000;
            int remainder = count - quotient * 1000;
            int temp = remainder / 100;
            if (temp == 0) {
                return quotient + "K";
            } else {
                return quotient + "." + temp + "K";
            }
        } else {
            // Keeps two cut-off decimals and drops only a zero second one: 12345 gives "1.23W",
            // while 10000 gives "1.0W".
            int quotient = count / 10000;
            int remainder = count - quotient * 10000;
            int first = remainder / 1000;
            int second = (remainder - first * 1000) / 100;
            if (second == 0) {
                return quotient + "." + first + "W";
            } else {
                return quotient + "." + first + "" + second + "W";
            }
        }
    }

    public static String formatRatingScore(int score) {
        if (score < 0) {
            return "0.0";
        } else if (score > 50) {
            return "5.0";
        }

        // The score is in tenths and clamped to 0..50 above, so 37 prints "3.7".
        int integer = score / 10;
        int remainder = score - integer * 10;
        return integer + "." + remainder;
    }
}
