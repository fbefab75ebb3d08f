/*
 * Wraps one Feed as a chat-list row, fixing its row kind from the feed type at construction;
 * beginning() builds the chat's first row instead. Most getters read through to the feed and give
 * null, 0 or false when there is none. The row also keeps state that lives only on this device:
 * sending status, lazily made voice playback, a loaded contact card and display flags. Equality
 * and hashing go by the feed's id, so two records of different Feed objects with one id are equal.
 */
package contact;

import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.MediaItem;
import app.model2.TodoItem;
import common.PlaybackInfo;
import ezvcard.VCard;
import feed.MessageStatus;

/**
 * One row of the chat list: a feed and the row kind the chat adapter draws it as (viewType,
 * 0..35: 0 reply quote, 1 text, 5 file, 10 voice, 14 board event, 24/25 page comments and to-dos,
 * 26 signature, 29 to-do attachments, 30 meet, 32 transaction, 9 form, 19 any other
 * feed), plus what the row shows on this device only: its sending state, voice playback, a
 * loaded contact card.
 */
public class FeedRecord {

    /** The sending state of a message of this device. */
    public static class SendState {
        /**
         * A new record starts NORMAL with error code 0.
         */
        private MessageStatus status = MessageStatus.NORMAL;
        private int errorCode;

        public MessageStatus getStatus() {
            return status;
        }

        public void setStatus(MessageStatus status) {
            this.status = status;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * May be null; kindOf then yields 19 and the getters fall back to their empty values.
     */
    private final Feed feed;
    /**
     * Public and writable, so the kind can differ from kindOf(feed) after construction, as
     * beginning() does.
     */
    public int viewType;
    private final SendState sendState = new SendState();
    private PlaybackInfo playbackInfo;
    private VCard vCard;
    private boolean loaded;
    private boolean filesShown;
    private boolean sameSenderAsPrevious;

    public FeedRecord(Feed feed) {
        this.feed = feed;
        this.viewType = kindOf(feed);
    }

    /** The row kind of the row at the beginning of a chat (its description, edit and add-members controls). */
    public static final int BEGINNING = 4;

    /** The row at the beginning of the chat of this binder id. */
    public static FeedRecord beginning(String binderId) {
        // The binder id is passed as both arguments of the Feed constructor.
        FeedRecord record = new FeedRecord(new Feed(binderId, binderId));
        // Replaces the kind the constructor computed; kindOf never returns 4, so only this factory
        // makes such rows.
        record.viewType = BEGINNING;
        return record;
    }

    public static FeedRecord from(Feed feed) {
        return new FeedRecord(feed);
    }

    /**
     * Same as from and the constructor; each call makes a new record.
     */
    public static FeedRecord wrap(Feed feed) {
        return new FeedRecord(feed);
    }

    /** The row kind of a feed, from its feed type. */
    public static int kindOf(Feed feed) {
        if (feed == null) {
            return 19;
        }
        int type = feed.getFeedType();
        switch (type) {
            // A comment feed becomes a voice row only with media of positive duration: duration 0
            // or no media gives a text row (1).
            case 102: {
                MediaItem comment = feed.getBoardComment();
                if (comment != null && comment.hasMedia() && comment.getMediaDuration() > 0) {
                    return 10;
                }
                return 1;
            }
            case 200:
                return 5;
            case 260:
                return 24;
            // Listed cases win over the ranges below, so 600 and 605 give 25 and 606 gives 29, not
            // 14.
            case 600:
            case 605:
                return 25;
            case 606:
                return 29;
            case 804:
                return 9;
            case 1200:
            case 1201:
            case 1206:
            case 1208:
                return 26;
            case 1220:
            case 1222:
            case 1231:
                return 32;
            default:
                // Examples: 150 gives 14, 601 gives 14, 610 gives 14, 611 gives 19, 200 is handled
                // above as 5, 250 gives 19.
                if ((type >= 100 && type < 200) || (type > 600 && type <= 610)) {
                    return 14;
                }
                // For example 550 gives 30; 600 is outside this range.
                if (type >= 500 && type < 600) {
                    return 30;
                }
                return 19;
        }
    }

    public Feed getFeed() {
        return feed;
    }

    /**
     * Like getFeed and getFeedInfo, returns the same wrapped feed.
     */
    public Feed getObject() { return feed; }

    public Feed getFeedInfo() {
        return feed;
    }

    /**
     * The five kind getters below all return viewType.
     */
    public int getType() {
        return viewType;
    }

    public int getItemType() {
        return viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public int getKind() {
        return viewType;
    }

    public int getBoType() {
        return viewType;
    }

    public int getFeedType() {
        // 0 when there is no feed, which no case of kindOf maps specially.
        return feed == null ? 0 : feed.getFeedType();
    }

    public int getActionType() {
        return getFeedType();
    }

    public int getStatus() {
        return feed == null ? 0 : feed.getStatus();
    }

    public String getId() {
        return feed == null ? null : feed.getId();
    }

    public String getObjectId() {
        return feed == null ? null : feed.getObjectId();
    }

    public String getBinder() {
        return feed == null ? null : feed.getBinder();
    }

    public FlowItem getFlow() {
        return feed == null ? null : feed.getFlow();
    }

    public TodoItem getTodo() {
        return feed == null ? null : feed.getTodo();
    }

    public TodoItem getActivityTodo() {
        return feed == null ? null : feed.getActivityTodo();
    }

    /**
     * False when there is no feed.
     */
    public boolean isMine() {
        return feed != null && feed.isFromMe();
    }

    public boolean isOwnFeed() {
        return isMine();
    }

    public boolean isOwnMessage() {
        return isMine();
    }

    /** The actor of the feed is an active member. */
    public boolean isActive() {
        return feed != null && feed.isActorActive();
    }

    public boolean isValid() {
        return feed != null && feed.getId() != null;
    }

    /**
     * Reply quotes, text and voice rows.
     */
    public boolean isChat() {
        return viewType == 0 || viewType == 1 || viewType == 10;
    }

    public boolean isAccessible() {
        return isValid();
    }

    /**
     * True for any feed not from this user and for a record without a feed.
     */
    public boolean isReadOnly() {
        return !isMine();
    }

    /**
     * File rows and to-do attachment rows.
     */
    public boolean isResourceFeed() {
        return viewType == 5 || viewType == 29;
    }

    /**
     * This and the next two return false for every record.
     */
    public boolean isRestricted() {
        return false;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isMentioned() {
        return false;
    }

    /**
     * True only while the send state is SENDING.
     */
    public boolean isPending() {
        return sendState.getStatus() == MessageStatus.SENDING;
    }

    public boolean isUploading() {
        return isPending() && isResourceFeed();
    }

    /**
     * A voice row also counts while its playback state is DOWNLOAD.
     */
    public boolean isInProgress() {
        return isPending() || (playbackInfo != null && playbackInfo.getState() == PlaybackState.DOWNLOAD);
    }

    public SendState getSendState() {
        return sendState;
    }

    public int getErrorCode() {
        return sendState.getErrorCode();
    }

    /** Made on first use for voice rows, with the length of the recording. */
    public PlaybackInfo getPlaybackInfo() {
        // A feed with no board comment gets a length of 0.
        if (playbackInfo == null && viewType == 10) {
            MediaItem comment = feed.getBoardComment();
            playbackInfo = new PlaybackInfo(comment == null ? 0 : comment.getMediaDuration());
        }
        return playbackInfo;
    }

    /**
     * Unlike getPlaybackInfo it makes nothing, so it is null until getPlaybackInfo has run once on
     * a voice row.
     */
    public Object getPlaybackState() {
        return playbackInfo == null ? null : playbackInfo.getState();
    }

    public VCard getVCard() {
        return vCard;
    }

    public void setVCard(VCard vCard) {
        this.vCard = vCard;
    }

    public boolean isContentLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isFilesShown() {
        return filesShown;
    }

    public void setFilesShown(boolean filesShown) {
        this.filesShown = filesShown;
    }

    public boolean isSameSenderAsPrevious() {
        return sameSenderAsPrevious;
    }

    public void setSameSenderAsPrevious(boolean same) {
        this.sameSenderAsPrevious = same;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A record without a feed equals only itself.
        if (!(o instanceof FeedRecord) || feed == null) {
            return false;
        }
        FeedRecord other = (FeedRecord) o;
        // Two records whose feeds both lack an id are not equal unless they are the same instance.
        return other.feed != null && feed.getId() != null && feed.getId().equals(other.feed.getId());
    }

    @Override
    public int hashCode() {
        // 0 for a missing feed or id, which matches equals: records equal by id share that id's
        // hash.
        return feed == null || feed.getId() == null ? 0 : feed.getId().hashCode();
    }
}
