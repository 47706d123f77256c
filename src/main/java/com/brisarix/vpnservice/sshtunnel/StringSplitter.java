package com.brisarix.vpnservice.sshtunnel;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits text at a character, keeping every field, empty ones included.
 */
public class StringSplitter {

    public static String[] split(String text, char separator) {
        List<String> fields = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                fields.add(text.substring(start, i));
                start = i + 1;
            }
        }
        fields.add(text.substring(start));
        return fields.toArray(new String[0]);
    }
}
