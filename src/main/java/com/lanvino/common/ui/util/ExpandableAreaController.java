package com.lanvino.common.ui.util;

import android.view.View;

/**
 * Shows or hides a container when its arrow is tapped, turning the arrow to match.
 */
public class ExpandableAreaController {

    public interface OnExpandChangedListener {
        void onExpandChanged(boolean isExpanded);
    }

    private final View mArrow;
    private final View mContainer;
    private final OnExpandChangedListener mListener;
    private boolean mExpanded;

    public ExpandableAreaController(View arrow, View container, OnExpandChangedListener listener) {
        mArrow = arrow;
        mContainer = container;
        mListener = listener;
        arrow.setOnClickListener(v -> setExpanded(!mExpanded));
        // Applies the starting state, collapsed, without telling the listener.
        show();
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
        show();
        // The listener hears every call, even one that leaves the state unchanged.
        mListener.onExpandChanged(expanded);
    }

    private void show() {
        mContainer.setVisibility(mExpanded ? View.VISIBLE : View.GONE);
        mArrow.setRotation(mExpanded ? 180 : 0);
    }
}
