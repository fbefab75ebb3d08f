package binder.members;

import app.model2.BoardUser;

/**
 * Answers to a user asking to join a conversation (a row of BinderMembersAdapter).
 */
public interface BinderMemberActionListener {

    void onAccept(BoardUser user);

    void onDecline(BoardUser user);
}
