package app.actionobject;

import app.model2.FeedInfo;
import app.model2.MediaItem;
import contact.FeedRecord;

/**
 * Gives a feed row its record by data index, and tells which row kind a feed is shown as
 * (BinderFeedViewHolder.bindData): 102 text comment, 103 voice message, 104 status of a referenced
 * to-do, e-sign or action, 105 system feed with icon, 106 title with status, 107 action summary,
 * 108 text with time, 109 quote, 110 plain text.
 */
public interface FeedProvider {

    FeedRecord getFeedRecord(int dataIndex);

    static int resolveType(FeedInfo feed) {
        if (feed == null) {
            return 110;
        }
        int type = feed.getFeedType();
        switch (type) {
            case 102: {
                MediaItem comment = feed.getBoardComment();
                if (comment != null && comment.hasMedia() && comment.getMediaDuration() > 0) {
                    return 103;
                }
                return 102;
            }
            case 606:
            case 1206:
            case 1231:
                return 104;
            case 610:
            case 804:
            case 1200:
                return 105;
            case 1220:
            case 1222:
                return 107;
            default:
                if (type > 600 && type < 700) {
                    return 106;
                }
                if (type >= 1200 && type < 1300) {
                    return 109;
                }
                return 108;
        }
    }
}
