/*
 * View contract for the team detail screen: members with admin flag and total, member refresh,
 * recent binders, and team header.
 */
package contacts;

import app.mvp.BaseView;

import app.model2.GroupMember;
import app.model2.UserBinder;
import app.model2.UserTeam;

import java.util.List;

public interface TeamView extends BaseView {

    void showMembers(List<GroupMember> members, boolean isAdmin, int totalCount);
    void refreshMembers(List<GroupMember> members);

    void showRecentItems(List<UserBinder> items);
    void showTeamInfo(UserTeam team);
}
