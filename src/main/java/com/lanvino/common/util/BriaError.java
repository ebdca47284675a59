/*
 * Holds one error description, fixed at construction and returned unchanged.
 */
package com.lanvino.common.util;

public class BriaError {

    private final String mDescription;

    public BriaError(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
