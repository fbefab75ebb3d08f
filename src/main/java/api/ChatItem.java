package api;


/**
 * A change of a chat's members told to the host app: who joined, left or was updated.
 */
public class ChatItem {

    public enum ChangeType {
        JOINED,
        LEFT,
        UPDATED
    }

    private final ChangeType changeType;
    private final ChatMember member;

    public ChatItem(ChangeType changeType, ChatMember member) {
        this.changeType = changeType;
        this.member = member;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public ChatMember getMember() {
        return member;
    }
}
