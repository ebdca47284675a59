package com.lanvino.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns the text emoticons of a message into their Unicode emoji.
 */
public class EmoticonUtils {
    /**
     * Looked up by whole word, so the order of entries does not matter.
     */
    private static final Map<String, String> EMOTICONS = new LinkedHashMap<>();

    static {
        EMOTICONS.put(":-)", "\uD83D\uDE42");
        EMOTICONS.put(":)", "\uD83D\uDE42");
        EMOTICONS.put(":-(", "\uD83D\uDE41");
        EMOTICONS.put(":(", "\uD83D\uDE41");
        EMOTICONS.put(";-)", "\uD83D\uDE09");
        EMOTICONS.put(";)", "\uD83D\uDE09");
        EMOTICONS.put(":-D", "\uD83D\uDE00");
        EMOTICONS.put(":D", "\uD83D\uDE00");
        EMOTICONS.put(":-P", "\uD83D\uDE1B");
        EMOTICONS.put(":P", "\uD83D\uDE1B");
        EMOTICONS.put("<3", "\u2764");
    }

    /**
     * Only a word that is an emoticon as a whole is replaced, so "http://" or "a:D" stay as they are.
     */
    public static String injectEmoticons(String message) {
        // Limit -1 keeps empty words, so repeated and trailing spaces survive the join. Only
        // spaces separate words, so ":)," stays as typed.
        String[] words = message.split(" ", -1);
        for (int i = 0; i < words.length; i++) {
            String emoji = EMOTICONS.get(words[i]);
            if (emoji != null) {
                words[i] = emoji;
            }
        }
        return String.join(" ", words);
    }
}
