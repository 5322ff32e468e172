// Stand-in for the maker's storage client: small string helper.
package com.taobao.django.client.util;

/**
 * String helpers.
 */
public class LiteStringUtils {

    /**
     * The text without leading and trailing whitespace, or null when that leaves nothing or the
     * text is null.
     */
    public static String trimToNull(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }
}
