package com.lanvino.common.ui.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.Locale;

/**
 * Colours the parts of a TextView's text that match a search query.
 */
public class SearchQueryColorizer {

    private final int mColor;

    public SearchQueryColorizer(int color) {
        mColor = color;
    }

    public void colorize(TextView view, String query) {
        SpannableString text = new SpannableString(view.getText().toString());
        // A query of only whitespace trims to empty and colours nothing.
        colorizeToken(text, query.trim());
        view.setText(text);
    }

    protected void colorizeToken(SpannableString text, String token) {
        // An empty needle would match at i and then advance by zero, so the loop would never end.
        if (token.isEmpty()) {
            return;
        }
        // Both sides are lowered with the same locale so matching ignores case; the indexes found
        // in lower are then used on text.
        String lower = text.toString().toLowerCase(Locale.getDefault());
        String needle = token.toLowerCase(Locale.getDefault());
        // The search resumes after each match, so overlapping hits are skipped: "aa" in "aaa"
        // colours only the first two letters.
        for (int i = lower.indexOf(needle); i >= 0; i = lower.indexOf(needle, i + needle.length())) {
            text.setSpan(new ForegroundColorSpan(mColor), i, i + needle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
