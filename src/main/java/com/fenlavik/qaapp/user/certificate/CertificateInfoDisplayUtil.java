/*
 * Masks a stored name and ID number for display, each after its own label prefix.
 */
package com.fenlavik.qaapp.user.certificate;

public class CertificateInfoDisplayUtil {

    /**
     * A one-character name is shown as is, and a two-character name has its first character
     * starred; otherwise both ends are kept, so ABCD becomes A**D. Needs a non-empty name.
     */
    public static String getDisplayedRealName(String realName) {
        StringBuilder stringBuilder = new StringBuilder("姓名：");
        if (realName.length() == 1) {
            stringBuilder.append(realName);
        } else if (realName.length() == 2) {
            stringBuilder.append("*").append(realName.substring(1));
        } else {
            stringBuilder.append(realName.substring(0, 1));
            for (int i = 0; i < realName.length() - 2; i++) {
                stringBuilder.append("*");
            }
            stringBuilder.append(realName.substring(realName.length() - 1));
        }
        return stringBuilder.toString();
    }

    /**
     * Keeps four characters at each end and stars the rest, so an 18-character ID shows 4
     * characters, 10 stars and 4 characters; fewer than four characters throws.
     */
    public static String getDisplayedIDCard(String idCard) {
        StringBuilder stringBuilder = new StringBuilder("身份证号：");
        stringBuilder.append(idCard.substring(0, 4));
        for (int i = 0; i < idCard.length() - 8; i++) {
            stringBuilder.append("*");
        }
        stringBuilder.append(idCard.substring(idCard.length() - 4));
        return stringBuilder.toString();
    }
}
