/*
 * Snapshot of a UserBinder as an api ActionResult. The constructor reads the binder once into
 * final fields, some through helper converters, and derives the peer member for two-person
 * conversations. Identity, meaning equals and hashCode, rests on the wrapped binder alone, not on
 * the copied fields. Parcelling writes only the binder id and display name. Reading back builds a
 * bare binder with just the id set, so the restored object's other fields come from that otherwise
 * empty binder.
 */
package app.chat;

import app.core.ModelConverter;
import app.core.UserModel;
import app.model2.BoardUser;
import app.model2.UserBinder;
import app.util2.BinderUtil;
import app.util2.TransactionMessages;

import api.ActionResult;
import api.Category;
import api.ChatMember;

import peer.Peer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

public class ChatImpl implements ActionResult {
    private static final String TAG = ActionResult.class.getSimpleName();

    private final String chatId;
    private final boolean individual;
    private final String topic;
    private final boolean owner;
    private final long lastFeedTime;
    private final int unreadFeedCount;
    private final String lastFeedContent;
    private final Peer lastFeedMember;
    private final Category category;
    private final int todoCount;
    private final int openTodosCount;
    private final int assignToMeTodosCount;
    private final boolean pinned;
    private final boolean hidden;
    private final boolean archived;
    private final boolean active;
    private final Peer creator;
    private final long createTime;
    private final long updateTime;
    private final long lastReadTime;
    private final UserBinder userBinder;
    private final ChatMember peer;
    private long revision;

    /**
     * Requires a non-null binder, since its first line calls a getter on it.
     */
    public ChatImpl(UserBinder binder) {
        revision = binder.getRevision();
        userBinder = binder;
        chatId = binder.getBoardId();

        individual = binder.isConversation();

        topic = BinderUtil.getBinderTopic(binder);
        owner = binder.isOwner();
        // Falls back to the creation time when the last-feed timestamp is not positive; for
        // example, 0 or -1 gives the created time.
        lastFeedTime = (binder.getLastFeedTimestamp() <= 0) ? binder.getCreatedTime() : binder.getLastFeedTimestamp();
        unreadFeedCount = binder.getFeedUnreadCount();
        lastFeedContent = TransactionMessages.getBillStatus(binder);

        lastFeedMember = ModelConverter.adaptIdentity(binder);
        category = ModelConverter.adaptContact(binder);
        todoCount = binder.getTotalTodos();
        openTodosCount = binder.getTotalOpenTodos();
        assignToMeTodosCount = binder.getInnerBoardItemType();
        pinned = binder.isFavorite();
        // Any non-zero push notification level counts as hidden.
        hidden = (binder.getPushNotificationLevel() != 0);
        archived = binder.isExternal();
        // Only status 0 counts as active.
        active = (binder.getStatus() == 0);

        creator = new UserModel(binder.getHost());
        createTime = binder.getCreatedTime();
        updateTime = binder.getBoardTotalSignatures();
        lastReadTime = binder.getUserBoardWaitingSignatures();
        // Runs last because findPeerMember reads the userBinder field, which must already be
        // assigned.
        peer = findPeerMember();
    }

    /**
     * Only a conversation with exactly two members has a peer: the first member of the board
     * who is not the current user. Otherwise, or if no entry matches, the result is null.
     */
    private ChatMember findPeerMember() {
        ChatMember result = null;
        if (userBinder.isConversation() && (userBinder.getTotalMembers() == 2)) {
            List<BoardUser> list = userBinder.getInnerBoard().getUsers();
            if (!list.isEmpty()) {
                for (BoardUser member : list) {
                    if (!member.isMyself()) {
                        result = new ChatMemberImpl(member);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ChatImpl chat = (ChatImpl) obj;
        // Two chats are equal when their binders are equal, even if the snapshots were taken at
        // different times and their copied fields differ.
        return this.userBinder.equals(chat.userBinder);
    }

    @Override
    public String getId() {
        return chatId;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the equals/hashCode
        // contract.
        return Objects.hash(userBinder);
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public String toString() {
        return "Chat{" +
                "mId='" + chatId + '\'' +
                ", mIsIndividualChat=" + individual +
                ", mTopic='" + topic + '\'' +
                ", mIsOwner=" + owner +
                ", mLastFeedTimeStamp=" + lastFeedTime +
                ", mUnreadFeedCount=" + unreadFeedCount +
                ", mLastFeedContent='" + lastFeedContent + '\'' +
                ", mLastFeedMember=" + lastFeedMember +
                ", mCategory=" + category +
                ", mOpenTodosCount=" + openTodosCount +
                ", mAssignToMeTodosCount=" + assignToMeTodosCount +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the id, then the display name; createFromParcel must read them back in this same
        // order.
        dest.writeString(userBinder.getId());
        dest.writeString(userBinder.getDisplayName());
    }

    public static final Parcelable.Creator<ActionResult> CREATOR = new Parcelable.Creator<ActionResult>() {
        @Override
        public ActionResult createFromParcel(Parcel p) {
            String id = p.readString();
            String name = p.readString();
            // The rebuilt binder has only its id set; every other value the constructor reads
            // comes from a fresh UserBinder.
            UserBinder binder = new UserBinder();
            binder.setId(id);
            // The name is read back from the binder by its id.
            return new ChatImpl(binder);
        }

        @Override
        public ActionResult[] newArray(int size) {
            return new ActionResult[size];
        }
    };
}
