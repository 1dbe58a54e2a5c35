package com.ixrenia.reader.reader.utils;

public class StringUtils {

    /**
     * 半角转全角: printable ASCII becomes its full-width form and a space becomes the ideographic
     * space U+3000, so Latin text lines up with Chinese characters. Other characters stay.
     */
    public static String halfToFull(String input) {
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                chars[i] = '\u3000';
            } else if (chars[i] > ' ' && chars[i] < '\u007f') {
                chars[i] = (char) (chars[i] + 0xFEE0);
            }
        }
        return new String(chars);
    }
}
