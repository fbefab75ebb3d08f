package app.model2;

/**
 * The object a feed is about, seen from the feed: the same item, plus the object that owns it
 * (the meet of a meet feed, otherwise the feed's board).
 */
public class FeedObject extends BaseObject {

    private final Feed feed;

    public FeedObject(Feed feed) {
        super(feed.getClient(), feed.getObjectId(), feed.getId());
        this.feed = feed;
    }

    public Feed getFeed() {
        return feed;
    }

    /** The meet (a UserBinder) for a meet feed; the board otherwise. */
    public BaseObject getOwner() {
        UserBinder meet = feed.getMeet();
        if (meet != null) {
            return meet;
        }
        return new Board(feed.getObjectId());
    }
}
