// Stand-in for the goose article extractor's Article (me.angrybyte.goose is not served): what was read from one page.
package me.angrybyte.goose;

import me.angrybyte.goose.images.Image;

public class Article {
    private final String mTitle;
    private final String mMetaDescription;
    private final String mCleanedArticleText;
    private final Image mTopImage;

    public Article(String title, String metaDescription, String cleanedArticleText, Image topImage) {
        mTitle = title;
        mMetaDescription = metaDescription;
        mCleanedArticleText = cleanedArticleText;
        mTopImage = topImage;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMetaDescription() {
        return mMetaDescription;
    }

    public String getCleanedArticleText() {
        return mCleanedArticleText;
    }

    public Image getTopImage() {
        return mTopImage;
    }
}
