/*
 * Turns colour settings into colour values through one shared instance: hex ARGB strings become
 * ints, tab layouts get a brand-colouring customizer, and drawables can be tinted.
 */
package com.lanvino.common.uiframework.coloring;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;

/**
 * Turns the colour settings into colours.
 */
public class Coloring {

    private static final Coloring sInstance = new Coloring();

    public static Coloring get() {
        return sInstance;
    }

    /**
     * @param argbHex e.g. "FF1565C0"
     */
    public int decodeColor(String argbHex) {
        // Parsed as a long because eight hex digits with a high alpha overflow int; the cast keeps
        // the low 32 bits, so "FF1565C0" becomes the negative int 0xFF1565C0.
        return (int) Long.parseLong(argbHex, 16);
    }

    /**
     * The customizer for views of that class, or null when they keep their own colours.
     */
    public AbstractCustomizer<?> getCustomizer(Class<?> viewClass) {
        // Only TabLayout and its subclasses get a customizer, and a new one is made on each call.
        if (!TabLayout.class.isAssignableFrom(viewClass)) {
            return null;
        }
        return new AbstractCustomizer<TabLayout>() {
            @Override
            public void applyChanges() {
                // The brand colour is read from settings each time applyChanges runs, not when the
                // customizer is made.
                int brand = decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
                mTarget.setSelectedTabIndicatorColor(brand);
                mTarget.setTabTextColors(Color.GRAY, brand);
            }
        };
    }

    public Drawable colorDrawable(Drawable drawable, int color) {
        // mutate gives the wrapped drawable its own state, so the tint stays off other users of
        // the same drawable.
        Drawable tinted = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }
}
