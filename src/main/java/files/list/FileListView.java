/*
 * View contract for the file list: the presenter pushes items, group members, a file to show,
 * invite errors and each item's check state.
 */
package files.list;

import app.mvp.BaseView;

import java.util.List;

import app.model2.BinderInfo;
import app.model2.GroupMember;

public interface FileListView extends BaseView {
    void showItems(List<ListItem> messages);

    void showMembers(List<GroupMember> members);

    void showFile(BinderInfo video);

    void showInviteError(int errorCode, ListItem item);

    void setItemChecked(ListItem item, boolean checked);
}
