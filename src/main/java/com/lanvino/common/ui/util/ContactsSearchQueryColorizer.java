package com.lanvino.common.ui.util;

import android.text.SpannableString;
import android.widget.TextView;

import java.util.List;

/**
 * Colours every word of a contact search in a TextView's text.
 */
public class ContactsSearchQueryColorizer extends SearchQueryColorizer {

    public ContactsSearchQueryColorizer(int color) {
        super(color);
    }

    public void colorizeContactQuerySearch(TextView view, List<String> queryTokens) {
        // The text is copied as a plain string, so spans already on the view are dropped before
        // the tokens are coloured.
        SpannableString text = new SpannableString(view.getText().toString());
        // Each token is matched on its own, so text matched by two tokens gets a span from each.
        for (String token : queryTokens) {
            colorizeToken(text, token);
        }
        view.setText(text);
    }
}
