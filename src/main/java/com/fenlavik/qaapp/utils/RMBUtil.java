/*
 * Formats an integer amount in hundredths of a yuan by splitting it into whole yuan and a 0..99
 * remainder.
 */
package com.fenlavik.qaapp.utils;

public class RMBUtil {

    public static String getRMBYuan(int rmb) {

        if (rmb < 0) {
            return "¥0.00";
        }

        // Negative input returns early above, so fen stays within 0..99; 1205 gives "¥12.05".
        int yuan = rmb / 100;
        int fen = rmb - yuan * 100;
        if ((fen == 0)) {
            return "¥" + yuan + ".00";
        } else if (fen < 10) {
            return "¥" + yuan + ".0" + fen;
        }

        return "¥" + yuan + "." + fen;
    }

    public static String getNoZeroRMBYuan(int rmb) {

        // Trailing zeros are dropped here: 1200 gives "¥12", 1250 gives "¥12.5" and 1205 gives
        // "¥12.05".
        int yuan = rmb / 100;
        int fen = rmb - yuan * 100;
        if ((fen == 0)) {
            return "¥" + yuan;
        } else if (fen < 10) {
            return "¥" + yuan + ".0" + fen;
        } else if (fen % 10 == 0) {
            return "¥" + yuan + "." + (fen / 10);
        }

        return "¥" + yuan + "." + fen;
    }

    public static String getHuiDaBiAmountByPrice(int rmb) {

        // Trims the same way as getNoZeroRMBYuan but adds no ¥ sign, so 1250 gives "12.5".
        int yuan = rmb / 100;
        int fen = rmb - yuan * 100;
        if (fen == 0) {
            return "" + yuan;
        } else if (fen < 10) {
            return yuan + ".0" + fen;
        } else if (fen % 10 == 0) {
            return yuan + "." + (fen / 10);
        }
        return yuan + "." + fen;
    }
}
