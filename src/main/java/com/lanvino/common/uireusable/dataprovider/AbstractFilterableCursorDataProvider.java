package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.util.Preconditions;

import java.lang.ref.WeakReference;

/**
 * Data provider backed by a Cursor. It owns the displayed cursor and closes it when the cursor is
 * replaced or the provider is cleaned.
 */
public abstract class AbstractFilterableCursorDataProvider<DataType> extends AbstractFilterableDataProvider<DataType, Cursor>
{

   @Nullable
   protected ContentResolver mContentResolver;

   private WeakReference<Context> mContextRef;

   @Nullable
   protected Cursor mDisplayedData;

   private boolean mIsDestroyed;


   public AbstractFilterableCursorDataProvider(Context context)
   {
      // The application context's resolver is kept strongly; the given context is held only weakly
      // so it is not leaked.
      mContentResolver = context.getApplicationContext().getContentResolver();
      mContextRef = new WeakReference<>(context);
   }

   @Nullable
   protected final Context getContext()
   {
      return mContextRef == null ? null : mContextRef.get();
   }

   @Override
   public int getItemsCount()
   {
      synchronized(mLock)
      {
         // A null or closed cursor counts as empty, so nothing reads from a cursor that clean or
         // swapData has closed.
         return mDisplayedData == null || mDisplayedData.isClosed() ? 0 : mDisplayedData.getCount();
      }
   }


   @Override
   public DataType getItemAt(int position)
   {
      Preconditions.checkArgument(position >= 0, "Position must not be negative. Value: " + position);

      synchronized(mLock)
      {
         // Positions past the end return null rather than throwing, because the cursor can change
         // between the count check and the read.
         if(position >= getItemsCount())
         {
            return null;
         }
         return constructDataObject(mDisplayedData, position);
      }
   }


   @Override
   public boolean isDestroyed()
   {
      return mIsDestroyed;
   }


   @Override
   public void clean()
   {
      synchronized(mLock)
      {
         // After this the resolver is null, so a later filter pass would give the provide methods
         // a null resolver.
         mIsDestroyed = true;
         if(mDisplayedData != null && !mDisplayedData.isClosed())
         {
            mDisplayedData.close();
         }
         mDisplayedData = null;
         mContentResolver = null;
      }
   }


   @Override
   protected void swapData(@Nullable Cursor data)
   {
      synchronized(mLock)
      {
         // A result published after clean is closed instead of kept by the destroyed provider.
         if(mIsDestroyed)
         {
            cleanUnused(data);
            return;
         }
         // The previous cursor is closed before it is replaced; a cursor passed in again as the
         // same instance would be closed too.
         if(mDisplayedData != null)
         {
            mDisplayedData.close();
         }
         mDisplayedData = data;
      }
   }

   @NonNull
   protected abstract DataType constructDataObject(@NonNull Cursor source, int position);

   /**
    * Method should filter full result set with provided query.
    * Data received this way will be provided to {@link #swapData(Cursor)} method.
    * It is safe to call {@link ContentResolver} methods in this method.
    */
   @NonNull
   protected abstract Cursor provideFilteredDataSet(@NonNull ContentResolver contentResolver, @NonNull String query);

   /**
    * Method should fully populate {@link #mDisplayedData} from external sources.
    * It is safe to call {@link ContentResolver} methods in this method.
    *
    * @return new full data cursor
    */
   @NonNull
   protected abstract Cursor provideFullDataSet(@NonNull ContentResolver contentResolver);


   @Override
   protected Cursor getFullResults()
   {
      return provideFullDataSet(mContentResolver);
   }


   @Override
   protected Cursor getFilteredResults(@NonNull String query)
   {
      return provideFilteredDataSet(mContentResolver, query);
   }


   @Override
   protected void cleanUnused(@Nullable Cursor backingType)
   {
      if(backingType != null)
      {
         backingType.close();
      }
   }

}
