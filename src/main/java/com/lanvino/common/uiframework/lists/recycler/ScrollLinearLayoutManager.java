/*
 * A LinearLayoutManager subclass whose only constructor passes the context, orientation and
 * reverse-layout flag straight to LinearLayoutManager.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class ScrollLinearLayoutManager extends LinearLayoutManager {

    public ScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
