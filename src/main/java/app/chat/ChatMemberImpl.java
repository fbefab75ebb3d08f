/*
 * Board member seen through the api ChatMember. The UserModel superclass takes the user, and the
 * constructor maps the user's access flags, status and presence code onto the api enums once.
 * Access flags are tried in a fixed order, so a user flagged for more than one gets the first
 * match. Unknown presence codes map to null rather than to Unknown.
 */
package app.chat;

import app.core.UserModel;

import com.belrazo.util.Log;

import app.model2.BoardUser;

import api.ActionResult;
import api.ChatMember;

public class ChatMemberImpl extends UserModel implements ChatMember {

    private final ActionResult.AccessType accessType;
    private final ActionResult.MemberStatus memberStatus;
    private final String chatId;
    private final ChatMember.PresenceStatus status;

    public ChatMemberImpl(BoardUser user) {
        super(user);
        accessType = resolveAccessType(user);
        memberStatus = resolveMemberStatus(user);
        chatId = user.getBoardId();
        status = toPresenceStatus(user.getPresenceStatus());
        Log.d("ChatMember", "ChatMemberImpl: chat id={}", chatId);
    }

    private ActionResult.AccessType resolveAccessType(BoardUser user) {
        // Starts at NONE, which is kept when none of the three flags is set.
        ActionResult.AccessType permission = ActionResult.AccessType.NONE;
        if (user.isAccessTypeThreeHundred()) {
            permission = ActionResult.AccessType.OWNER;
        } else if (user.isAccessTypeRestricted()) {
            permission = ActionResult.AccessType.EDITOR;
        } else if (user.isAccessTypeOne()) { // viewer
            permission = ActionResult.AccessType.VIEWER;
        }

        return permission;
    }

    private ActionResult.MemberStatus resolveMemberStatus(BoardUser user) {
        // Status 0 gives MEMBER; any other status stays INVITED.
        ActionResult.MemberStatus status = ActionResult.MemberStatus.INVITED;

        if (user.getStatus() == 0) {
            status = ActionResult.MemberStatus.MEMBER;
        }

        return status;
    }

    private static ChatMember.PresenceStatus toPresenceStatus(int status) {
        // For example, 200 gives Busy and -1 gives Unknown, while 0 or 150 falls to the default
        // and yields null, so readers of the status must handle null.
        switch (status) {
            case -1:
                return ChatMember.PresenceStatus.Unknown;

            case 100:
                return ChatMember.PresenceStatus.Online;

            case 200:
                return ChatMember.PresenceStatus.Busy;

            case 300:
                return ChatMember.PresenceStatus.Offline;

            case 400:
                return ChatMember.PresenceStatus.OutOfOffice;

            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return "ChatMemberImpl{" +
                "mMemberAccessType=" + accessType +
                ", mMemberStatus=" + memberStatus +
                ", mChatId='" + chatId + '\'' +
                ", mStatus=" + status +
                '}';
    }
}
