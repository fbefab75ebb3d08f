/*
 * Static entry points that delegate connection building and HTML parsing to helper classes. fetch
 * combines the steps: it builds a Connection for a URL, applies the timeout in milliseconds, and
 * returns the fetched Document.
 */
package app.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jsoup.nodes.Document;

import td.c_2;
import td.d_2;
import vd.g_2;

public class Jsoup {
    public static Connection connect(String url) {
        return d_2.i(url);
    }

    public static Document parse(File file, String charsetName, String location) throws IOException {
        return c_2.e(file, charsetName, location);
    }

    public static Document parse(InputStream stream, String charsetName, String location) throws IOException {
        return c_2.g(stream, charsetName, location);
    }

    public static Document parseBodyFragment(String bodyHtml) {
        // This differs from parseWithBaseUri only in passing an empty string as the location.
        return g_2.e(bodyHtml, "");
    }

    public static Document parseWithBaseUri(String html, String location) {
        return g_2.e(html, location);
    }

    public static Document fetch(URL url, int timeout) throws IOException {
        Connection connection = d_2.j(url);
        // The timeout is set before get, so it applies to that fetch.
        connection.setTimeout(timeout);
        return connection.get();
    }
}
