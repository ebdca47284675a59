/*
 * One listener type for both tap and long-press events on recycler list items.
 */
package com.lanvino.common.uiframework.lists.recycler;

public interface IOnRecyclerViewItemEventsListener extends OnRecyclerItemClickListener, OnRecyclerItemLongClickListener {
}
