package com.lanvino.common.controller.im.articles;

import android.support.annotation.NonNull;

/**
 * Hears the outcome of one link extraction, on the main thread.
 */
public interface OnArticleExtractedListener {
    /**
     * Called once per extraction; the result is marked non-null.
     */
    void onArticleExtracted(@NonNull ArticleResult pResult);
}
