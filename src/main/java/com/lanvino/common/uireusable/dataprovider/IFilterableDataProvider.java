package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;

/**
 * A data provider whose items can be filtered by a search query; listeners hear when loading
 * starts and ends.
 */
public interface IFilterableDataProvider<DataType> extends ISimpleDataProvider<DataType> {

    /**
     * Loading start and end are reported through this listener.
     */
    interface DataProviderListener {
        void onDataLoading();

        void onDataLoaded(boolean isEmpty);
    }

    void initialize();

    boolean isEmpty();

    boolean isDataLoading();

    boolean isDestroyed();

    void attachWeakListener(@NonNull DataProviderListener listener);

    void detachWeakListener(@NonNull DataProviderListener listener);

    /**
     * The constraint is never null; the query it sets is returned by getSearchQuery().
     */
    void filterData(@NonNull CharSequence constraint);

    void refilter();

    @NonNull
    String getSearchQuery();
}
