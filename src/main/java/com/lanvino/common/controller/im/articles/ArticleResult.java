package com.lanvino.common.controller.im.articles;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Holds the outcome of one link-preview extraction for a message. The two-argument constructor
 * makes an empty failure result, the five-argument one a full preview, and the boolean one a VCCS
 * marker with no preview fields.
 */
public class ArticleResult {
    @NonNull
    public String url;
    @Nullable
    public String photoUrl;
    @Nullable
    public String title;
    @Nullable
    public String details;
    public String messageId;
    @NonNull
    public boolean isVccs;

    public ArticleResult(@NonNull String url, String messageId) {
        this.url = url;
        this.photoUrl = null;
        this.title = null;
        this.details = null;
        this.messageId = messageId;
    }

    public ArticleResult(@NonNull String url, String messageId, @Nullable String photoUrl, @NonNull String title, @Nullable String details) {
        this.url = url;
        this.photoUrl = photoUrl;
        this.title = title;
        this.details = details;
        this.messageId = messageId;
    }

    public ArticleResult(@NonNull String url, String messageId, boolean isVccs) {
        this.url = url;
        this.isVccs = isVccs;
        this.messageId = messageId;
    }

    /**
     * Success means a non-empty title, or any VCCS result; the null title set by the two-argument
     * constructor makes that result a failure.
     */
    public boolean isSuccess() {
        boolean success = !TextUtils.isEmpty(title);
        if(isVccs) {
            success = true;
        }
        return success;
    }

    @Override
    public String toString() {
        // isVccs is left out of this text.
        return "ArticleResult{" +
                "messageId=" + messageId +
                ", photoUrl='" + photoUrl + '\'' +
                ", title='" + title + '\'' +
                ", details='" + details + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
