package com.lanvino.common.controller.im.articles;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.Log;

/**
 * Fetches link previews on one background thread, caches results by url, and reports them
 * to a single listener on the main thread.
 */
public class ArticleExtractor implements OnArticleExtractedListener {
    private static final String TAG = "ArticleExtractor";

    private LruCache<String, ArticleResult> mCache;
    @Nullable
    private OnArticleExtractedListener mListener;
    private Handler mUiHandler;
    private Handler mWorkerHandler;
    private HandlerThread mWorkerThread;
    private String mCacheDir;

    public ArticleExtractor(@IntRange(from = 0) int cacheSize, @NonNull String cacheDir) {
        mCacheDir = cacheDir;
        // LruCache counts entries here, as ArticleResult has no size override, so cacheSize is the
        // maximum number of cached results.
        mCache = new LruCache<>(cacheSize);
        mUiHandler = new Handler(Looper.getMainLooper());
        mWorkerThread = new HandlerThread("ArticleExtractor_Thread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    public void setListener(@Nullable OnArticleExtractedListener pListener) {
        mListener = pListener;
    }

    /**
     * Does all the work required by fetching the data from the given url, parsing it,
     * and notifying the listener.
     *
     * @param url The URL that should be used as article source
     *
     * @return True if extraction is scheduled and data loading is started. False if the extraction is void.
     */
    public boolean loadArticleData(@NonNull String url, String id) {
        // With no listener a result would have nowhere to go, so nothing is scheduled.
        if(Controllers.isDestroyed() || mListener == null) {
            Log.w(TAG, "Cannot do article extraction, listener needs to be set prior to this call");
            return false;
        }
        // finish() nulls the handlers, so reaching here after finish() throws instead of failing
        // on a null handler.
        if(mUiHandler == null || mWorkerHandler == null || mWorkerThread == null || mWorkerThread.isInterrupted()) {
            throw new RuntimeException("Cannot load article data after #finish() has been called");
        }

        // The task reports back to this object, which caches the result and then forwards it to
        // mListener.
        Runnable getData = new ArticleExtractorTask(url, mCacheDir, id, mUiHandler, this);
        Log.d(TAG, "Starting worker for URL " + url);
        // Posted at the front, so the most recently requested URL is extracted before older
        // pending ones.
        mWorkerHandler.postAtFrontOfQueue(getData);

        return true;
    }

    /**
     * Will check the cache for an existing result matching this URL.
     *
     * @param url URL to fetch the info for.
     *
     * @return null if not found in cache, {@link ArticleResult} object otherwise.
     */
    @CheckResult
    public ArticleResult getArticleInfo(String url) {
        // mCache is null after finish().
        if(mCache == null)
            return null;
        else
            return mCache.get(url);
    }

    @Override
    public void onArticleExtracted(@NonNull ArticleResult pResult) {
        Log.d(TAG, "Extracted " + pResult);

        if(mCache != null) {
            mCache.put(pResult.url, pResult);
        }

        if(mListener != null) {
            mListener.onArticleExtracted(pResult);
        }
    }

    public void stop(boolean clearCache) {
        // Drops only tasks not yet started; one already running still finishes and delivers its
        // result.
        mWorkerHandler.removeCallbacksAndMessages(null);

        if(clearCache && mCache != null) {
            mCache.evictAll();
        }
    }

    public boolean finish() {
        mWorkerHandler.removeCallbacksAndMessages(null);
        mWorkerHandler = null;
        // quit() discards pending messages, and it returns false if the looper was already
        // quitting.
        boolean isQuitting = mWorkerThread.quit();
        mUiHandler = null;

        if(mCache != null) {
            mCache.evictAll();
            mCache = null;
        }

        mListener = null;
        return isQuitting;
    }
}
