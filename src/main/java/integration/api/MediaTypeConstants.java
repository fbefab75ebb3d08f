package integration.api;

import okhttp3.MediaType;

/**
 * The media types the integration calls tag their downloads with (the @Tag of DocuSignApi's
 * downloadDocument).
 */
public final class MediaTypeConstants {

    public static final MediaType DOCUMENT = MediaType.get("application/pdf");
    public static final MediaType IMAGE = MediaType.get("image/png");

    private MediaTypeConstants() {
    }
}
