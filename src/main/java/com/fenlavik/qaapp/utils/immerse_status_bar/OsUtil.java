/*
 * Reports the phone's maker by matching Build.BRAND or Build.MANUFACTURER against fixed names,
 * ignoring case; some checks accept several names, so a Redmi counts as Xiaomi and a Realme or
 * OnePlus as Oppo.
 */
package com.fenlavik.qaapp.utils.immerse_status_bar;

import android.os.Build;

/**
 * Phone brand checks, by Build.BRAND and Build.MANUFACTURER (case-insensitive).
 */
public class OsUtil {

    public static boolean isBrandXiaoMi() {
        return isBrand("xiaomi") || isBrand("redmi");
    }

    public static boolean isBrandVivo() {
        return isBrand("vivo");
    }

    public static boolean isBrandOppo() {
        return isBrand("oppo") || isBrand("realme") || isBrand("oneplus");
    }

    public static boolean isBrandHuawei() {
        return isBrand("huawei") || isBrand("honor");
    }

    public static boolean isBrandMeizu() {
        return isBrand("meizu");
    }

    private static boolean isBrand(String brand) {
        // Calling equalsIgnoreCase on the literal means a null Build field gives false instead of
        // throwing.
        return brand.equalsIgnoreCase(Build.BRAND) || brand.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
