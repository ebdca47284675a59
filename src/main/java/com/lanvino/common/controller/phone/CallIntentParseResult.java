package com.lanvino.common.controller.phone;

import android.content.Intent;
import android.net.Uri;

/**
 * The number to call from an intent whose data is a call URI such as "cpctel:5550100?dial" or
 * "tel:555-0100".
 */
public class CallIntentParseResult {

    private final String mCleanNumber;

    /**
     * @throws IllegalArgumentException when the intent carries no number
     */
    public CallIntentParseResult(Intent intent) {
        Uri data = intent.getData();
        String number = data == null ? null : data.getSchemeSpecificPart();
        if (number != null && number.indexOf('?') >= 0) {
            number = number.substring(0, number.indexOf('?'));
        }
        if (number == null || number.trim().isEmpty()) {
            throw new IllegalArgumentException("No number in " + intent);
        }
        // Visual separators go; what can be dialled (digits, letters, dots, "+", "*", "#", "@") stays.
        mCleanNumber = number.replaceAll("[\\s\\-()]", "");
    }

    public String getCleanNumber() {
        return mCleanNumber;
    }

    /**
     * The intent carries only the number, so the name is left for the call to find.
     */
    public String getDisplayName() {
        return "";
    }
}
