// Stand-in for the goose article extractor (me.angrybyte.goose is not served): fetches the page and hands the parsing to jsoup.
package me.angrybyte.goose;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;

import me.angrybyte.goose.images.Image;

public class ContentExtractor {
    private final Configuration mConfiguration;

    public ContentExtractor(Configuration configuration) {
        mConfiguration = configuration;
    }

    /**
     * The page's title, meta description, the text of its paragraphs and its top image: the
     * og:image, else the first picture.
     */
    public Article extractContent(String url) throws IOException {
        Document document = Jsoup.connect(url).timeout(mConfiguration.getConnectionTimeout()).get();
        String title = firstNonEmpty(meta(document, "meta[property=og:title]"), document.title());
        String description = firstNonEmpty(meta(document, "meta[name=description]"), meta(document, "meta[property=og:description]"));
        // The text of every paragraph in the body is joined here, while goose keeps only the
        // paragraphs of the content node it scores best.
        String text = document.body() == null ? "" : document.body().select("p").eachText().stream()
                .reduce((a, b) -> a + "\n\n" + b).orElse("");
        Element ogImage = document.selectFirst("meta[property=og:image]");
        Element image = document.selectFirst("img[src]");
        String imageUrl = ogImage != null ? ogImage.absUrl("content") : image != null ? image.absUrl("src") : "";
        return new Article(title, description, text, imageUrl.isEmpty() ? null : new Image(imageUrl));
    }

    private static String meta(Document document, String query) {
        Element element = document.selectFirst(query);
        return element == null ? "" : element.attr("content");
    }

    private static String firstNonEmpty(String first, String second) {
        return first.isEmpty() ? second : first;
    }
}
