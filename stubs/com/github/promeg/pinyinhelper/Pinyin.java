// Stand-in for the TinyPinyin SDK (com.github.promeg.pinyinhelper), not the SDK itself: the two
// calls the app makes, answered by the served pinyin4j library.
package com.github.promeg.pinyinhelper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class Pinyin {

    // Upper case without tones, "v" for ü: "张" gives "ZHANG", "绿" gives "LV".
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private Pinyin() {
    }

    /**
     * True for a Chinese character that has a reading; Latin letters, digits, punctuation and
     * ideographs without a known reading are not Chinese here.
     */
    public static boolean isChinese(char c) {
        return readingsOf(c) != null;
    }

    /**
     * The first (most common) reading of a Chinese character, in upper case without tone; any
     * other character comes back as itself.
     */
    public static String toPinyin(char c) {
        String[] readings = readingsOf(c);
        if (readings == null) {
            return String.valueOf(c);
        }
        return readings[0];
    }

    private static String[] readingsOf(char c) {
        // Only characters of the CJK blocks are looked up; everything below them is never Chinese.
        if (c < 0x2E80) {
            return null;
        }
        try {
            String[] readings;
            synchronized (FORMAT) {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            }
            if (readings == null || readings.length == 0 || readings[0] == null || readings[0].isEmpty()) {
                return null;
            }
            return readings;
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }
}
