package binder.members;

import android.view.View;

import app.model2.BoardUser;

/**
 * Taps on a member row of a workflow conversation's member list (app.workflow.MemberAdapter).
 */
public interface MemberListener {

    void onMemberClicked(BoardUser user);

    void onAvatarClicked(BoardUser user);

    void onMoreClicked(View anchorView);

    void onActionClicked(BoardUser user);

    void onOptionsClicked(BoardUser user);

    void onRemoveClicked(BoardUser user);
}
