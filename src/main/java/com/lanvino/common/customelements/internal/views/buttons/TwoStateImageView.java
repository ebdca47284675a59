package com.lanvino.common.customelements.internal.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button that is on or off, such as mute; its drawable shows the state through
 * state_selected.
 */
public class TwoStateImageView extends ImageView {

    public TwoStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * On maps to the selected state, which the drawable's state_selected item shows.
     */
    public void setOn(boolean on) {
        setSelected(on);
    }
}
