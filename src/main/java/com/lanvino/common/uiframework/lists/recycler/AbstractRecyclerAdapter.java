/*
 * Adapts a data provider to a RecyclerView. onCreateViewHolder inflates the layout for the view
 * type, has the subclass make and prepare a holder and wires click and long-click handling by
 * holder flags; onBindViewHolder leaves filling to the subclass. Each adapter also adds a
 * decoration that draws a line below holders that ask for one. With no provider the list is empty.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import java.lang.ref.WeakReference;

/**
 * A list adapter over a data provider: it inflates layoutIds[viewType], lets the subclass make and
 * fill its holders, draws a divider under holders that want one and reports item clicks.
 */
public abstract class AbstractRecyclerAdapter<DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * Held weakly so the adapter does not keep the list's context alive.
     */
    protected WeakReference<Context> mContext;
    protected ISimpleDataProvider<DataType> mDataProvider;
    private final int[] mLayoutIds;
    private OnRecyclerItemClickListener mClickListener;
    private OnRecyclerItemLongClickListener mLongClickListener;

    public static class AbstractViewHolder extends RecyclerView.ViewHolder {

        public AbstractViewHolder(View itemView) {
            super(itemView);
        }

        public boolean hasDivider() {
            return true;
        }

        public boolean isClickable() {
            return true;
        }

        public boolean isLongClickable() {
            return true;
        }

        public View getContent() {
            return itemView;
        }
    }

    public AbstractRecyclerAdapter(RecyclerView parent, ISimpleDataProvider<DataType> provider, int[] layoutIds) {
        mContext = new WeakReference<>(parent.getContext());
        mDataProvider = provider;
        mLayoutIds = layoutIds;
        // Every adapter made for a RecyclerView adds another divider decoration to it.
        parent.addItemDecoration(new DividerDecoration());
    }

    protected abstract VH provideNewViewHolder(View inflatedView, int viewType);

    protected abstract void onNewViewHolderReady(VH holder, int viewType);

    protected abstract void onUpdateNeeded(VH holder, int position);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType indexes layoutIds; getItemViewType returns 0 here, so a subclass with several
        // layouts must override it and stay within the array.
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutIds[viewType], parent, false);
        VH holder = provideNewViewHolder(view, viewType);
        // The subclass prepares the holder before click listeners are attached.
        onNewViewHolderReady(holder, viewType);
        if (holder.isClickable()) {
            // The position is read when the click happens, so it is current after rows move;
            // onItemClicked drops NO_POSITION.
            view.setOnClickListener(v -> onItemClicked(v, holder.getAdapterPosition()));
        }
        if (holder.isLongClickable()) {
            view.setOnLongClickListener(v -> {
                // Returning false with no listener leaves the long press unhandled.
                if (mLongClickListener == null) {
                    return false;
                }
                mLongClickListener.onItemLongClick(v, holder.getAdapterPosition());
                return true;
            });
        }
        return holder;
    }

    protected void onItemClicked(View view, int position) {
        // Clicks are dropped when no listener is set or the row is no longer in the adapter.
        if (mClickListener != null && position != RecyclerView.NO_POSITION) {
            mClickListener.onItemClick(view, position);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onUpdateNeeded(holder, position);
    }

    @Override
    public int getItemCount() {
        // With no provider the list has zero rows; getItemAt, by contrast, needs a provider.
        return mDataProvider == null ? 0 : mDataProvider.getItemsCount();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public DataType getItemAt(int position) {
        return mDataProvider.getItemAt(position);
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void notifyDataChanged(int position) {
        notifyItemChanged(position);
    }

    public void setOnItemClickListener(OnRecyclerItemClickListener listener) {
        mClickListener = listener;
    }

    public void setOnItemLongClickListener(OnRecyclerItemLongClickListener listener) {
        mLongClickListener = listener;
    }

    private static class DividerDecoration extends RecyclerView.ItemDecoration {
        private final Paint mPaint = new Paint();

        DividerDecoration() {
            mPaint.setColor(0x1F000000);
        }

        private static boolean wantsDivider(View child, RecyclerView parent) {
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
            return holder instanceof AbstractViewHolder && ((AbstractViewHolder) holder).hasDivider();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves a strip one pixel high below each holder that wants a divider; onDraw
            // paints that strip.
            outRect.set(0, 0, 0, wantsDivider(view, parent) ? 1 : 0);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Only children currently laid out are visited, each line drawn from the child's left
            // to right edge just below its bottom.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (wantsDivider(child, parent)) {
                    c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + 1, mPaint);
                }
            }
        }
    }
}
