/*
 * Adds row selection to the list adapter: selected rows are kept as id strings, from Selectable
 * items or else the row's position, in an insertion-ordered set. In Multi mode a click toggles its
 * row; in Single mode it replaces the selection; in None it selects nothing, and every click still
 * reaches the base class's listener. The mode and ids can be written to and read back from a
 * Bundle.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A list adapter whose rows can be selected, one (Single) or several (Multi) at a time. Rows are
 * known by the id a Selectable item gives, or else by their position.
 */
public abstract class AbstractMultiSelectRecyclerAdapter<DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder>
        extends AbstractRecyclerAdapter<DataType, VH> {

    private static final String KEY_SELECTED = "SELECTED_IDS";
    private static final String KEY_MODE = "SELECTION_MODE";

    public enum SelectionMode {
        None,
        Single,
        Multi
    }

    public interface Selectable {
        String getSelectionId();
    }

    private SelectionMode mSelectionMode = SelectionMode.None;
    /**
     * Insertion order is kept, so getSelectedIds and saveState list ids in the order they were
     * selected.
     */
    private final Set<String> mSelectedIds = new LinkedHashSet<>();

    public AbstractMultiSelectRecyclerAdapter(RecyclerView parent, int layoutId) {
        super(parent, null, new int[]{layoutId});
    }

    public AbstractMultiSelectRecyclerAdapter(RecyclerView parent, IFilterableDataProvider<DataType> provider, int layoutId) {
        super(parent, provider, new int[]{layoutId});
    }

    public AbstractMultiSelectRecyclerAdapter(RecyclerView parent, IFilterableDataProvider<DataType> provider, int[] layoutIds) {
        super(parent, provider, layoutIds);
    }

    public void setDataProvider(IFilterableDataProvider<DataType> provider) {
        // Swapping the provider keeps the current selection; position-based ids then point at
        // whatever rows now sit at those positions.
        mDataProvider = provider;
        notifyDataSetChanged();
    }

    protected IFilterableDataProvider<DataType> getAdvancedDataProvider() {
        // The cast holds only while mDataProvider is an IFilterableDataProvider.
        return (IFilterableDataProvider<DataType>) mDataProvider;
    }

    public SelectionMode getSelectionMode() {
        return mSelectionMode;
    }

    public void setSelectionMode(SelectionMode mode) {
        mSelectionMode = mode;
        // Only None clears; going from Multi to Single keeps every selected id until the next
        // selection replaces them.
        if (mode == SelectionMode.None) {
            clearSelections();
        }
    }

    private String idAt(int position) {
        DataType item = getItemAt(position);
        // A non-Selectable item at position 3 gets the id "3".
        return item instanceof Selectable ? ((Selectable) item).getSelectionId() : String.valueOf(position);
    }

    public boolean isSelected(int position) {
        return mSelectedIds.contains(idAt(position));
    }

    public void selectById(String id) {
        // Single mode empties the set first; in Multi or None the id is just added.
        if (mSelectionMode == SelectionMode.Single) {
            mSelectedIds.clear();
        }
        mSelectedIds.add(id);
        notifyDataSetChanged();
    }

    public void clearSelections() {
        mSelectedIds.clear();
        notifyDataSetChanged();
    }

    public Set<String> getSelectedIds() {
        return new LinkedHashSet<>(mSelectedIds);
    }

    @Override
    protected void onItemClicked(View view, int position) {
        // In Multi mode remove returns false for an unselected id, which is then added, so each
        // click toggles; only that row is redrawn. Single mode redraws the whole list through
        // selectById, since the old selection may be any row.
        if (position != RecyclerView.NO_POSITION && mSelectionMode == SelectionMode.Multi) {
            String id = idAt(position);
            if (!mSelectedIds.remove(id)) {
                mSelectedIds.add(id);
            }
            notifyItemChanged(position);
        } else if (position != RecyclerView.NO_POSITION && mSelectionMode == SelectionMode.Single) {
            selectById(idAt(position));
        }
        super.onItemClicked(view, position);
    }

    protected int getBrandColor() {
        return Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        // The ids go in as a list and the mode by its enum name.
        state.putStringArrayList(KEY_SELECTED, new ArrayList<>(mSelectedIds));
        state.putString(KEY_MODE, mSelectionMode.name());
        return state;
    }

    public void restoreState(Bundle state) {
        // A missing mode keeps the current one; a name the enum lacks makes valueOf throw.
        mSelectionMode = SelectionMode.valueOf(state.getString(KEY_MODE, mSelectionMode.name()));
        mSelectedIds.clear();
        ArrayList<String> ids = state.getStringArrayList(KEY_SELECTED);
        if (ids != null) {
            mSelectedIds.addAll(ids);
        }
        notifyDataSetChanged();
    }
}
