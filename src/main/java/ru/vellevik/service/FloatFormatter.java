package ru.vellevik.service;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers into a fixed-width field; a value too wide for the field ends with '>'.
 */
public class FloatFormatter {


    /**
    * Четыре параметра.
    *
    *     value - single/double input
    *     max_frac_digits - countof digits after '.'
    *     max_total_digits - countof symbols in total
    *     is_single - flag which toggle between float/double precision
    */

    public static String formatDouble(
            double value,
            int max_frac_digits,
            int max_total_digits,
            boolean is_single)
    {
        String result_str; // result
        int length; // total cnt of digits in string
        int max_frac_digits_left; // max frac digits left after int part
        int frac_digit_cnt;
        int int_digits_cnt; // cnt of digits before dot
        int dot_pos;
        // Significant digits kept for float (7) or double (15); fraction digits are cut so that
        // integer plus fraction digits stay within this limit.
        int max_input_digits = is_single ? 7 : 15;

        char is_neg = 0; // ret string contains minus
        char need_reduce = 1;

        // NaN prints as dashes, cut to the field width.
        if (Double.isNaN(value)) {
            String nandText = "-----";
            if (nandText.length() > max_total_digits)
                return nandText.substring(0, max_total_digits);
            return nandText;
        }

        if (value < 0) {
            value = -value;
            is_neg = 1;
            // One position is reserved for the minus sign that is added at the end.
            max_total_digits--;
        }

        // The default locale may use ',' as the separator, which is why findDot accepts both.
        result_str = String.format(Locale.getDefault(), "%f", value);

        // calc length
        length = result_str.length();

        // search for dot position
        dot_pos = findDot(result_str);

        // if no dot - set it to length for easier frac_digits calc
        if (dot_pos<0) {
            dot_pos = length;
        }

        // calc max cnt of digits originally
        int_digits_cnt = dot_pos;

        // For 123.456 as double: "%f" gives "123.456000", dot_pos 3, so 15 - 3 = 12 fraction
        // digits are allowed.
        max_frac_digits_left = max_input_digits - int_digits_cnt;

        if (max_frac_digits_left<0) {
            max_frac_digits_left = 0;
        }

        // max frac digits cant overlap length of dot
        if (max_frac_digits >= max_frac_digits_left) {
            max_frac_digits = max_frac_digits_left;
        }

        // treat frac digits
        if (max_frac_digits>0) {
            frac_digit_cnt = max_frac_digits+1; // one more for dot char
        }
        else {
            // no dot needed without frac digits
            frac_digit_cnt = 0;
        }

        // not enough room for exected frac digits
        if ( (dot_pos+frac_digit_cnt) > max_total_digits) {
            // With 2 fraction digits in width 6: 3 + 3 fits, so the result is "123.46". In width
            // 5: 3 + 3 > 5, one digit is dropped, and the result is "123.5".
            need_reduce = 1;
        }
        else {
            // no need to reduce
            need_reduce = 0;
        }

        if (need_reduce != 0 && max_frac_digits>0) {
            // stupid case - no room for source dot
            // reduce frac digits if possible
            max_frac_digits -= (dot_pos + frac_digit_cnt) - max_total_digits;

            // no neg frac digits
            if (max_frac_digits < 0) {
                max_frac_digits = 0;
            }
        }

        // setting precision
        // Built with Latin digits: the pattern must not take the locale's own digits.
        String fmt = "%." + max_frac_digits + "f";
        result_str = String.format(Locale.getDefault(), fmt, value);

        // Still too wide because the integer part alone overflows: keep max_total_digits - 1 chars
        // and add '>'. For example, 1234567 in width 5 gives "1234>".
        if (result_str.length() > max_total_digits) {
            result_str = result_str.substring(0, Math.max(max_total_digits - 1, 0));
            result_str += ">";
        }

        String endPart = "";
        int dotPos = findDot(result_str);
        if (dotPos >= 0) {
            // remove trailing zeros after dot
            endPart = removeFinalZero(result_str);
        } else {
            endPart = result_str;
        }
        result_str = (is_neg != 0 ? "-" : "") + endPart;

        // A minus followed only by zeros and separators is dropped, so -0.001 with two digits
        // gives "0.0", not "-0.0".
        if (result_str.charAt(0) == '-') {
            result_str = removeMinus(result_str);
        }

        return result_str;
    }

    /**
     * Index of the first '.', ',' or separator of the default locale, or -1 if there is none.
     */
    public static int findDot(String input) {
        int dotPos = -1;

        for (int i = 0; i<input.length(); i++) {
            if ((input.charAt(i) == '.') || (input.charAt(i) == ',')
                    || (input.charAt(i) == DecimalFormatSymbols.getInstance().getDecimalSeparator())) {
                dotPos = i;
                break;
            }
        }

        return dotPos;
    }

    /**
     * Trims trailing zeros after the separator but keeps one digit after it: "12.500" becomes
     * "12.5" and "3.000" becomes "3.0". A string without a separator is returned unchanged.
     */
    public static String removeFinalZero(String input) {
        int length = input.length();
        int dotFoundPos = length;
        for (int i = 0; i<length; i++) {
            if ((input.charAt(i) == '.') || (input.charAt(i) == ',')) {
                dotFoundPos = i;
                break;
            }
        }

        if (dotFoundPos < length) {
            while (length > 1) {
                if (input.charAt(length-1) == '0') {
                    if (input.charAt(length-2) != '.' && input.charAt(length-2) != ',') {
                        // we free to remove this final zero
                        input = input.substring(0, length-1);
                    }
                } else {
                    break;
                }
                length--;
            }
        }
        return input;
    }

    /**
     * Removes a leading '-' only when every following char is '0', '.' or ','.
     */
    public static String removeMinus(String input) {
        int length = input.length();
        int i = 0;

        if ((length > 0) && (input.charAt(0) == '-')) {
            for (i=1; i<length; i++) {
                if ((input.charAt(i) != '0') &&
                    (input.charAt(i) != '.') && (input.charAt(i) != ',')) {
                    break;
                }
            }
            if (i==length) {
                input = input.substring(1, length);
            }
        }
        return input;
    }

}
