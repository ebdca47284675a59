/*
 * Shorthands for a view's visibility; invisible keeps its layout space, gone frees it.
 */
package com.lanvino.common.util.kotlin

import android.view.View

fun View.setVisible() {
    visibility = View.VISIBLE
}

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

fun View.setGone() {
    visibility = View.GONE
}
