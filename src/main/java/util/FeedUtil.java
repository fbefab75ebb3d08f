package util;

import app.model2.Feed;

import com.belrazo.binder.ui.util.BinderFlowUtil;

/**
 * What the chat list needs of a feed: its text, and whether it carries a file whose content is
 * loaded before the row is drawn.
 */
public final class FeedUtil {
    private FeedUtil() {
    }

    public static boolean shouldLoadContent(Feed feed) {
        return FileChecks.isAttached(feed);
    }

    public static String getFeedText(Feed feed) {
        String text = feed == null ? null : BinderFlowUtil.getFeedContent(feed);
        return text == null ? "" : text;
    }
}
