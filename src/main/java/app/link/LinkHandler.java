package app.link;

import android.net.Uri;

import app.model2.Group2;

/**
 * One kind of link the app opens (a chat or object to view, a group-join or sign-in link, a
 * password reset ...). The opener asks each handler whether the link is its kind (canHandle), then
 * lets it handle the link (handleLink); the handler reports through its LinkListener. Subclasses
 * override the check and the handling under one of the names below.
 */
public abstract class LinkHandler {
    public final Uri uri;
    public final Uri mUri;

    /** What a handler reports while and after it handles a link. */
    public interface LinkListener {
        default void showProgress() {
        }

        default void hideProgress() {
        }

        /** The link was handled (the screen it names is open). */
        default void onLinkHandled() {
        }

        default void onHandled() {
            onLinkHandled();
        }

        /** The link could not be opened (a request failed). */
        default void onLinkFailed() {
        }

        default void onLinkError() {
            onLinkFailed();
        }

        /** The link is malformed or no longer valid. */
        default void onLinkInvalid() {
            onLinkFailed();
        }

        /** The link is of a kind this app does not open. */
        default void onLinkNotSupported() {
            onLinkInvalid();
        }
    }

    public LinkHandler(Uri uri) {
        this.uri = uri;
        this.mUri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** Whether the link is this handler's kind. */
    public boolean canHandle() {
        return verify();
    }

    public boolean verify() {
        return isInlineHandled();
    }

    public boolean isInlineHandled() {
        return false;
    }

    /** Handles the link; group is the org of the link's host when the opener has it, else null. */
    public void handleLink(Group2 group) {
        resolveLink(group);
    }

    public void resolveLink(Group2 group) {
        onLinkHandled(group);
    }

    public void onLinkHandled(Group2 group) {
    }
}
