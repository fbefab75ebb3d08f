package app.task;

import app.todo2.TodoDetailsFragment;

/**
 * The details page of a task of a flow: a to-do's page whose comment the text editor
 * (TextMessageFlowEditFragment, edit type 4) hands back as the updated comment.
 */
public class TaskFlowDetailsFragment extends TodoDetailsFragment {

    /** The edited comment is posted as the task's comment. */
    public void updateComment(String text) {
        submitComment(text);
    }
}
