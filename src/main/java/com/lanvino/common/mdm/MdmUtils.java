package com.lanvino.common.mdm;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.lanvino.common.modules.BriaGraph;

/**
 * The policies a device management service hands the app as its managed configuration (the
 * application restrictions): whether data may leave the app, and whether text may be copied.
 */
public class MdmUtils {
    public static final String KEY_DATA_LEAKAGE_POLICY = "DataLeakagePolicy";
    public static final String KEY_COPY_PASTE_RESTRICTED = "CopyPasteRestricted";

    private static Bundle restrictions(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Without a user manager no restriction is read, so every policy is off.
        return userManager == null ? Bundle.EMPTY : userManager.getApplicationRestrictions(context.getPackageName());
    }

    public static boolean isDataLeakagePolicyEnforced() {
        // Reads through BriaGraph.application, which BriaGraph.init must have set; before that the
        // read throws.
        return restrictions(BriaGraph.application).getBoolean(KEY_DATA_LEAKAGE_POLICY, false);
    }

    public static boolean isCopyPasteRestricted(Context context) {
        // An absent key reads as false, so the policy is off unless it is set.
        return restrictions(context).getBoolean(KEY_COPY_PASTE_RESTRICTED, false);
    }

    /**
     * The field offers neither the selection nor the insertion actions, so nothing is copied out
     * of it or pasted in.
     */
    public static void blockCopyPasteOnEditText(EditText editText) {
        ActionMode.Callback noActions = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false keeps the action mode from starting, so no cut, copy or paste
                // menu appears.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        // Without a long press, no selection starts from one.
        editText.setLongClickable(false);
        editText.setCustomSelectionActionModeCallback(noActions);
        // The insertion callback exists from API 23 (M); on older releases only the selection menu
        // is blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editText.setCustomInsertionActionModeCallback(noActions);
        }
    }
}
