/*
 * Limits a numeric text field to at most mDigitsBeforeZero digits before the decimal point and
 * mDigitsAfterZero after it. Android calls filter for each edit, passing the new characters in
 * source and the current text in dest. Returning an empty string rejects the edit, and returning
 * null keeps it as typed.
 */
package com.fenlavik.qaapp.user.finance.view;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 限制输入框整数部分和小数部分长度的过滤器
 *
 */

public class DecimalInputFilter implements InputFilter {

    private int mDigitsBeforeZero; // 输入框整数部分长度
    private int mDigitsAfterZero; // 输入框小数部分长度

    // 用户构造时确定整数和小数部分的长度
    public DecimalInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        this.mDigitsBeforeZero = digitsBeforeZero;
        this.mDigitsAfterZero = digitsAfterZero;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        try {
            // Checks the whole current text; the cursor position decides whether a digit counts
            // against the integer or the fraction limit.
            String sourceText = dest.toString().trim();

            // Only the first inserted character is examined, so a pasted string is judged by its
            // first character. On a deletion source is empty, so charAt throws and the catch below
            // lets the edit through.
            char input = source.charAt(start);
            if ((input >= '0') && (input <= '9')) { // 如果本次输入的是数字

                if (sourceText.contains(".")) { // 已经输入了小数点的情况下，按光标位置判断输入的是整数还是小数部分
                    int index = sourceText.indexOf(".");
                    // Example with limits 5 and 2: in "123.4" with the cursor at the end, the
                    // fraction holds 1 digit, so a digit is accepted. In "123.45" the fraction
                    // already holds 2, so a digit is rejected.
                    if (dstart <= dest.toString().indexOf(".")) { // 光标在小数点前，输入的是整数部分
                        if (index >= mDigitsBeforeZero) {
                            return ""; // 整数部分长度已达上限，就不要再输入了
                        }
                    } else if (index < sourceText.length()) {
                        int len = sourceText.substring(index + 1).length();
                        if (len >= mDigitsAfterZero) {
                            return ""; // 小数部分长度已达上限，就不要再输入了
                        }
                    }
                } else { // 尚未输入小数点的情况下，只能输入整数部分
                    if (sourceText.length() >= mDigitsBeforeZero) {
                        return ""; // 如果整数部分长度超出限制，就不要再输入了
                    }
                }
            } else if (input == '.') { // 本次输入的是小数点
                if (sourceText.contains(".")) {
                    return ""; // 已经输入了小数点，就不要再输入了
                }
                // A dot typed in front of existing digits would turn them all into the fraction,
                // so it is refused when the text after the cursor is longer than the fraction
                // limit. Example: limit 2, text "12345", cursor after "12": "345" has 3
                // characters, so the dot is rejected.
                if (dest.toString().substring(dend).trim().length() > mDigitsAfterZero) {
                    return ""; // 小数点后的位数超出限制，就不要再输入了
                }
            }
            return null; // 其它情况（包括第一个输入字符不是数字的情况），都可以输入
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
