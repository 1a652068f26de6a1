/*
 * Small string helpers: a null-or-blank test used by the other utilities, bolding of substrings
 * for display, and cutting text at a word boundary.
 */
package com.ixlatra.urduchinesetranslator.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

public class TextUtils2 {
    /**
     * Whitespace-only text counts as empty, because trim drops leading and trailing characters up
     * to and including the space character.
     */
    public static boolean isEmpty(String text) {
        if (text == null)
            return true;
        if ("".equals(text.trim()))
            return true;
        return false;
    }


    /**
     * Bolds only the first occurrence of each substring. Blank substrings and those not found,
     * where indexOf gives -1, are skipped; for "a b a" with "a" only the span 0 to 1 becomes bold.
     */
    public static SpannableStringBuilder boldSubstrings(String text, String... substrings) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (String substring : substrings) {
            int startIndex = 0;
            if (substring.length() > 0 && !substring.trim().equals("")) {
                startIndex = text.indexOf(substring);
                int endIdx = startIndex + substring.length();
                if(endIdx > text.length())
                    endIdx = text.length();
                if(startIndex >= 0 && endIdx >= 0 && endIdx <= text.length())
                    builder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIdx , 0);
            }
        }
        return builder;
    }

    /**
     * Example: "hello world foo" with limit 8 is cut to "hello wo", and the last space at index 5
     * gives "hello ...". If the cut part has no space, it is returned without the ellipsis. A
     * limit of 0 or less, or text no longer than the limit, comes back unchanged.
     */
    public static String truncate(String text, int limit) {

        if (text.length() > limit && limit > 0) {

            // Truncate the text to the nearest character to limit
            text = text.substring(0, limit);

            // Search backwards from end to find first space
            int end = text.lastIndexOf(' ');

            if (end >= 0 && end < text.length())
                // It was found! Truncate at this point and add the ellipses
                return text.substring(0, end) + " ...";
        }

        return text;
    }
}
