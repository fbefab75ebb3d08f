/*
 * Handles the reassign activity's result for ChatSettingActivity. An error shows the user-cap
 * dialog for code 120, and otherwise a yes/no dialog whose positive action restarts reassignment
 * for the same pending member. On success it resolves the chosen user to a board member, and it
 * may stop with a notice when the member's constraints forbid that choice. Otherwise it asks a
 * controller over memberManager to carry out the reassignment, and ReassignDoneCallback reports
 * the outcome.
 */
package com.belrazo.mepsdk.domain;

import android.content.DialogInterface;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.ResultCallback;

import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserTeam;

import app.util2.BinderActionUtil;
import app.util2.ParticipantInfo;
import app.util2.UserCapUtil;

class ReassignCallback implements ResultCallback<User> {
    final OpenChatSetting.ChatSettingActivity chatActivity;

    ReassignCallback(OpenChatSetting.ChatSettingActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private void retryReassign(DialogInterface dialog, int which) {
        // Retries with the member stored by startReassign; the dialog and button arguments are not
        // read.
        chatActivity.startReassign(chatActivity.reassignMember);
    }

    final void showErrorDialog(boolean limitReached) {
        AndroidUtils.showYesNoDialog(
                chatActivity, limitReached,
                this::retryReassign, null);
    }

    @Override
    public void onError(int errorCode, String message) {
        if (errorCode == 120) {
            UserCapUtil.showErrorDialog(chatActivity);
        } else {
            // limitReached is true only for error 3000.
            showErrorDialog(errorCode == 3000);
        }
    }

    @Override
    public void onSuccess(final User user) {
        final BinderRepository controller = new BinderController(chatActivity.memberManager);
        boolean isGroupType;
        BoardUser boardUser;
        if (user instanceof BoardUser) {
            boardUser = (BoardUser) user;
        } else {
            // May come back null, and then the user counts as neither a group nor a team.
            boardUser = chatActivity.memberManager.findBoardUser(user.getUniqueId());
        }
        isGroupType = boardUser != null && boardUser.isGroupType();
        UserTeam userTeam = isGroupType ? boardUser.getStatistics() : null;
        boolean isAcdTeamType = userTeam != null ? userTeam.isAcdType() : user.isAcdType();
        boolean groupType = chatActivity.reassignMember.isGroupType();
        boolean hasGroupId = userTeam != null;
        final ParticipantInfo participantInfo = BinderActionUtil.getAssigneeStatusMap(chatActivity.memberManager).get(chatActivity.reassignMember.getIdentifier());
        if (participantInfo != null ) {
            boolean isToast = false;
            boolean teamNotSupported = !participantInfo.isTeamSupported();
            boolean internalOnly = !participantInfo.isExternalAllowed();
            // Because && binds tighter than ||, this fires when a team was chosen but teams are
            // unsupported, or when an ACD user or team was chosen for an internal-only member.
            // Example: choosing a team for a member that does not support teams shows the notice
            // and returns without reassigning.
            if (teamNotSupported && userTeam != null || internalOnly && isAcdTeamType) {
                isToast = true;
            }
            if (isToast) {
                AndroidUtils.showNotificationSettings(chatActivity, teamNotSupported, internalOnly, userTeam != null && userTeam.isAcdType());
                return;
            }
        }
        // Each side passes exactly one id. A group is passed by its unique id and an individual by
        // its user id, with the other id set to null.
        final String fromUserId = groupType ? null : chatActivity.reassignMember.getUserId();
        final String toUserId = hasGroupId ? null : user.getUserId();
        final String fromUniqueId = groupType ? chatActivity.reassignMember.getUniqueId() : null;
        final String toUniqueId = hasGroupId ? user.getUniqueId() : null;
        controller.createBinderWithInfo(
                fromUserId,
                toUserId,
                fromUniqueId,
                toUniqueId,
                new ReassignDoneCallback(this));
    }
}
