package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.widget.Filter;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Filtering runs on the Filter worker thread and results are published on the UI thread. Results
 * from outdated queries are released instead of displayed.
 */
public abstract class AbstractFilterableDataProvider<DataType, BackingType> extends Filter implements IFilterableDataProvider<DataType>
{
   private static final String TAG = AbstractFilterableDataProvider.class.getSimpleName();

   protected boolean mDataLoading;

   protected final Object mLock = new Object();

   private SyncObservableDelegate<DataProviderListener> mObservers = new SyncObservableDelegate<>();


   /**
    * Search query applied to the currently displayed data.
    */
   private String mSearchQuery = "";

   /**
    * External search query. It is the query that was used for last
    * filtering operation. It is not yet applied to displayed data.
    */
   private String mInternalSearchQuery = "";

   /**
    * Sanitized internal search query. It will be used as search query param for DB.
    * See {@link #performQuerySanitization(String)}
    */
   private String mSanitizedSearchQuery = "";


   @Override
   public void initialize()
   {
      // An empty constraint loads the full data set.
      filterData("");
   }


   @Override
   public boolean isEmpty()
   {
      return getItemsCount() == 0;
   }


   @Override
   public boolean isDataLoading()
   {
      return mDataLoading;
   }


   @Override
   public void attachWeakListener(@NonNull DataProviderListener listener)
   {
      mObservers.attachWeakObserver(listener);
   }


   @Override
   public void detachWeakListener(@NonNull DataProviderListener listener)
   {
      mObservers.detachObserver(listener);
   }


   @UiThread
   @Override
   public void filterData(@NonNull CharSequence constraint)
   {
      // The loading flag and onDataLoading are sent before filtering starts; onDataLoaded fires
      // only when a result matching the latest query is published.
      mDataLoading = true;
      mObservers.notifyObservers(IFilterableDataProvider.DataProviderListener::onDataLoading);
      filter(constraint);
   }


   @Override
   public void refilter()
   {
      // The stored query is already sanitized, so refiltering sanitizes it a second time.
      filterData(getSearchQuery());
   }


   public void dumpInfo(@NonNull String tag)
   {
      final StringBuilder builder = new StringBuilder();
      builder.append("Object instance: ");
      builder.append(toString());
      builder.append("\nItems inside: ");

      final int itemsCount = getItemsCount();
      if(itemsCount == 0)
      {
         builder.append("None");
      }
      else
      {
         for(int position = 0; position < itemsCount; position++)
         {
            builder.append("\n");
            builder.append(getItemAt(position));
         }
      }
      Log.d(tag, builder.toString());
   }


   @WorkerThread
   @Override
   protected FilterResults performFiltering(@NonNull CharSequence constraint)
   {
      FilterResults filterResults = new FilterResults();
      if(!TextUtils.isEmpty(constraint))
      {
         // This is written on the worker thread and read in publishResults to find out which
         // request is the latest.
         mInternalSearchQuery = constraint.toString();
         mSanitizedSearchQuery = performQuerySanitization(mInternalSearchQuery);
         // Subclasses receive the sanitized query, but staleness is checked against the raw
         // constraint.
         filterResults.values = getFilteredResults(mSanitizedSearchQuery);
      }
      else
      {
         mInternalSearchQuery = "";
         mSanitizedSearchQuery = "";
         filterResults.values = getFullResults();
      }

      return filterResults;
   }


   @UiThread
   @Override
   protected void publishResults(CharSequence constraint, FilterResults results)
   {
      // This result does not belong to the latest filtering request
      // and its data set should be discarded.
      if(!TextUtils.equals(constraint, mInternalSearchQuery))
      {
         // An outdated result is released, and the loading flag and listeners are left untouched
         // because a newer request is still pending.
         @SuppressWarnings("unchecked")
         BackingType values = (BackingType)results.values;
         cleanUnused(values);
         return;
      }
      else
      {
         @SuppressWarnings("unchecked")
         BackingType values = (BackingType)results.values;
         swapData(values);
      }

      // The displayed query becomes the sanitized form, not the raw text the user entered.
      mSearchQuery = mSanitizedSearchQuery;

      mDataLoading = false;
      // Listeners are told whether the newly swapped data set is empty.
      mObservers.notifyObservers(listener -> listener.onDataLoaded(isEmpty()));
   }


   @Override
   @NonNull
   public String getSearchQuery()
   {
      return mSearchQuery;
   }


   /**
    * Should return all possible data.
    * This method is called from the filtering worker thread.
    */
   protected abstract BackingType getFullResults();


   /**
    * Should return the data matching the given query.
    * This method is called from the filtering worker thread.
    *
    * @param constraint sanitized search query
    */
   protected abstract BackingType getFilteredResults(@NonNull String constraint);

   protected abstract void swapData(@Nullable BackingType backingType);


   /**
    * Releases a result set that is discarded instead of being displayed.
    */
   protected abstract void cleanUnused(@Nullable BackingType discardedBackingType);


   /**
    * By default the query is returned unchanged. Override this to escape or normalise the query
    * for the backing store.
    */
   protected String performQuerySanitization(@NonNull String sourceQuery)
   {
      return sourceQuery;
   }


   protected void fireOnDataLoaded(boolean dataSetIsEmpty)
   {
      mObservers.notifyObservers(listener -> listener.onDataLoaded(dataSetIsEmpty));
   }
}
