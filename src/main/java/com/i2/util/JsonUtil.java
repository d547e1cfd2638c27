/*
 * Turns arbitrary text into the body of a JSON string literal by walking it once, character by
 * character, and escaping what JSON does not allow raw; callers add the surrounding quotes.
 */
package com.i2.util;

/**
 * Escaping of text that is placed between double quotes in hand-built JSON.
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Escape quotes, backslashes and control characters, so "a\"b" can be written as "a\\\"b".
     * The result carries no surrounding quotes; null gives "".
     */
    public static String toJsonString(String str) {
        if (str == null) {
            return "";
        }
        // The buffer is sized a little above the input, since every escape adds at least one
        // character.
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
