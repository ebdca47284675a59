/*
 * Subclasses the support library Toolbar without adding anything, with constructors for code and
 * for XML inflation.
 */
package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The screens' toolbar.
 */
public class Toolbar extends android.support.v7.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
