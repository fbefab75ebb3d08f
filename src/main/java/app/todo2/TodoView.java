package app.todo2;

import app.model2.BaseObject;

import java.util.List;

import app.actionobject.FlowDetailsView;

import app.model2.BinderReference;
import app.model2.TodoItem;

public interface TodoView extends FlowDetailsView {
    /**
     * Show todo object
     */
    void showTodo(TodoItem todoObj);

    /**
     * Show reminder date
     */
    void showReminder(long remindDate);

    /**
     * Show todo attachments
     */
    void showAttachments(List<BinderReference> files);

    /**
     * Refresh todo attachments
     */
    void refreshAttachments();

    /**
     * Called only for a copy; a move ends with onMoveCompleted instead.
     */
    void onCopyCompleted();

    void onMoveCompleted();

    void showMoveMode(boolean isMove);

    void setCompletedState(boolean completed);

    void onDataUpdated();

    /**
     * When assign to user or group completed
     */
    void onAssignSuccess();

    void onFlowStepAdded();

    void onFlowStepEdited();

    void refreshRegularObject();

    /** An attachment of the to-do was picked (editable: it may be changed). */
    void onSelectionChanged(BaseObject item, boolean editable);

    /** A change could not be made because the subscription has expired. */
    void onFeedChangedNoop();
}
