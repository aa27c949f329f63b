/*
 * Converts each character of a string through pinyin4j, using one shared output format that the
 * static block sets to lower case without tones.
 */
package com.oe.platform.android.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells a name in pinyin (lower case, no tones) so that lists can sort and index it by letter;
 * characters that are not Chinese are kept as they are.
 */
public final class PingYinUtil {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    private PingYinUtil() {
    }

    public static String getPingYin(String text) {
        // A null text gives an empty string rather than an exception.
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] spellings = null;
            try {
                spellings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            // A character with several readings takes its first; one with no reading, such as a
            // Latin letter or a digit, is copied as it is, so "Ab" stays "Ab".
            if (spellings != null && spellings.length > 0) sb.append(spellings[0]);
            else sb.append(c);
        }
        return sb.toString();
    }
}
