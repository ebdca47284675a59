package com.lanvino.common.observers;

/**
 * Told the outcome of a permission request, matched by its request code.
 */
public interface IPermissionObserver {

    /**
     * @param state "GRANTED" or "DENIED"
     */
    void onPermissionRequest(String permission, int requestCode, String state);
}
