/*
 * Builds link previews for message text. findFirstUrl picks the single URL in a text, and
 * fetchPreview downloads the page with jsoup on an AsyncTask and fills a LinkPreview from Open
 * Graph and HTML tags. The result is kept as JSON on a MediaItem. readCachedPreview and
 * getCacheStatus parse that JSON back, using the fetch timestamp to hold off refetching an empty
 * preview for 10 seconds. An http URL is moved to https before it is fetched or stored.
 */
package app.util2;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import app.call.util.TextTrimmer;
import app.model2.MediaItem;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import com.google.common.base.Strings;

public class UrlPreviewUtil {

    /**
     * Gson maps each field to the JSON key of the same name; timestamp is the fetch time in epoch
     * milliseconds.
     */
    public static class LinkPreview {
        public String getImage() {
            return image;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setSubtitle(String description) {
            this.subtitle = description;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @com.google.gson.annotations.SerializedName("image")
        private String image;

        @com.google.gson.annotations.SerializedName("subtitle")
        private String subtitle;

        @com.google.gson.annotations.SerializedName("timestamp")
        private long timestamp;

        @com.google.gson.annotations.SerializedName("title")
        private String title;

        @com.google.gson.annotations.SerializedName("url")
        private String url;
    }

    /**
     * fetchPreview calls onError on its background thread, and onLoaded on the main thread through
     * onPostExecute.
     */
    public interface Callback {
        void onError();
        void onLoaded(LinkPreview preview);
    }

    /** The preview of a link as fetchPreview builds it (the same JSON as LinkPreview). */
    public static class UrlPreview extends LinkPreview {
    }

    public interface ParseCallback {
        void onParseError();

        void onParsed(UrlPreview preview);
    }

    /** Fetches the preview of url (see fetchPreview) and hands it to callback. */
    public static void parse(String url, ParseCallback callback) {
        // The cast to UrlPreview holds because fetchPreview always builds a UrlPreview.
        fetchPreview(url, new Callback() {
            @Override
            public void onError() {
                callback.onParseError();
            }

            @Override
            public void onLoaded(LinkPreview preview) {
                callback.onParsed((UrlPreview) preview);
            }
        });
    }

    /** The url as previews store it: an http url in its https form. */
    public static String normalizeUrl(String url) {
        return toHttps(url);
    }

    /**
     * Matches an http or https URL with host, optional port, query and path, only when it is
     * followed by the end of the text, whitespace or a closing bracket; findFirstUrl compiles it
     * case-insensitive.
     */
    public static String urlPattern = "\\b((?:https?:\\/\\/)([-a-z\\d]+(?:\\.[-a-z\\d]+)*(?:\\:\\d+)?(\\?[^\\/\\{\\}\\s\\[\\]]+)?(?:\\/[^\\/\\{\\}\\s\\[\\]]*)*\\/?))(?=(?:$|[\\s\\n\\)\\]]))(?!([^\\[](.*?)|\\s*)\\[\\/\\])";

    public static String extractHost(String url) {
        try {
            URL uri = new URL(url);
            String host = uri.getHost();
            return host;
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * Returns null when nothing is stored; malformed JSON is not caught here, unlike in
     * getCacheStatus.
     */
    public static LinkPreview readCachedPreview(MediaItem item) {
        String preview = item.getUrlPreview();
        if (Strings.isNullOrEmpty(preview)) {
            return null;
        }
        LinkPreview linkPreview = new Gson().fromJson(preview, LinkPreview.class);

        return linkPreview;
    }

    /**
     * Status codes: 4 means no preview or unreadable JSON, 1 an empty preview fetched under 10 s
     * ago, 2 an empty preview older than that, and 3 a preview with a title or subtitle.
     */
    public static int getCacheStatus(MediaItem item) {
        String preview = item.getUrlPreview();
        if (Strings.isNullOrEmpty(preview)) {
            // Not cached
            return 4;
        } else {
            try {
                LinkPreview linkPreview = new Gson().fromJson(preview, LinkPreview.class);
                if (Strings.isNullOrEmpty(linkPreview.getTitle()) &&
                        Strings.isNullOrEmpty(linkPreview.getSubtitle())) {
                    // nothing is loaded
                    long current = System.currentTimeMillis();
                    // Example: a timestamp 4,000 ms before now gives 4,000 < 10,000, so 1; a
                    // timestamp 12,000 ms before now gives 2.
                    if (current - linkPreview.getTimestamp() < 10*1000) {
                        // still within the 10 sec cool down
                        return 1;
                    }
                    // cached and expired
                    return 2;
                } else {
                    return 3;
                }
            } catch (Exception e) {
                return 4;
            }
        }
    }

    /**
     * Returns a URL only when the text holds exactly one. A second match resets the result to "",
     * and later matches keep it there.
     */
    public static String findFirstUrl(String text) {
        String firstUrl = "";
        Pattern p = Pattern.compile(urlPattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        int count = 0;

        while (m.find()) {
            count += 1;
            if (count == 1) {
                firstUrl = m.group();

                // The abbreviated form replaces the match only when it still matches the whole
                // pattern.
                String abbreviate = TextTrimmer.abbreviate(firstUrl);
                Matcher urlMacther = p.matcher(abbreviate);
                if (urlMacther.matches()) {
                    firstUrl = abbreviate;
                }
            } else {
                // more than one URL in the text: no result
                firstUrl = "";
            }
        }
        return firstUrl;
    }

    public static String toHttps(String url) {
        if (url.toLowerCase().startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    public static void fetchPreview(final String url, final Callback callback) {
        // doInBackground reads the captured url, not the value passed to execute.
        AsyncTask<String, Object, Object> task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                Document doc;
                try {
                    // As in toHttps, an http url is fetched in its https form.
                    if (url.toLowerCase().startsWith("http://")) {
                        doc = org.jsoup.Jsoup.connect("https://" + url.substring("http://".length())).get();
                    } else {
                        doc = org.jsoup.Jsoup.connect(url).get();
                    }
                } catch (IOException e) {
                    // On failure onError runs here on the background thread and null is returned,
                    // so onPostExecute does not call onLoaded.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError();
                    }
                    return null;
                }
                LinkPreview preview = new UrlPreview();
                if (url.toLowerCase().startsWith("http://")) {
                    preview.setUrl("https://" + url.substring("http://".length()));
                } else {
                    preview.setUrl(url);
                }
                // The title falls back from og:title to the page title, and then to the url's
                // host.
                Elements titleElements = doc.select("meta[property=og:title]");
                String title = "";
                if (titleElements.size() > 0) {
                    title = titleElements.get(0).attr("content");
                }
                if (Strings.isNullOrEmpty(title)) {
                    // use HTML <title>
                    title = doc.title();
                    if (Strings.isNullOrEmpty(title)) {
                        // use URL
                        title = UrlPreviewUtil.extractHost(url);
                    }
                }
                preview.setTitle(title);

                // The description falls back from og:description to meta name=description, and
                // then to the https form of the url.
                Elements descriptionElements = doc.select("meta[property=og:description]");
                String description = "";
                if (descriptionElements.size() > 0) {
                    description = descriptionElements.get(0).attr("content");
                }
                if (Strings.isNullOrEmpty(description)) {
                    // use HTML <description>
                    descriptionElements = doc.select("meta[name=description]");
                    if (descriptionElements.size() > 0) {
                        description = descriptionElements.get(0).attr("content");
                    }

                    if (Strings.isNullOrEmpty(description)) {
                        // use URL
                        if (url.toLowerCase().startsWith("http://")) {
                            description = "https://" + url.substring("http://".length());
                        } else {
                            description = url;
                        }
                    }
                }
                preview.setSubtitle(description);

                // The image comes from og:image, or else from the first apple-touch-icon link; it
                // may stay "".
                Elements imageElements = doc.select("meta[property=og:image]");
                String image = "";
                if (imageElements.size() > 0) {
                    image = imageElements.get(0).attr("content");
                }
                if (Strings.isNullOrEmpty(image)) {
                    // use apple-touch-icon
                    Elements appleElements = doc.select("link[rel=apple-touch-icon]");
                    if (appleElements != null && appleElements.size() > 0) {
                        image = appleElements.get(0).attr("href");
                    }
                }
                if (!Strings.isNullOrEmpty(image)) {
                    try {
                        URI imageUri = new URI(image);
                        if (!imageUri.isAbsolute()) {
                            if (Strings.isNullOrEmpty(imageUri.getHost())) {
                                if (url.toLowerCase().startsWith("http://")) {
                                    image = new URL(new URL("https://" + url.substring("http://".length())), image).toString();
                                } else {
                                    image = new URL(new URL(url), image).toString();
                                }
                            } else if (!Strings.isNullOrEmpty(imageUri.getHost())) {
                                image = "https://" + imageUri.getHost() + imageUri.getPath();
                            } else {
                                String scheme = imageUri.getScheme();
                                if (Strings.isNullOrEmpty(scheme)) {
                                    image = "https://" + image;
                                } else {
                                    image = scheme;
                                }
                            }
                        }
                    } catch (URISyntaxException | MalformedURLException e) {
                        // On a parse error the image is kept as read from the page.
                        e.printStackTrace();
                    }
                }
                Log.i("URLPreviewUtil", "image=" + image);
                preview.setImage(image);
                // getCacheStatus measures its 10 s cool-down from this time.
                preview.setTimestamp(System.currentTimeMillis());
                return preview;
            }

            @Override
            protected void onPostExecute(Object linkPreview) {
                super.onPostExecute(linkPreview);
                // A null result means the fetch failed and onError has already run.
                if (callback != null && linkPreview != null) {
                    callback.onLoaded((LinkPreview)linkPreview);
                }
            }
        };
        task.execute(url);
    }
}
