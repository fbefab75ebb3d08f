package sdk;

/**
 * The host app's hooks into the client: the listeners it registers for sign-out, meetings, chats,
 * contacts, invitations, users, upgrades, custom chats and unread counts.
 */
public interface ClientDelegate {

    void setOnUserLoggedOutListener(UserLoggedOutListener listener);

    interface UserLoggedOutListener {
        void onUserLoggedOut();
    }

    interface MeetingListener {
    }

    interface ChatOpenListener {
    }

    interface ContactListener {
    }

    interface ResendInvitationListener {
    }

    interface UserListener {
    }

    interface UpgradeRequestListener {
    }

    interface CustomChatListener {
    }

    interface UnreadCountListener {
    }
}
