package app.workflow;

import app.mvp.BaseView;

import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.GroupMember;

/**
 * Contact edit screen. finishWithResult ends it, and showExisting* report values that are already
 * registered.
 */
public interface ContactView extends BaseView {

    /** The presenter took this view, before it starts loading; screens that need it override it. */
    default void onAttach() {
    }

    void finishWithResult(boolean success);

    void showContactInfo(Board board, BinderInfo contact);

    void showQueryError(int errorCode);

    void showExistingEmail(GroupMember bizGroupMember);

    void showExistingPhone(GroupMember bizGroupMember);
}
