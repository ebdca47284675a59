package com.lanvino.common.util.t9;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Matches a dial pad query against names and numbers, each letter standing for its key
 * (abc = 2 ... wxyz = 9). A name matches when the query spells it from the start of one of its
 * words on (running on over the following words); a number matches when it contains the query.
 * The positions of the matches found are kept for highlighting, by item key.
 */
public class SmartDialNameMatcher {

    /**
     * Letter c maps to KEYS.charAt(c - 'a'), so 'j' gives '5'.
     */
    private static final String KEYS = "22233344455566677778889999";

    @NonNull
    private final String mQueryKeys;
    @NonNull
    private List<SmartDialMatchPosition> mMatchPositions = new ArrayList<>();
    @NonNull
    private final Map<String, List<SmartDialMatchPosition>> mSmartDialMatchPositions = new HashMap<>();

    /**
     * Characters other than ASCII letters and digits are dropped from the query: "+1 (2a)" becomes
     * "122". A query of nothing else matches nothing.
     */
    public SmartDialNameMatcher(@NonNull String query) {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < query.length(); i++) {
            char key = toKey(query.charAt(i));
            if (key != 0) {
                keys.append(key);
            }
        }
        mQueryKeys = keys.toString();
    }

    /**
     * The dial pad key of a letter or digit, 0 for anything else.
     */
    private static char toKey(char c) {
        char lower = Character.toLowerCase(c);
        if (lower >= 'a' && lower <= 'z') {
            return KEYS.charAt(lower - 'a');
        }
        // Digits stand for themselves. Accented and other non-ASCII letters give 0, so they count
        // as separators.
        return c >= '0' && c <= '9' ? c : 0;
    }

    /**
     * On a match the positions in the name are kept for getMatchPositions.
     */
    public boolean matchesName(@Nullable String name) {
        if (name == null || mQueryKeys.isEmpty()) {
            return false;
        }
        for (int start = 0; start < name.length(); start++) {
            // A word starts at a letter or digit that opens the name or follows a separator. Each
            // word start is tried in turn, and the first full match wins.
            boolean wordStart = toKey(name.charAt(start)) != 0
                    && (start == 0 || toKey(name.charAt(start - 1)) == 0);
            if (wordStart) {
                List<SmartDialMatchPosition> positions = matchFrom(name, start);
                if (positions != null) {
                    // Positions are replaced only on a match; a failed name leaves those of the
                    // last match.
                    mMatchPositions = positions;
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    private List<SmartDialMatchPosition> matchFrom(@NonNull String name, int start) {
        List<SmartDialMatchPosition> positions = new ArrayList<>();
        int matched = 0;
        int runStart = start;
        // "Ann Lee" with query "2665" gives runs [0,3) for "Ann" and [4,5) for "L".
        for (int i = start; i < name.length() && matched < mQueryKeys.length(); i++) {
            char key = toKey(name.charAt(i));
            if (key == 0) {
                // Separators between words are skipped; the matched run ends before them.
                if (runStart < i) {
                    positions.add(new SmartDialMatchPosition(runStart, i));
                }
                runStart = i + 1;
            } else if (key == mQueryKeys.charAt(matched)) {
                matched++;
                if (matched == mQueryKeys.length()) {
                    positions.add(new SmartDialMatchPosition(runStart, i + 1));
                }
            } else {
                // A mismatch inside this attempt drops it, and the next word start is tried.
                return null;
            }
        }
        // A name that ends before the whole query is spelled does not match.
        return matched == mQueryKeys.length() ? positions : null;
    }

    /**
     * The first place where the number's keys (separators skipped) contain the query, or null.
     */
    @Nullable
    public SmartDialMatchPosition matchesNumber(@Nullable String number) {
        if (number == null || mQueryKeys.isEmpty()) {
            return null;
        }
        // indexes maps each kept key back to its place in the number, so the positions cover the
        // original text.
        StringBuilder keys = new StringBuilder();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < number.length(); i++) {
            char key = toKey(number.charAt(i));
            if (key != 0) {
                keys.append(key);
                indexes.add(i);
            }
        }
        int found = keys.indexOf(mQueryKeys);
        if (found < 0) {
            return null;
        }
        // For "555-1234" and query "51", keys are "5551234" with the match at 2. That gives [2,5),
        // covering "5-1".
        return new SmartDialMatchPosition(indexes.get(found), indexes.get(found + mQueryKeys.length() - 1) + 1);
    }

    /**
     * The positions of the last name matched.
     */
    @NonNull
    public List<SmartDialMatchPosition> getMatchPositions() {
        return mMatchPositions;
    }

    @NonNull
    public Map<String, List<SmartDialMatchPosition>> getSmartDialMatchPositions() {
        return mSmartDialMatchPositions;
    }
}
