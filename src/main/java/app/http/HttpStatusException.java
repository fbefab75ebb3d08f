package app.http;

import java.io.IOException;

/**
 * Signals that an HTTP request resulted in a not OK HTTP response.
 */
public class HttpStatusException extends IOException {
    private final int statusCode;
    private final String url;

    public HttpStatusException(String message, int statusCode, String url) {
        // The status and URL are appended to the message, e.g. "Fetch failed. Status=404,
        // URL=[u]".
        super(message + ". Status=" + statusCode + ", URL=[" + url + "]");
        this.statusCode = statusCode;
        this.url = url;
    }
}
