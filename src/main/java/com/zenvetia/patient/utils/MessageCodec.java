/*
 * Packs chat text into a delimited string holding a marker, the text, a send time in milliseconds
 * and an extra field, and parses such strings back into ParsedMessage; any other shape decodes to
 * null.
 */
package com.zenvetia.patient.utils;

import java.util.regex.Pattern;

public class MessageCodec {
    public static String encode(String content, String extra) {
        return "0_0" + "$$-_-##" + content + "$$-_-##" + System.currentTimeMillis() + "$$-_-##" + extra;
    }

    public static ParsedMessage decode(String origin) {
        ParsedMessage parsed = null;
        if (origin != null) {
            // Pattern.quote makes the delimiter match literally. split drops trailing empty
            // strings, so encode(c, "") splits into three parts and takes the three-argument
            // branch.
            String[] parts = origin.split(Pattern.quote("$$-_-##"));
            if (parts.length == 3 && parts[0].equals("0_0")) {
                // Long.valueOf throws NumberFormatException when the time part is not a number.
                parsed = new ParsedMessage(parts[1], Long.valueOf(parts[2]));
            } else if (parts.length == 4 && parts[0].equals("0_0")) {
                parsed = new ParsedMessage(parts[1], Long.valueOf(parts[2]), parts[3]);
            }
        }
        return parsed;
    }
}
