package com.lanvino.common.ui.util;

import android.widget.EditText;

public class EditTextUtils {

    /**
     * Focuses the field without moving its cursor or selection.
     */
    public static void requestFocusAndPreserveSelection(EditText editText) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.requestFocus();
        // Both are -1 when the text has no selection, and setSelection would reject that.
        if (start >= 0 && end >= 0) {
            editText.setSelection(start, end);
        }
    }
}
