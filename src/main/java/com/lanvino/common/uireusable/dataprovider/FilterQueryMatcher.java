/*
 * Splits a query once into lower-cased words, then checks that each word appears in at least one
 * of the given fields.
 */
package com.lanvino.common.uireusable.dataprovider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Matches when every word of the query is found, ignoring case, in one of the fields.
 */
public class FilterQueryMatcher {

    private final List<String> mQueryTokens = new ArrayList<>();

    public FilterQueryMatcher(String query) {
        // "  Jo  Sm " gives the tokens "jo" and "sm"; empty pieces from the split are skipped.
        for (String token : query.trim().toLowerCase(Locale.getDefault()).split("\\s+")) {
            if (!token.isEmpty()) {
                mQueryTokens.add(token);
            }
        }
    }

    public List<String> getQueryTokens() {
        return mQueryTokens;
    }

    public boolean isMatch(String field) {
        return isMatch(new String[]{field});
    }

    public boolean isMatch(String[] fields) {
        // With no tokens, such as for an empty query, every input matches.
        for (String token : mQueryTokens) {
            boolean found = false;
            for (String field : fields) {
                // Null fields are skipped; for example, {"John", "Smith"} matches both "jo" and
                // "sm" from different fields.
                found |= field != null && field.toLowerCase(Locale.getDefault()).contains(token);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
