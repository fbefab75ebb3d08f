package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.jsoup.nodes.Document;

/**
 * Represents a connection to a URL from which a {@link Document} can be retrieved by {@code get}.
 * <p>
 * To start a new connection, use {@link Jsoup#connect(String)}.
 */
public interface Connection {
    /**
     * An enumeration of supported request method types.
     */
    enum Method2 {
        GET(false),
        POST(true),
        PUT(true),
        DELETE(false),
        PATCH(true),
        HEAD(false),
        OPTIONS(false),
        TRACE(false);

        private final boolean bodyAllowed;

        Method2(boolean bodyAllowed) {
            this.bodyAllowed = bodyAllowed;
        }

        /**
         * Check this before attaching form data or a body to a request.
         */
        public final boolean isBodyAllowed() {
            return bodyAllowed;
        }
    }

    /**
     * A key/value pair of request data, which may also be a file upload.
     */
    interface KeyVal {
        /**
         * Get the key of the KeyVal.
         *
         * @return String key
         */
        String key();

        /**
         * Get the value of the KeyVal.
         *
         * @return String value
         */
        String value();


        String contentType();

        boolean isFileUpload();

        InputStream inputStream();
    }

    /**
     * Using a self-referencing type lets setters return the concrete request type. That way,
     * chained calls keep the subtype's methods.
     */
    interface RequestBase<T extends RequestBase<T>> {
        /**
         * Get the request URL. This may include query string parameters.
         *
         * @return the request URL.
         * @see #setUrl(URL)
         */
        URL getUrl();

        /**
         * Set the request URL. This may include query string parameters.
         *
         * @param url new URL
         * @return this Request, for chaining
         * @see #getUrl()
         */
        T setUrl(URL url);

        Map<String, String> getHeaders();

        String getHeader(String name);

        /**
         * Returns the concrete request type so that calls can be chained.
         */
        T setHeader(String name, String value);
    }

    /**
     * Document-specific Request.
     */
    interface DocumentRequest extends RequestBase<DocumentRequest> {
        Document parse() throws IOException;
    }

    /**
     * Request that carries data KeyVals.
     */
    interface FormRequest extends RequestBase<FormRequest> {
        String getFileName();

        String getBody();

        /**
         * Get the data KeyVals.
         *
         * @return data keyvals.
         */
        Collection<KeyVal> getData();
    }

    Connection setUrl(URL url);

    Connection setUserAgent(String value);

    /**
     * The timeout is in milliseconds. Jsoup.fetch passes its timeout argument straight through
     * here.
     */
    Connection setTimeout(int millis);

    /**
     * Fetch and parse the document.
     *
     * @return the parsed Document
     */
    Document get() throws IOException;
}
