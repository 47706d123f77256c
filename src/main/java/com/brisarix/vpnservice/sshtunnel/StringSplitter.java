/*
 * Splits text at a single character, taken literally.
 */
package com.brisarix.vpnservice.sshtunnel;

import java.util.regex.Pattern;

/**
 * Splits text at a character, keeping every field, empty ones included.
 */
public class StringSplitter {

    public static String[] split(String text, char separator) {
        // Quoting stops characters such as '.' or '|' from acting as regex; limit -1 keeps
        // trailing empty fields, so "a,,b," gives four fields.
        return text.split(Pattern.quote(String.valueOf(separator)), -1);
    }
}
