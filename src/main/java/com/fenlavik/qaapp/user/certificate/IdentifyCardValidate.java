package com.fenlavik.qaapp.user.certificate;

import java.util.Calendar;

/**
 * Checks an 18-digit mainland resident ID number (GB 11643): 6-digit region code, 8-digit birth
 * date (yyyyMMdd), 3-digit sequence number and a check character computed with ISO 7064
 * MOD 11-2.
 */
public class IdentifyCardValidate {

    /**
     * Weights of the first 17 digits: 2^(17 - i) mod 11.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * Check character indexed by (weighted sum mod 11).
     */
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * Province-level codes (first two digits) in use.
     */
    private static final int[] PROVINCE_CODES = {
            11, 12, 13, 14, 15,
            21, 22, 23,
            31, 32, 33, 34, 35, 36, 37,
            41, 42, 43, 44, 45, 46,
            50, 51, 52, 53, 54,
            61, 62, 63, 64, 65,
            71, 81, 82, 83, 91
    };

    /**
     * Returns idCard itself when it is a valid number, otherwise the message telling what is
     * wrong. A lower-case 'x' is accepted as the check character.
     */
    public static String validateEffective(String idCard) {
        if (idCard == null || idCard.length() == 0) {
            return "身份证号不能为空";
        }
        if (idCard.length() != 18) {
            return "身份证号应为18位";
        }
        // Only the first 17 characters must be digits. Checking them first keeps the parseInt
        // calls below from throwing.
        for (int i = 0; i < 17; i++) {
            char c = idCard.charAt(i);
            if (c < '0' || c > '9') {
                return "身份证号格式错误";
            }
        }
        // Upper-casing lets a lower-case 'x' match CHECK_CODES.
        char last = Character.toUpperCase(idCard.charAt(17));
        if ((last < '0' || last > '9') && last != 'X') {
            return "身份证号格式错误";
        }

        if (!isProvinceCode(Integer.parseInt(idCard.substring(0, 2)))) {
            return "身份证号地区编码错误";
        }

        // Characters 6 to 13 hold the birth date as yyyyMMdd.
        if (!isBirthDate(Integer.parseInt(idCard.substring(6, 10)),
                Integer.parseInt(idCard.substring(10, 12)),
                Integer.parseInt(idCard.substring(12, 14)))) {
            return "身份证号出生日期错误";
        }

        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // For example, a sum of 189 gives 189 % 11 = 2, so the check character must be 'X'.
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        if (CHECK_CODES[sum % 11] != last) {
            return "身份证号校验码错误";
        }
        // Success returns the input exactly as given, so a lower-case 'x' stays lower-case.
        return idCard;
    }

    private static boolean isProvinceCode(int code) {
        for (int provinceCode : PROVINCE_CODES) {
            if (provinceCode == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * A real calendar date from 1900-01-01 up to today.
     */
    private static boolean isBirthDate(int year, int month, int day) {
        // Days above the month's length are rejected below.
        if (year < 1900 || month < 1 || month > 12 || day < 1) {
            return false;
        }
        Calendar birth = Calendar.getInstance();
        // Clearing zeroes the time fields, so the birth date counts from midnight and today's date
        // still passes.
        birth.clear();
        birth.set(year, month - 1, 1);
        // The real month length is used, so 19000229 fails because 1900 is not a leap year.
        if (day > birth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        birth.set(Calendar.DAY_OF_MONTH, day);
        return !birth.after(Calendar.getInstance());
    }
}
