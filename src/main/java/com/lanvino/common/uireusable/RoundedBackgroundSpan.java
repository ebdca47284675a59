/*
 * A ReplacementSpan that takes its text's width as its own and paints a pill-shaped background in
 * one colour, then the text in another. Both colours are resolved from colour resources once, at
 * construction.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.text.style.ReplacementSpan;

/**
 * Draws its text on a rounded background, like a chip.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int mBackgroundColor;
    private final int mTextColor;

    public RoundedBackgroundSpan(Context context, @ColorRes int backgroundColorRes, @ColorRes int textColorRes) {
        mBackgroundColor = ContextCompat.getColor(context, backgroundColorRes);
        mTextColor = ContextCompat.getColor(context, textColorRes);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The width is the measured text width rounded to an int; fm is left untouched, so the
        // line height does not change.
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Half the line height, so the ends are semicircles: top 0 and bottom 40 give a radius of
        // 20.
        float radius = (bottom - top) / 2f;
        paint.setColor(mBackgroundColor);
        // The background is drawn first so the text lands on top; its width is measured with the
        // same paint as in getSize.
        canvas.drawRoundRect(new RectF(x, top, x + paint.measureText(text, start, end), bottom), radius, radius, paint);
        paint.setColor(mTextColor);
        canvas.drawText(text, start, end, x, y, paint);
    }
}
