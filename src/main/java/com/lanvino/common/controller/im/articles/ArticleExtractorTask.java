/*
 * Builds a link preview for one message url on whichever thread runs it, and posts at most one
 * ArticleResult to the listener through the given Handler. run checks, in order, whether
 * controllers are destroyed, whether the thread is interrupted, whether the url is a collaboration
 * link, and whether the url parses. It then downloads and parses the page with the goose
 * ContentExtractor, using the cache directory. Every exit path calls clear, so one instance serves
 * a single run.
 */
package com.lanvino.common.controller.im.articles;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.SipVccsAccountApi;

import java.net.MalformedURLException;
import java.net.URL;

import me.angrybyte.goose.Article;
import me.angrybyte.goose.Configuration;
import me.angrybyte.goose.ContentExtractor;
import me.angrybyte.goose.images.Image;

public class ArticleExtractorTask implements Runnable {
    private static final String TAG = "ArticleExtractorTask";
    /**
     * Caps the preview text taken from the cleaned article body. A 200-character body yields its
     * first 80 characters; a 50-character body is used whole.
     */
    private static final int TEXT_MAX_LENGTH = 80;
    private String mUrl;
    private String mCache;
    private String mMessageId;
    private Handler mHandler;
    private OnArticleExtractedListener mListener;
    private long mStartTime;

    public ArticleExtractorTask(@NonNull String pUrl,
                                @NonNull String pCache,
                                String pMessageId,
                                @NonNull Handler pHandler,
                                @Nullable OnArticleExtractedListener pListener) {
        mUrl = pUrl;
        mCache = pCache;
        mMessageId = pMessageId;
        mHandler = pHandler;
        mListener = pListener;
    }

    @Override
    public void run() {
        // No result is posted on this path, so the listener never hears about this url.
        if(Controllers.isDestroyed()) {
            Log.e(TAG, "Cannot proceed, controllers are not available");
            clear();
            return;
        }

        if(Thread.currentThread().isInterrupted()) {
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        // A collaboration link whose parsed WebSocket url is non-empty gets a VCCS result without
        // fetching the page. isSuccess counts that result as a success even though it has no
        // title.
        if(Controllers.get().collaboration.isCollabAvailable()) {
            @Nullable SipVccsAccountApi.CrackVCCSURLResult link = Controllers.get().collaboration.parseLink(mUrl);
            if(link != null && !TextUtils.isEmpty(link.outWebSocketURL)) {
                Log.d(TAG, "Article extraction: found VCCS link");
                notifyListener(new ArticleResult(mUrl, mMessageId, true));
                clear();
                return;
            }
        }

        // only checks that the URL can be parsed
        try {
            new URL(mUrl);
        } catch(MalformedURLException e) {
            Log.w(TAG, "Cannot parse " + mUrl);
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        startTimer();
        Article article;
        try {
            article = new ContentExtractor(new Configuration(mCache)).extractContent(mUrl);
        } catch(Throwable e) {
            Log.w(TAG, "Cannot load article info " + mUrl, e);
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }
        stopTimer("Article extraction complete for " + mUrl + ". Success: " + (article != null));

        if(article == null || Thread.currentThread().isInterrupted()) {
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        startTimer();
        String title = article.getTitle();
        String description = article.getMetaDescription();
        String articleText = article.getCleanedArticleText();
        // Non-blank cleaned article text replaces the meta description, so the page's own
        // description is kept only when the body is null, empty or whitespace.
        if(articleText != null && !articleText.trim().isEmpty()) {
            int maxLength = Math.min(articleText.length(), TEXT_MAX_LENGTH);
            description = articleText.substring(0, maxLength);
        }
        Image topImage = article.getTopImage();
        String imageUrl = topImage == null ? null : topImage.getImageSrc();
        stopTimer("Data prepared for " + mUrl);

        // one more chance to get out gracefully
        if(Thread.currentThread().isInterrupted()) {
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        // create info holder
        notifyListener(new ArticleResult(mUrl, mMessageId, imageUrl, title, description));
        clear();
    }

    private void notifyListener(@NonNull final ArticleResult result) {
        // Captured into a local before posting, because clear runs right after this returns and
        // nulls mListener; the queued Runnable still uses the captured listener.
        final OnArticleExtractedListener finalListener = mListener;

        if(mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(finalListener != null) {
                        finalListener.onArticleExtracted(result);
                    }
                }
            });
        }
    }

    private void startTimer() {
        mStartTime = System.currentTimeMillis();
    }

    private void stopTimer(@NonNull String message) {
        long end = System.currentTimeMillis();
        // Elapsed time is logged only in debug mode, but the start is reset to now either way.
        if(ClientConfig.get().isDebugMode()) {
            Log.d(TAG, message + " took " + (end - mStartTime) + "ms");
        }
        mStartTime = end;
    }

    private void clear() {
        mUrl = null;
        mListener = null;
        mHandler = null;
    }
}
