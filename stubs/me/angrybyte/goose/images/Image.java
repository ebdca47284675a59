// Stand-in for the goose article extractor's Image (me.angrybyte.goose is not served): the address of a page's main picture.
package me.angrybyte.goose.images;

public class Image {
    private final String mImageSrc;

    public Image(String imageSrc) {
        mImageSrc = imageSrc;
    }

    public String getImageSrc() {
        return mImageSrc;
    }
}
