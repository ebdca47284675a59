package com.lanvino.common.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat

fun tintWithColorRes(drawable: Drawable, context: Context, @ColorRes colorRes: Int): Drawable {
    // mutate() keeps the tint off other drawables that share this one's constant state, such as
    // other uses of the same resource.
    val tinted = DrawableCompat.wrap(drawable).mutate()
    DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorRes))
    return tinted
}
