package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * An image that fades out and in again, over and over, while it blinks.
 */
public class BlinkImageView extends ImageView {

    private Animation mBlink;

    public BlinkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A second call while blinking does nothing, so only one animation runs at a time.
     */
    public void startBlinking() {
        if (mBlink == null) {
            mBlink = new AlphaAnimation(1f, 0f);
            mBlink.setDuration(500);
            // REVERSE with INFINITE fades 1 to 0 and back, each leg 500 ms, so one blink takes a
            // second.
            mBlink.setRepeatMode(Animation.REVERSE);
            mBlink.setRepeatCount(Animation.INFINITE);
            startAnimation(mBlink);
        }
    }

    /**
     * @param immediately stop at once; else the blink under way ends first
     */
    public void stopBlinking(boolean immediately) {
        if (mBlink != null) {
            if (immediately) {
                clearAnimation();
            } else {
                mBlink.setRepeatCount(0);
            }
            // Cleared either way, so startBlinking can begin a fresh animation.
            mBlink = null;
        }
    }
}
