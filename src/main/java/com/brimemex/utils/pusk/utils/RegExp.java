/*
 * Extracts command-line style parameter values and flags from a string by building regular
 * expressions around the parameter name. The two-argument getParamValue does the matching for the
 * others and returns capture group 1 of the first match, or an empty string when nothing matches.
 */
package com.brimemex.utils.pusk.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExp {
    // Шаблон значения параметра с кавычками
    private static final String PARAM_VALUE_WITH_QUOTES_PATTERN = "[-{1,2}\\/]%s[\\s=:]\"(.+?)\"";

    // Шаблон значения параметра без кавычек
    private static final String PARAM_VALUE_PATTERN = "[-{1,2}\\/]%s[\\s=:](.+?)(?:\\s|$)";


    // Метод для получения значения параметра
    public static String getParamValue(String src, String param, boolean useQuotes) {
        // The quoted form captures the shortest text between the quotes, so spaces inside them are
        // kept. The unquoted form stops at the first whitespace or at the end of input.
        String patternStr = useQuotes
                ? String.format(PARAM_VALUE_WITH_QUOTES_PATTERN, param)
                : String.format(PARAM_VALUE_PATTERN, param);

        return getParamValue(src, patternStr);
    }

    // Метод для проверки наличия параметра
    public static boolean isContainParam(String src, String param) {
        String patternStr = "[-{1,2}\\/]"
                + param
                + "(?: |$)";

        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(src);

        return matcher.find();
    }

    public static String getParamValue(String src, String patternStr) {
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(src);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return "";
    }
}
