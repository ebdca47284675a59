package com.lanvino.common.util.im;

/**
 * Cuts a message to the length the chat service takes.
 */
public class SdkStringCutter {

    /**
     * The first maxLength characters of the text; a surrogate pair (an emoji) at the cut is left
     * out whole rather than split.
     */
    public static String truncate(String text, int maxLength) {
        // maxLength counts UTF-16 chars, not code points. A null text or a negative maxLength
        // makes this throw.
        if (text.length() <= maxLength) {
            return text;
        }
        int end = maxLength;
        // With maxLength 5, "abcd😀x" ends its first 5 chars on the emoji's high surrogate, so the
        // result is "abcd".
        if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }
}
