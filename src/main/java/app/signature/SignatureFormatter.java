package app.signature;

import app.model2.Binder2;
import app.model2.Feed;

/**
 * Names shown for the e-sign file of a feed.
 */
public class SignatureFormatter {

    public static String getFileName(Feed feed) {
        Binder2 file = feed == null ? null : feed.getFeedSignatureFile();
        return file == null ? "" : file.getName();
    }
}
