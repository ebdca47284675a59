/*
 * Keeps the displayed items of a filterable provider in an in-memory list and guards reads and
 * swaps with the shared lock. A filter pass asks the subclass for the full data set and, for a
 * non-empty query, passes it to provideFilteredDataSet. The resulting list is copied into
 * mDisplayedData when published, and superseded results are cleared.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFilterableListDataProvider<DataType> extends AbstractFilterableDataProvider<DataType, List<DataType>>
{

   protected final List<DataType> mDisplayedData = new ArrayList<>();

   @Override
   public int getItemsCount()
   {
      synchronized(mLock)
      {
         return mDisplayedData.size();
      }
   }


   @Override
   public DataType getItemAt(int position)
   {
      synchronized(mLock)
      {
         // An out-of-range position throws IndexOutOfBoundsException from the ArrayList.
         return mDisplayedData.get(position);
      }
   }


   @Override
   public void clean()
   {
      synchronized(mLock)
      {
         mDisplayedData.clear();
      }
   }


   @Override
   protected void swapData(@Nullable List<DataType> data)
   {
      synchronized(mLock)
      {
         // Copies the elements, so the displayed list is separate from the list the subclass
         // returned.
         mDisplayedData.clear();
         if(data != null)
         {
            mDisplayedData.addAll(data);
         }
      }
   }

   @NonNull
   protected abstract List<DataType> provideFullDataSet();

   @NonNull
   protected abstract List<DataType> provideFilteredDataSet(@NonNull List<DataType> fullDataSet, @NonNull String query);


   @Override
   protected List<DataType> getFullResults()
   {
      return provideFullDataSet();
   }


   @Override
   protected List<DataType> getFilteredResults(@NonNull String query)
   {
      // The full data set is rebuilt on every filtered query before narrowing.
      return provideFilteredDataSet(provideFullDataSet(), query);
   }


   @Override
   protected void cleanUnused(@Nullable List<DataType> backingType)
   {
      if(backingType != null)
      {
         backingType.clear();
      }
   }


   @Override
   public boolean isDestroyed()
   {
      // Always reports not destroyed; clean only empties the list.
      return false;
   }
}
