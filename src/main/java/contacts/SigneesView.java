package contacts;

import java.util.List;

import app.mvp.BaseView;
import app.model2.GroupMember;
import app.model2.User;

/**
 * A list of a team's members as TeamListPresenter fills it: the sorted members, then the same
 * members again when their presence is known.
 */
public interface SigneesView extends BaseView {

    void showTeams(List<GroupMember> members);

    void refreshMembers(List<? extends User> members);
}
