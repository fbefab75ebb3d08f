/*
 * Callbacks through which the members presenter delivers member lists, presence refreshes and
 * binder removal.
 */
package app.members;

import java.util.List;

import app.mvp.BaseView;

public interface MembersView extends BaseView {

    void onMembersLoaded(List<MemberItem> items);

    void onPresenceUpdated(List<MemberItem> items);

    void onBinderRemoved();

}
